/*
 * A callback with one no-argument method, run when a fade finishes.
 */
package co.brivalix.sdk;

public interface IOnFadeFinished {
	public void OnFadeFinished();
}
