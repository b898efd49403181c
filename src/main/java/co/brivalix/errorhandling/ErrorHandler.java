/*
 * Base error sink: IntakeError runs the error past the filters and hands it to ProcessError, which
 * subclasses override, only if none rejects it.
 */
package co.brivalix.errorhandling;

import co.brivalix.sdk.SDKConfig;

import java.util.ArrayList;

public class ErrorHandler {
	protected ArrayList<IErrorFilter> filters = new ArrayList<IErrorFilter>();

	public ErrorHandler(SDKConfig config) {
	}

	public void IntakeError(SDKException e) {
		if (ShouldErrorBeProcessed(e)) {
			ProcessError(e);
		}
	}

	protected void ProcessError(SDKException e) {
	}

	protected boolean ShouldErrorBeProcessed(SDKException e) {
		// The first filter returning false ends the check; with no filters every error passes.
		for (IErrorFilter f : filters) {
			if (f.FilterError(e) == false) {
				return false;
			}
		}
		return true;
	}

}
