/*
 * Shows a 192 by 96 button at (800, 32). On each Update its enabled flag follows CanSkipCurrentAd.
 * A press checks skippability again, builds an AdPlaybackInfo from the playhead, duration and
 * media URL, fires the VAST skip event and then ends the ad unit as AD_SKIPPED.
 */
package co.brivalix.sdk.renderer.video.overlays;

import co.brivalix.ads.AdPlaybackInfo;
import co.brivalix.ads.AdUnit;
import co.brivalix.ads.EAdViewResult;
import co.brivalix.ads.VASTAdPlayer;
import co.brivalix.sdk.renderer.AnimatedTexture;
import co.brivalix.sdk.renderer.Scene;
import co.brivalix.sdk.renderer.video.OverlayRect;
import co.brivalix.vast.extensions.VideoButton;

import talriVia.Vector2;

/**
 * Skip button in the lower right of the screen. It shows once the ad player allows skipping;
 * pressed, it fires the VAST skip event and ends the ad as skipped.
 */
public class SkipButtonOverlay extends VideoScreenOverlayButton {
	private final VASTAdPlayer adPlayer;

	public SkipButtonOverlay(final AdUnit adUnit, final VASTAdPlayer adPlayer, Scene scene, VideoButton button, float gazeSeconds)
	{
		super(scene, gazeSeconds);
		this.adPlayer = adPlayer;
		bounds = new OverlayRect(800, 32, 192, 96);
		alphaUniform.value = 1.f;
		SetAnimatedButtonTexture(new AnimatedTexture("%s%d.png", "SkipButton", 2, false, gazeSeconds));
		pressedListener = new IVideoScreenOverlayButtonPressed() {
			@Override
			public void OnVideoScreenOverlayButtonPressed() {
				// The player is asked again instead of relying on enabled, so a press cannot skip
				// an ad the player does not allow to be skipped.
				if (!adPlayer.CanSkipCurrentAd())
					return;
				AdPlaybackInfo info = new AdPlaybackInfo();
				info.playheadMillis = adPlayer.GetMediaPlayhead();
				info.lengthMillis = adPlayer.GetMediaDuration();
				info.mediaUrl = adPlayer.GetCurrentMediaURL();
				// The skip event fires before ExitAdUnit, so the reported playback info matches
				// the moment of the press.
				adUnit.GetAdRequest().vastResponse.FireSkipEvent(info);
				adUnit.ExitAdUnit(EAdViewResult.AD_SKIPPED);
			}
		};
	}

	@Override
	public void Update(float delta, Vector2 cursor) {
		enabled = adPlayer.CanSkipCurrentAd();
		super.Update(delta, cursor);
	}
}
