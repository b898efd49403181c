/*
 * The host's Init listener: success, or failure with a reason string.
 */
package co.brivalix.sdk;

/**
 * Told once SDK initialization has finished, on the SDK thread.
 */
public interface ISDKInitCallbacks {
	void OnSuccess();
	void OnFailure(String reason);
}
