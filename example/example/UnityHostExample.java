/*
 * Runs one full ad cycle inside Robolectric, calling the SDK the way a Unity host would, against
 * an AdNetworkStandIn that serves debug.mp4. The setup order matters: the media decoder is faked,
 * storage is marked mounted, a plain Activity becomes Unity's current activity, and sdkconfig.cfg
 * is written, all before Init. After that come analytics calls, LoadAd and ShowAd, and the ad
 * activity is built by hand from the intent ShowAd started. SDK callbacks on other threads set the
 * three AtomicBoolean flags. WaitFor polls those flags while advancing the main looper. At the end
 * the result and every request AdNetworkStandIn logged are printed.
 */
package example;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;

import co.brivalix.ads.AdViewResult;
import co.brivalix.sdk.BrivalixActivity;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.ISDKInitCallbacks;
import co.brivalix.sdk.IUnityCallbacks;
import co.brivalix.sdk.UnityInterface;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.AdNetworkStandIn;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does what the Unity game does with the SDK, against the ad network's stand-in: init, game
 * analytics, load an ad, show it until it finishes, quit. Prints each callback and every request
 * the stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    static final String APP_ID = "example-app";
    static final String PLACEMENT = "1234-5678-9012";

    /**
     * Set from SDK callbacks and read on the test thread by WaitFor, so each is an AtomicBoolean
     * rather than a plain field.
     */
    final AtomicBoolean initDone = new AtomicBoolean();
    final AtomicBoolean adReady = new AtomicBoolean();
    final AtomicBoolean adFinished = new AtomicBoolean();

    @Test
    public void run() throws Exception {
        // The path is relative to the working directory, so the test has to run from the module
        // root or readAllBytes throws.
        AdNetworkStandIn network = new AdNetworkStandIn(PLACEMENT,
                Files.readAllBytes(Paths.get("src/main/assets/Offline/debug.mp4")), APP_ID);
        // The device's decoder: every data source is a 2 second video that starts rendering at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // The MediaInfo arguments are a duration of 2000 ms and a preparation delay of 0, so
            // prepare completes at once; rendering start is reported 1 ms into playback.
            ShadowMediaPlayer.MediaInfo video = new ShadowMediaPlayer.MediaInfo(2000, 0);
            video.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            return video;
        });

        // Set before any SDK call so the storage state is already mounted when the SDK folder is
        // used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Published before any SDK call; ShowAd later starts its activity from this one, which is
        // why getNextStartedActivity is read on game.
        UnityPlayer.currentActivity = game;
        // The file holds the config URL of AdNetworkStandIn plus a newline; it is written before
        // Init so the SDK finds the endpoint on its first read.
        Files.write(new File(UnityInterface.GetBrivalixFolder(), "sdkconfig.cfg").toPath(),
                (network.Url("config/") + "\n").getBytes());

        // Both outcomes set initDone, so a failed init is only printed and the run goes on to load
        // an ad.
        BrivalixSDK.Init(APP_ID, new ISDKInitCallbacks() {
            @Override public void OnSuccess() { System.out.println("OnSuccess"); initDone.set(true); }
            @Override public void OnFailure(String reason) { System.out.println("OnFailure: " + reason); initDone.set(true); }
        });
        WaitFor(initDone::get);

        // Registered before LoadAd; registered later, OnAdReady could be missed and
        // WaitFor(adReady) would time out after 60 s.
        UnityInterface.SetUnityCallbacks(new IUnityCallbacks() {
            @Override public void OnAdError(String message) { System.out.println("OnAdError: " + message); }
            @Override public void OnAdFinished() { System.out.println("OnAdFinished"); adFinished.set(true); }
            @Override public void OnAdReady() { System.out.println("OnAdReady"); adReady.set(true); }
        });
        UnityInterface.SubmitGameState("level", 3);
        UnityInterface.SubmitGameState("hero", "knight");
        UnityInterface.SubmitComfortRating(4, "fine");

        BrivalixSDK.Ads.LoadAd(PLACEMENT);
        WaitFor(adReady::get);

        UnityInterface.ShowAd();
        // Android starts the activity that the SDK asked for.
        Intent started = shadowOf(game).getNextStartedActivity();
        // Robolectric records the started intent but does not launch it, so BrivalixActivity is
        // built from that intent and driven through create, start and resume here.
        ActivityController<BrivalixActivity> ad = Robolectric.buildActivity(BrivalixActivity.class, started).setup();
        WaitFor(adFinished::get);
        // Torn down only after OnAdFinished, so the ad runs to its end.
        ad.pause().stop().destroy();

        // Read once the ad has finished; both the object form and the binary form are printed.
        AdViewResult result = BrivalixSDK.Ads.ConsumeLastAdViewResult();
        System.out.println("Result: " + result.Result + (result.WasPayable ? ", payable" : ", not payable")
                + ", binary " + Arrays.toString(BrivalixSDK.Ads.ConsumeLastAdViewResultAsBinary()));
        UnityInterface.OnQuit();
        // Half a real second for background work to send its last requests before they are listed.
        Thread.sleep(500);

        System.out.println("The ad network received:");
        for (AdNetworkStandIn.Request request : network.Requests()) System.out.println("  " + request);
        network.Stop();
    }

    /** Lets the device's time pass, as its main thread would, until the condition holds. */
    static void WaitFor(BooleanSupplier condition) throws InterruptedException {
        // Time budget of 60000 ms of wall time; if the condition already holds, the method returns
        // without advancing the looper.
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new IllegalStateException("timed out");
            // Each pass moves the main looper 16 ms of virtual time, which is about one 60 Hz
            // frame, and sleeps 16 ms of real time so SDK threads can progress too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(16);
        }
    }
}
