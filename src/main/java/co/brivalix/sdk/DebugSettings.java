/*
 * With IS_DEBUG_BUILD false, GetAreDebugSettingsValidForID returns true for any id, null included;
 * set to true, only "test-app-id" passes.
 */
package co.brivalix.sdk;

/**
 * Build flavour switches. A debug build accepts only the test app id.
 */
public final class DebugSettings {
	private static final boolean IS_DEBUG_BUILD = false;
	private static final String TEST_APP_ID = "test-app-id";

	private DebugSettings() { }

	public static boolean GetIsDebugBuild() {
		return IS_DEBUG_BUILD;
	}

	public static boolean GetAreDebugSettingsValidForID(String appId) {
		return !IS_DEBUG_BUILD || TEST_APP_ID.equals(appId);
	}
}
