/*
 * Writes each error's message to the Android error log under the ErrorHandler tag, adding a stack
 * trace only when the app ID is test-app-id.
 */
package co.brivalix.errorhandling;

import android.util.Log;

import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.SDKConfig;

public class DebugLogErrorHandler extends ErrorHandler {
	public DebugLogErrorHandler(SDKConfig config) {
		super(config);
	}

	@Override
	protected void ProcessError(SDKException e) {
		Log.e("ErrorHandler", e.getMessage());
		if (BrivalixSDK.GetAppID().equals("test-app-id")) {
			e.printStackTrace();
		}
	}
}
