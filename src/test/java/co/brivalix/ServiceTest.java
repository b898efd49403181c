package co.brivalix;

import android.content.Intent;

import co.brivalix.ads.AdTransactionDetails;
import co.brivalix.analytics.AnalyticsHeaderArguments;
import co.brivalix.analytics.NotificationAnalyticsSettings;
import co.brivalix.sdk.BrivalixService;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: BrivalixService carries out the taps on the "install later" notification. */
public class ServiceTest extends SdkTest {

    @Test
    public void TapsOpenTheStoreOrReportTheDismissal() throws Exception {
        StartService("OPENSTORE");
        StartService("NOTIFICATION_DISMISSED");
        // Waits for both AdEvent posts, one per command, before reading the started activity.
        WaitFor(() -> Posted("AdEvent").size() == 2);

        // The store intent is started from the application, not from the game activity, so it is
        // read from the application's shadow.
        Intent store = shadowOf(game.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.standin", store.getDataString());
        assertTrue(Posted("AdEvent").stream().anyMatch(b -> b.contains("\"Event\":\"NotificationStoreVisit\"")
                && b.contains("\"PlacementID\":\"" + PLACEMENT + "\"") && b.contains("\"DeviceID\":\"device-1\"")));
        assertTrue(Posted("AdEvent").stream().anyMatch(b -> b.contains("\"Event\":\"NotificationDismissed\"")
                && b.contains("\"ApplicationID\":\"" + APP_ID + "\"")));
    }

    /** The intent the notification holds, as EndcardIntentSender writes it. */
    private void StartService(String command) {
        Intent intent = new Intent(game, BrivalixService.class);
        intent.putExtra(BrivalixService.COMMAND_KEY, command);
        intent.putExtra(BrivalixService.URI_KEY, "market://details?id=com.example.standin");
        intent.putExtra(BrivalixService.ANALYTICS_HEADER_KEY, new AnalyticsHeaderArguments(APP_ID, "session-1", -1));
        intent.putExtra(BrivalixService.ANALYTICS_SETTINGS_KEY, new NotificationAnalyticsSettings(network.Url("analytics")));
        intent.putExtra(BrivalixService.AD_TRANSACTION_DETAILS_KEY, new AdTransactionDetails(PLACEMENT));
        intent.putExtra(BrivalixService.DEVICE_ID_KEY, "device-1");
        // startCommand runs onStartCommand with flags 0 and start ID 1, as Android would for a
        // first start.
        Robolectric.buildService(BrivalixService.class, intent).create().startCommand(0, 1);
    }
}
