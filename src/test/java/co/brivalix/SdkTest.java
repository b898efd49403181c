package co.brivalix;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;

import co.brivalix.sdk.BrivalixActivity;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.ISDKInitCallbacks;
import co.brivalix.sdk.IUnityCallbacks;
import co.brivalix.sdk.UnityInterface;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.AdNetworkStandIn;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that run the SDK as the Unity game does, against the ad network's stand-in.
 * Every callback the SDK makes is kept in callbacks, in order.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
    protected static final String APP_ID = "test-app";
    protected static final String PLACEMENT = "1234-5678-9012";

    protected AdNetworkStandIn network;
    protected Activity game;
    /**
     * Copy-on-write, so WaitFor can read the list while other threads add to it.
     */
    protected final List<String> callbacks = new CopyOnWriteArrayList<>();
    private ActivityController<BrivalixActivity> shownAd;

    protected final ISDKInitCallbacks initCallbacks = new ISDKInitCallbacks() {
        @Override public void OnSuccess() { callbacks.add("OnSuccess"); }
        @Override public void OnFailure(String reason) { callbacks.add("OnFailure:" + reason); }
    };

    protected final IUnityCallbacks unityCallbacks = new IUnityCallbacks() {
        @Override public void OnAdError(String message) { callbacks.add("OnAdError:" + message); }
        @Override public void OnAdFinished() { callbacks.add("OnAdFinished"); }
        @Override public void OnAdReady() { callbacks.add("OnAdReady"); }
    };

    @Before
    public void StartGame() throws Exception {
        network = new AdNetworkStandIn(PLACEMENT, Files.readAllBytes(Paths.get("src/main/assets/Offline/debug.mp4")), APP_ID);
        // The device's decoder: every data source is a 2 second video that starts rendering at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo video = new ShadowMediaPlayer.MediaInfo(2000, 0);
            // The rendering-start info fires 1 ms into playback.
            video.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            return video;
        });
        // External storage is marked mounted because the Brivalix folder lives in the external
        // cache.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The game activity is published as UnityPlayer.currentActivity, as Unity itself does.
        UnityPlayer.currentActivity = game;
        PointConfigAt(network.Url("config/"));
    }

    @After
    public void StopNetwork() throws Exception {
        // A load still running would report into the next test.
        if (BrivalixSDK.Ads != null) WaitFor(() -> !BrivalixSDK.Ads.GetIsAdLoading());
        // Android pauses a finished activity, which stops its render thread.
        if (shownAd != null) shownAd.pause().stop().destroy();
        network.Stop();
    }

    /** The first line of sdkconfig.cfg in the Brivalix folder names the config server. */
    protected static void PointConfigAt(String url) throws Exception {
        // The file is overwritten whole, so only the given URL and a newline remain in it.
        Files.write(new File(UnityInterface.GetBrivalixFolder(), "sdkconfig.cfg").toPath(), (url + "\n").getBytes());
    }

    /** The SDK keeps its state in statics, which outlive one test: a new game starts it over. */
    protected static void Restart() throws Exception {
        Field isInit = BrivalixSDK.class.getDeclaredField("isInit");
        isInit.setAccessible(true);
        // Clearing isInit lets BrivalixSDK.Init run its full start again instead of treating the
        // SDK as already started.
        isInit.set(null, false);
    }

    /** Starts the SDK as a freshly started game would, and waits for its callback. */
    protected void Init(String appId) throws Exception {
        Restart();
        // The count is taken before the call, so an earlier OnSuccess is not mistaken for this
        // start's answer; either OnSuccess or OnFailure ends the wait.
        int before = callbacks.size();
        BrivalixSDK.Init(appId, initCallbacks, game);
        WaitFor(() -> callbacks.size() > before);
        // The Unity callbacks are registered after init has answered, so later ad callbacks land
        // in the same list.
        UnityInterface.SetUnityCallbacks(unityCallbacks);
    }

    /** Loads the stand-in's ad and returns the callback that answered. */
    protected String LoadAd() throws Exception {
        int before = callbacks.size();
        BrivalixSDK.Ads.LoadAd(PLACEMENT);
        WaitFor(() -> callbacks.size() > before);
        // Returns the first callback after the call: with two entries before it, that is
        // callbacks.get(2). Later callbacks, such as a second error, stay in the list.
        return callbacks.get(before);
    }

    /** Shows the loaded ad as Unity and Android do: ShowAd, then the started BrivalixActivity runs. */
    protected ActivityController<BrivalixActivity> ShowAd() {
        UnityInterface.ShowAd();
        // ShowAd starts BrivalixActivity from the game. Robolectric records that intent instead of
        // launching it, so the test builds the activity from the intent and runs it through setup.
        Intent started = shadowOf(game).getNextStartedActivity();
        shownAd = Robolectric.buildActivity(BrivalixActivity.class, started).setup();
        return shownAd;
    }

    /** The bodies of the analytics posts whose event is of this type. */
    protected List<String> Posted(String eventType) {
        return network.Requests().stream()
                .filter(r -> r.uri.startsWith("/analytics") && r.body.contains("\"events\":[{\"type\":\"" + eventType + "\""))
                .map(r -> r.body).collect(Collectors.toList());
    }

    protected List<String> Requested(String uriPrefix) {
        // Matches on the request path and query, for example /track/ followed by a ping name.
        return network.Requests().stream().map(r -> r.uri).filter(u -> u.startsWith(uriPrefix)).collect(Collectors.toList());
    }

    /** Lets the device's time pass, as its main thread would, until the condition holds. */
    protected static void WaitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            // Thirty seconds of real time bound the wait, so a condition that never holds fails
            // the test instead of hanging it.
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            // Each round moves the main looper's clock on by 16 ms and runs the tasks now due,
            // then sleeps 16 ms so background threads can make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(16);
        }
    }
}
