/*
 * Callback a VideoScreenOverlayButton fires when pressed; the like and skip overlays each assign
 * one as pressedListener.
 */
package co.brivalix.sdk.renderer.video.overlays;

public interface IVideoScreenOverlayButtonPressed {
	void OnVideoScreenOverlayButtonPressed();
}
