/*
 * Level-gated wrapper over the Android log under the BrivalixSDK tag: each method writes only when
 * the current level is at or above its own level.
 */
package co.brivalix.errorhandling;

import android.util.Log;

import co.brivalix.sdk.SDKConfig;

public class MessageLog {
	public static int LEVEL_NONE = 0;
	public static int LEVEL_ERROR = 1;
	public static int LEVEL_WARN = 2;
	public static int LEVEL_INFO = 3;
	public static int LEVEL_VERBOSE = 4;
	/**
	 * Starting at LEVEL_WARN (2), e and w messages print while i and v are dropped until
	 * SetPublisherLogLevel raises the level.
	 */
	private int logLevel = LEVEL_WARN;

	public MessageLog(SDKConfig config) {
	}

	public void SetPublisherLogLevel(int newLevel) {
		logLevel = newLevel;
	}

	public void e(String message) {
		if (logLevel >= LEVEL_ERROR)
			Log.e("BrivalixSDK", message);
	}

	public void i(String message) {
		if (logLevel >= LEVEL_INFO)
			Log.i("BrivalixSDK", message);
	}

	public void v(String message) {
		if (logLevel >= LEVEL_VERBOSE)
			Log.v("BrivalixSDK", message);
	}

	public void w(String message) {
		if (logLevel >= LEVEL_WARN)
			Log.w("BrivalixSDK", message);
	}

}
