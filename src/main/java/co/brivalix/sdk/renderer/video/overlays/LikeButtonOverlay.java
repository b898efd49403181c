/*
 * Shows a 192 by 96 button at (32, 32), animated over two frames timed by gazeSeconds. On each
 * Update it is enabled once the playhead passes the button's offset. Its listener ends the ad unit
 * as AD_LIKED, and does so only while enabled.
 */
package co.brivalix.sdk.renderer.video.overlays;

import co.brivalix.ads.AdUnit;
import co.brivalix.ads.EAdViewResult;
import co.brivalix.ads.VASTAdPlayer;
import co.brivalix.sdk.renderer.AnimatedTexture;
import co.brivalix.sdk.renderer.Scene;
import co.brivalix.sdk.renderer.video.OverlayRect;
import co.brivalix.vast.extensions.VideoButton;

import talriVia.Vector2;

/**
 * Like button in the lower left of the screen, shown from the button's offset on; pressed, it
 * ends the ad as liked.
 */
public class LikeButtonOverlay extends VideoScreenOverlayButton {
	private final VASTAdPlayer adPlayer;
	private final VideoButton button;

	public LikeButtonOverlay(final AdUnit adUnit, VASTAdPlayer adPlayer, Scene scene, VideoButton button, float gazeSeconds)
	{
		super(scene, gazeSeconds);
		this.adPlayer = adPlayer;
		this.button = button;
		bounds = new OverlayRect(32, 32, 192, 96);
		alphaUniform.value = 1.f;
		SetAnimatedButtonTexture(new AnimatedTexture("%s%d.png", "LikeButton", 2, false, gazeSeconds));
		pressedListener = new IVideoScreenOverlayButtonPressed() {
			@Override
			public void OnVideoScreenOverlayButtonPressed() {
				// A press before the offset is reached does nothing.
				if (enabled)
					adUnit.ExitAdUnit(EAdViewResult.AD_LIKED);
			}
		};
	}

	@Override
	public void Update(float delta, Vector2 cursor) {
		// offsetSeconds is converted to milliseconds; for example, an offset of 5 enables the
		// button from a playhead of 5000. The flag is set before super.Update so the base class
		// sees this frame's value.
		enabled = adPlayer.GetMediaPlayhead() >= button.offsetSeconds * 1000;
		super.Update(delta, cursor);
	}
}
