/*
 * Receives the URL, a short reason string and the body text of a failed POST.
 */
package co.brivalix.sdkthread;

public interface IRemotePostFailedCallback {

  void OnRemotePostFailed(String url, String reason, String body);
}
