/*
 * Plays an ad up to its endcard using SdkTest's helpers. It then finds the TextureWebView among
 * the ad activity's content children and calls the object registered as that view's "Endcard"
 * JavaScript interface directly, as the page's script would. Each test checks what a single call
 * leads to: the posted analytics, notifications, the store launch, the ad result and the host
 * callbacks. The endcardData of the test network is set before the ad is shown, because the ad
 * carries it to the page.
 */
package co.brivalix;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;

import co.brivalix.ads.EAdViewResult;
import co.brivalix.endcard.EndcardJavascriptCallbacks;
import co.brivalix.sdk.BrivalixActivity;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.BrivalixService;
import co.brivalix.sdk.TextureWebView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: what the endcard page calls through its JavaScript bridge "Endcard". */
public class EndcardTest extends SdkTest {

    @Test
    public void PageCallsReachTheSdk() throws Exception {
        EndcardJavascriptCallbacks page = ShowAdUntilTheEndcard();

        assertEquals(1, page.GetAPIVersion());
        // The payload uses Datablobs; the assertion below expects that array to be posted under
        // "data".
        page.SendAnalyticsMessage("{\"Event\":\"EndcardClick\",\"Datablobs\":[{\"type\":\"Click\",\"x\":3}]}");
        // DownloadLater ends the ad and leaves a notification behind for opening the store later.
        page.DownloadLater();
        WaitFor(() -> callbacks.contains("OnAdFinished"));

        assertTrue(Posted("EndcardClick").get(0).contains("\"data\":[{\"type\":\"Click\",\"x\":3}]"));
        NotificationManager notifications = (NotificationManager) ad.get().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification later = shadowOf(notifications).getAllNotifications().get(0);
        // Tapping the notification sends OPENSTORE with the store URI to BrivalixService;
        // dismissing it sends NOTIFICATION_DISMISSED.
        Intent tap = shadowOf(later.contentIntent).getSavedIntent();
        assertEquals(BrivalixService.class.getName(), tap.getComponent().getClassName());
        assertEquals("OPENSTORE", tap.getStringExtra(BrivalixService.COMMAND_KEY));
        assertEquals("market://details?id=com.example.standin", tap.getStringExtra(BrivalixService.URI_KEY));
        assertEquals("NOTIFICATION_DISMISSED", shadowOf(later.deleteIntent).getSavedIntent().getStringExtra(BrivalixService.COMMAND_KEY));
        assertTrue(Posted("AdEvent").stream().anyMatch(b -> b.contains("\"Reason\":\"InstallLater\"")));
    }

    @Test
    public void DownloadNowOpensTheStoreOnceTheHeadsetComesOff() throws Exception {
        SensorManager sensors = (SensorManager) game.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is registered before the ad is shown, so it already exists when the
        // SDK looks for sensors.
        shadowOf(sensors).addSensor(accelerometer);
        EndcardJavascriptCallbacks page = ShowAdUntilTheEndcard();

        page.DownloadNow();
        // The phone held upright, out of the headset, for 11 readings.
        for (int i = 0; i < 11; i++)
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 9.8f, 0}).build());

        // These checks run without waiting, so they depend on the result, the store launch and the
        // process kill having happened while the readings were delivered.
        assertEquals(EAdViewResult.AD_FINISHED, BrivalixSDK.Ads.ConsumeLastAdViewResult().Result);
        Intent store = shadowOf(ad.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.standin", store.getDataString());
        // Robolectric only records the kill, which lets the test keep running and inspect it.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // The InstallNow event may be posted later than the kill, hence the wait.
        WaitFor(() -> Posted("AdEvent").stream().anyMatch(b -> b.contains("\"Reason\":\"InstallNow\"")));
    }

    @Test
    public void ExitEndsTheAd() throws Exception {
        // Exit ends the ad as AD_FINISHED and reports the reason Exit.
        ShowAdUntilTheEndcard().Exit();
        WaitFor(() -> callbacks.contains("OnAdFinished"));

        assertEquals(EAdViewResult.AD_FINISHED, BrivalixSDK.Ads.ConsumeLastAdViewResult().Result);
        WaitFor(() -> Posted("AdEvent").stream().anyMatch(b -> b.contains("\"Reason\":\"Exit\"")));
    }

    @Test
    public void EndcardDataOfAnyShapeIsReported() throws Exception {
        // Nested arrays and objects and an apostrophe check that the data reaches EndcardShown
        // unchanged.
        network.endcardData = "{\"title\":\"Stand-in's game\",\"tags\":[\"vr\",{\"new\":true}],\"rating\":4}";
        ShowAdUntilTheEndcard();

        String shown = Posted("AdEvent").stream().filter(b -> b.contains("\"Event\":\"EndcardShown\"")).findFirst().get();
        assertTrue(shown, shown.contains("\"title\":\"Stand-in's game\"") && shown.contains("\"rating\":4"));
    }

    @Test
    public void EndcardWithoutDataIsShown() throws Exception {
        // With no data the only check is that the page still loads and the ad can be exited.
        network.endcardData = null;
        ShowAdUntilTheEndcard().Exit();
        WaitFor(() -> callbacks.contains("OnAdFinished"));
    }

    /**
     * Set by ShowAdUntilTheEndcard so the tests can reach the ad activity.
     */
    private ActivityController<BrivalixActivity> ad;

    /** Shows the ad until its endcard page is up, and returns what the page sees as "Endcard". */
    private EndcardJavascriptCallbacks ShowAdUntilTheEndcard() throws Exception {
        Init(APP_ID);
        LoadAd();
        ad = ShowAd();
        // Waits for EndcardShown so the page is up before the views are searched.
        WaitFor(() -> Posted("AdEvent").stream().anyMatch(b -> b.contains("\"Event\":\"EndcardShown\"")));
        ViewGroup content = ad.get().findViewById(android.R.id.content);
        // Only direct children of the content view are searched; a TextureWebView nested deeper
        // would end in the AssertionError below.
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof TextureWebView)
                return (EndcardJavascriptCallbacks) shadowOf((TextureWebView) child).getJavascriptInterface("Endcard");
        }
        throw new AssertionError("no endcard page");
    }
}
