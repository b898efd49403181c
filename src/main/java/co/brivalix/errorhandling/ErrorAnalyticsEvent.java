/*
 * Wraps an SDKException as an analytics event of type Error and turns it into a DataBlob holding
 * the exception's simple class name, its message and its full printed stack trace.
 */
package co.brivalix.errorhandling;

import co.brivalix.analytics.AnalyticsDataObject;
import co.brivalix.analytics.AnalyticsEvent;
import co.brivalix.analytics.DataBlob;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ErrorAnalyticsEvent extends AnalyticsEvent implements
		AnalyticsDataObject {
	private static final String EVENT_TYPE_ERROR = "Error";
	private SDKException exception;

	public ErrorAnalyticsEvent(SDKException e) {
		exception = e;
		type = EVENT_TYPE_ERROR;
	}

	public DataBlob GenerateDataBlob() {
		DataBlob db = new DataBlob();
		db.type = "ErrorEventData";
		db.values.put("Exception", exception.getClass().getSimpleName());
		db.values.put("Message", exception.getMessage());
		StringWriter sw = new StringWriter();
		// printStackTrace writes through the PrintWriter into the StringWriter, so the whole trace
		// becomes one string value.
		exception.printStackTrace(new PrintWriter(sw));
		db.values.put("Stack trace", sw.toString());
		return db;
	}
}
