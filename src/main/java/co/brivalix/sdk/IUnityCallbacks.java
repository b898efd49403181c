/*
 * Registered through UnityInterface.SetUnityCallbacks before an ad is loaded, as UnityHostExample
 * does.
 */
package co.brivalix.sdk;

/**
 * Ad events relayed to the Unity game by UnityInterface.
 */
public interface IUnityCallbacks {
	void OnAdError(String errorMessage);
	void OnAdFinished();
	void OnAdReady();
}
