/*
 * ErrorHandler subclass whose public ProcessError override has an empty body, so errors given to
 * it produce no output.
 */
package co.brivalix.errorhandling;

import co.brivalix.sdk.SDKConfig;

public class LocalLogFileErrorHandler extends ErrorHandler {
	public LocalLogFileErrorHandler(SDKConfig config) {
		super(config);
	}

	@Override
	public void ProcessError(SDKException e) {
	}
}
