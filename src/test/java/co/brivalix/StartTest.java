/*
 * Drives BrivalixSDK.Init through its outcomes against the HTTP server behind network: a good
 * start that fetches the config and posts SessionStart, an app id the server refuses, an
 * unreachable server with and then without a cached config, a manifest lacking BrivalixService,
 * and an empty app id. Each test reads what Init reported from callbacks, one entry per report in
 * the order given, and checks BrivalixSDK.GetIsInit agrees.
 */
package co.brivalix;

import android.content.ComponentName;

import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.BrivalixService;
import co.brivalix.sdk.SDKConfig;
import co.brivalix.sdk.UnityInterface;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: BrivalixSDK.Init, its config sources and its refusals. */
public class StartTest extends SdkTest {

    @Test
    public void InitFetchesConfigAndStartsTheSession() throws Exception {
        Init(APP_ID);

        // Success is recorded as the bare word OnSuccess; failures appear as "OnFailure:" followed
        // by the message, as the later tests check.
        assertEquals("OnSuccess", callbacks.get(0));
        assertTrue(BrivalixSDK.GetIsInit());
        // The ad server URL must come from the fetched config, not from the built-in one, whose
        // different URL the fallback test shows.
        assertEquals(network.Url("vast"), BrivalixSDK.GetCurrentConfiguration().GetAdServerUrl());
        // SessionStart may be posted after Init has already reported, so the test waits for it
        // before reading its body.
        WaitFor(() -> !Posted("SessionStart").isEmpty());
        assertTrue(Posted("SessionStart").get(0).contains("\"ApplicationID\":\"" + APP_ID + "\""));
        assertTrue(Posted("SessionStart").get(0).contains("{\"type\":\"Device\""));
    }

    @Test
    public void AppIdRefusedByTheServerFails() throws Exception {
        // The server answers a config request for an app id it does not list with status 412,
        // which Init must turn into this failure.
        Init("unknown-app");

        assertEquals("OnFailure:Invalid application ID", callbacks.get(0));
        assertFalse(BrivalixSDK.GetIsInit());
    }

    @Test
    public void UnreachableServerFallsBackToCachedThenBuiltInConfig() throws Exception {
        Init(APP_ID);
        // With the server stopped, the second Init cannot fetch a config at all and must rely on
        // what the first one cached.
        network.Stop();
        Init(APP_ID);
        // The config cached by the first start still points at the stand-in.
        assertEquals("OnSuccess", callbacks.get(1));
        assertEquals(network.Url("vast"), BrivalixSDK.GetCurrentConfiguration().GetAdServerUrl());

        // Removing the cache file leaves only the built-in config, so the third Init still
        // succeeds but points at the URL compiled in.
        new File(UnityInterface.GetBrivalixFolder(), "configcache").delete();
        Init(APP_ID);
        assertEquals("OnSuccess", callbacks.get(2));
        assertEquals("http://prod-asfe.adsdk.example/service/request-vast.php",
                BrivalixSDK.GetCurrentConfiguration().GetAdServerUrl());
    }

    @Test
    public void GameWithoutTheServiceInItsManifestFails() throws Exception {
        // Takes BrivalixService out of the package manager Robolectric shadows, so Init finds the
        // manifest without it and refuses to start.
        shadowOf(game.getPackageManager()).removeService(new ComponentName(game, BrivalixService.class));
        Init(APP_ID);

        assertEquals("OnFailure:Init failed due to error in manifest", callbacks.get(0));
        assertFalse(BrivalixSDK.GetIsInit());
    }

    @Test
    public void ConfigWithoutAValidityNeverGoesStale() {
        // An empty config has no validity period, and IsConfigStale must treat that as never
        // expiring rather than as already expired.
        assertFalse(SDKConfig.GetEmptyConfig().IsConfigStale());
    }

    @Test
    public void EmptyAppIdIsIgnored() throws Exception {
        Restart();
        BrivalixSDK.Init("", initCallbacks, game);
        // An ignored id gives no callback to wait for, so a fixed half-second pause lets any late
        // callback or request appear before checking that none did.
        Thread.sleep(500);

        assertTrue(callbacks.isEmpty());
        assertFalse(BrivalixSDK.GetIsInit());
        // Not even a config request may reach the server for an empty id.
        assertTrue(network.Requests().isEmpty());
    }
}
