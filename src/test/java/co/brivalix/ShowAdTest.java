package co.brivalix;

import android.os.Looper;

import co.brivalix.ads.AdUnit;
import co.brivalix.ads.AdViewResult;
import co.brivalix.ads.EAdViewResult;
import co.brivalix.input.InputManager;
import co.brivalix.sdk.BrivalixActivity;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.renderer.video.VideoScreenOverlayTexture;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import talriVia.Vector2;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: a shown ad plays with its pings, shows its endcard and finishes; the skip button. */
public class ShowAdTest extends SdkTest {

    @Test
    public void ShownAdPlaysShowsItsEndcardAndFinishes() throws Exception {
        Init(APP_ID);
        LoadAd();
        ActivityController<BrivalixActivity> ad = ShowAd();
        WaitFor(() -> callbacks.contains("OnAdFinished"));

        AdViewResult result = BrivalixSDK.Ads.ConsumeLastAdViewResult();
        assertEquals(EAdViewResult.AD_FINISHED, result.Result);
        assertTrue(result.WasPayable);
        assertArrayEquals(new byte[] {1, 1}, BrivalixSDK.Ads.ConsumeLastAdViewResultAsBinary());
        for (String ping : new String[] {"impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete"})
            assertEquals(ping, 1, Requested("/track/" + ping).size());
        assertTrue(Posted("AdEvent").stream().anyMatch(body -> body.contains("\"Event\":\"EndcardShown\"")));
        assertTrue(Posted("AdViewFinished").get(0).contains("\"Reasoan\":\"AD_FINISHED\""));
        assertTrue(ad.get().isFinishing());
    }

    @Test
    public void SkipButtonEndsTheAdOnlyOnceSkippingIsAllowed() throws Exception {
        Init(APP_ID);
        LoadAd();
        // The ad unit as BrivalixActivity builds it, its frames driven here.
        BrivalixActivity activity = Robolectric.buildActivity(BrivalixActivity.class).get();
        BrivalixSDK.SetAdContext(activity);
        InputManager input = new InputManager();
        AdUnit unit = new AdUnit(activity, input);
        unit.CreateAdUnitScene();
        VideoScreenOverlayTexture overlays = unit.GetVideoScreenOverlayTexture();
        Vector2 onSkipButton = new Vector2(0.75f, -0.7f);
        // The unit fades in over its first two seconds; the device's clock, and so the video, stays at 0.
        Frames(unit, 2200, () -> false);

        overlays.OnTick(0.016f, onSkipButton);
        input.FireNamedEvent("navigationEnter");
        Frames(unit, 2000, () -> false);
        assertFalse(callbacks.contains("OnAdFinished"));

        // Past the ad's skip offset of one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Frames(unit, 50, () -> false);
        overlays.OnTick(0.016f, onSkipButton);
        input.FireNamedEvent("navigationEnter");
        Frames(unit, 10000, () -> callbacks.contains("OnAdFinished"));

        assertEquals(EAdViewResult.AD_SKIPPED, BrivalixSDK.Ads.ConsumeLastAdViewResult().Result);
        WaitFor(() -> Requested("/track/skip").size() == 1);
    }

    /** Frames of the render loop, for at most this long in real time, until the condition holds. */
    private static void Frames(AdUnit unit, long millis, BooleanSupplier until) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && !until.getAsBoolean()) {
            unit.Update();
            Thread.sleep(16);
        }
    }
}
