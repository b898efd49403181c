/*
 * Callback receiving the BackgroundAdRequest once its ad load has succeeded.
 */
package co.brivalix.ads;

public interface IPreloadAdFinishedListener {
	public void OnPreloadAdFinished(BackgroundAdRequest request);
}
