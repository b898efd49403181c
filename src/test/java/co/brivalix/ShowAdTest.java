/*
 * Plays a loaded ad through BrivalixActivity and checks the tracking pings, the analytics events
 * and the view result. The tests then take the ad unit apart: BuildAdUnit makes the scene as the
 * activity does, and Frames calls Update in a loop, so the test sets the timing of the skip button
 * and of the 360 video player's fades. The last test feeds raw key and joystick events to
 * InputManager.
 */
package co.brivalix;

import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import co.brivalix.ads.AdUnit;
import co.brivalix.ads.AdViewResult;
import co.brivalix.ads.EAdViewResult;
import co.brivalix.input.InputManager;
import co.brivalix.sdk.BrivalixActivity;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.renderer.video.EQVideoPlayer;
import co.brivalix.sdk.renderer.video.VideoScreenOverlayTexture;
import co.brivalix.utilities.IEventListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import talriVia.Vector2;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
        // Each VAST tracking event must be requested exactly once over the whole playback.
        for (String ping : new String[] {"impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete"})
            assertEquals(ping, 1, Requested("/track/" + ping).size());
        assertTrue(Posted("AdEvent").stream().anyMatch(body -> body.contains("\"Event\":\"EndcardShown\"")));
        assertTrue(Posted("AdViewFinished").get(0).contains("\"Reasoan\":\"AD_FINISHED\""));
        // The activity finishes itself when the ad ends.
        assertTrue(ad.get().isFinishing());
    }

    @Test
    public void SceneWithoutAVideoScreenStillPlaysTheAd() throws Exception {
        network.sceneShader = "ScreenLitBasic";
        Init(APP_ID);
        LoadAd();
        ShowAd();
        WaitFor(() -> callbacks.contains("OnAdFinished"));

        assertEquals(1, Requested("/track/complete").size());
    }

    @Test
    public void SkipButtonEndsTheAdOnlyOnceSkippingIsAllowed() throws Exception {
        Init(APP_ID);
        LoadAd();
        InputManager input = new InputManager();
        AdUnit unit = BuildAdUnit(input);
        VideoScreenOverlayTexture overlays = unit.GetVideoScreenOverlayTexture();
        // The point the overlay is ticked with so that it lands on the skip button.
        Vector2 onSkipButton = new Vector2(0.75f, -0.7f);
        // The unit fades in over its first two seconds; the device's clock, and so the video, stays at 0.
        Frames(unit, 2200, () -> false);

        // Ticking the overlay at the button and then firing navigationEnter makes a press; before
        // the skip offset, that press must not end the ad.
        overlays.OnTick(0.016f, onSkipButton);
        input.FireNamedEvent("navigationEnter");
        Frames(unit, 2000, () -> false);
        assertFalse(callbacks.contains("OnAdFinished"));

        // Past the ad's skip offset of one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Frames(unit, 50, () -> false);
        overlays.OnTick(0.016f, onSkipButton);
        input.FireNamedEvent("navigationEnter");
        // Frames run until OnAdFinished appears or ten seconds pass.
        Frames(unit, 10000, () -> callbacks.contains("OnAdFinished"));

        assertEquals(EAdViewResult.AD_SKIPPED, BrivalixSDK.Ads.ConsumeLastAdViewResult().Result);
        // The skip ping may arrive after the finish callback, so the test waits for it.
        WaitFor(() -> Requested("/track/skip").size() == 1);
    }

    @Test
    public void Video360FadesOutWhenUnwrappedWhileFadingIn() throws Exception {
        Init(APP_ID);
        LoadAd();
        EQVideoPlayer player = new EQVideoPlayer(BuildAdUnit(new InputManager()));
        boolean[] fadedOut = new boolean[1];
        player.onFadeOut.Add(new IEventListener() {
            @Override public boolean GetIsOneShot() { return true; }
            @Override public void OnEvent(Object[] data) { fadedOut[0] = true; }
        });
        // Past the start delay, a second into the fade-in.
        player.OnTick(4.1f);
        player.OnTick(1f);
        // Unwrapping during the fade-in must turn it into a fade-out; five more one-second ticks
        // give it time to finish.
        player.Unwrap();
        for (int second = 0; second < 5; second++) player.OnTick(1f);

        assertTrue(fadedOut[0]);
    }

    @Test
    public void ControllerKeysAndStickNavigate() {
        InputManager input = new InputManager();
        List<String> heard = new ArrayList<>();
        for (String nav : new String[] {InputManager.NAV_UP, InputManager.NAV_DOWN})
            input.RegisterNamedEvent(keycode -> heard.add(nav), nav);

        // The highest key code there is.
        input.OnKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.getMaxKeyCode()));
        // Key state is kept up to the highest key code, so this press reads back as down.
        assertTrue(input.GetKeyState(KeyEvent.getMaxKeyCode()));

        // A stick pushed up, which Android reports as negative Y.
        InputDevice pad = new InputDevice.Builder().setId(7).setName("Pad").setSources(InputDevice.SOURCE_JOYSTICK)
                .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1, 1, 0.1f, 0, 0).build();
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords stick = new MotionEvent.PointerCoords();
        stick.setAxisValue(MotionEvent.AXIS_Y, -1f);
        // One pointer with the joystick source from device 7, and its Y axis at -1.
        MotionEvent pushedUp = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {pointer},
                new MotionEvent.PointerCoords[] {stick}, 0, 0, 1, 1, 7, 0, InputDevice.SOURCE_JOYSTICK, 0);
        shadowOf(pushedUp).setDevice(pad);
        input.OnMotionEvent(pushedUp);
        // Only NAV_UP is heard: the push up maps to up and not to down, and the key press fired no
        // navigation.
        assertEquals(List.of(InputManager.NAV_UP), heard);
    }

    /** The ad unit as BrivalixActivity builds it, its frames driven by the test. */
    private static AdUnit BuildAdUnit(InputManager input) throws Exception {
        // The activity is built but not started, so no render loop runs, and Frames drives Update
        // instead.
        BrivalixActivity activity = Robolectric.buildActivity(BrivalixActivity.class).get();
        // The SDK is given this activity as its ad context before the unit is made from it.
        BrivalixSDK.SetAdContext(activity);
        AdUnit unit = new AdUnit(activity, input);
        unit.CreateAdUnitScene();
        return unit;
    }

    /** Frames of the render loop, for at most this long in real time, until the condition holds. */
    private static void Frames(AdUnit unit, long millis, BooleanSupplier until) throws InterruptedException {
        // The loop is bounded by real time, not by a frame count, and each frame is followed by a
        // 16 ms sleep.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && !until.getAsBoolean()) {
            unit.Update();
            Thread.sleep(16);
        }
    }
}
