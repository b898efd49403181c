/*
 * Captures an app key and init callbacks and, when a thread runs this command, passes both to
 * BrivalixSDK.Init_Background.
 */
package co.brivalix.sdkthread;

import co.brivalix.sdk.ISDKInitCallbacks;
import co.brivalix.sdk.BrivalixSDK;

public class BackgroundInitTask implements SDKThreadCommand {
  private String appKey;
  private ISDKInitCallbacks callbacks;

  public BackgroundInitTask(String appKey, ISDKInitCallbacks callbacks) {
    this.appKey = appKey;
    this.callbacks = callbacks;
  }

  @Override
  public void run() {
    BrivalixSDK.Init_Background(appKey, this.callbacks);
  }
}
