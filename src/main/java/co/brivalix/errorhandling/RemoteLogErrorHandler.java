/*
 * Sends errors to analytics as ErrorAnalyticsEvents, using per-error settings keyed by the
 * exception's simple class name.
 */
package co.brivalix.errorhandling;

import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.SDKConfig;

import java.util.Map;

public class RemoteLogErrorHandler extends ErrorHandler {
	Map<String, ErrorConfig> configs;

	public RemoteLogErrorHandler(SDKConfig config) {
		super(config);
		configs = config.GetErrorConfig();
	}

	private void TransmitError(SDKException e) {
		ErrorAnalyticsEvent eae = new ErrorAnalyticsEvent(e);
		// With no analytics instance the event is built and then dropped.
		if (BrivalixSDK.Analytics != null) {
			BrivalixSDK.Analytics.FireEvent(eae);
		}
	}

	@Override
	protected void ProcessError(SDKException e) {
		ErrorConfig config = configs.get(e.getClass().getSimpleName());
		// A type with no settings entry is always sent; one with an entry is sent only when its
		// logRemote is true.
		if (config == null) {
			TransmitError(e);
		} else if (config.logRemote) {
			TransmitError(e);
		}
	}
}
