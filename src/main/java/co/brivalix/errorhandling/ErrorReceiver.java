/*
 * Fans each error out to a debug-log handler and a remote-log handler, both rebuilt from the
 * config on every Reconfigure call.
 */
package co.brivalix.errorhandling;

import co.brivalix.sdk.SDKConfig;

import java.util.ArrayList;

public class ErrorReceiver {
	private ArrayList<ErrorHandler> handlers;

	public ErrorReceiver(SDKConfig config) {
		Reconfigure(config);
	}

	public void ProcessError(SDKException e) {
		for (ErrorHandler eh : handlers) {
			// ProcessError is called directly, so the handlers' filters in IntakeError are not
			// applied on this path.
			eh.ProcessError(e);
		}
	}

	public void Reconfigure(SDKConfig config) {
		handlers = new ArrayList<ErrorHandler>();
		DebugLogErrorHandler dleh = new DebugLogErrorHandler(config);
		RemoteLogErrorHandler remote = new RemoteLogErrorHandler(config);
		handlers.add(dleh);
		handlers.add(remote);
	}

}
