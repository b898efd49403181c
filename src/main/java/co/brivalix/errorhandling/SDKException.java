/*
 * Checked SDK exception carrying a message and an optional originating throwable, which is kept in
 * its own public cause field rather than passed to Exception's constructor.
 */
package co.brivalix.errorhandling;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class SDKException extends Exception {
	private static final long serialVersionUID = 5554795106474417440L;
	public Throwable cause; // originating cause exception, if there is one

	public SDKException(String message) {
		super(message);
	}

	public SDKException(String message, Throwable cause) {
		super(message);
		this.cause = cause;
	}

	public void WriteToLogfile(OutputStream stream) {
		OutputStreamWriter w = new OutputStreamWriter(stream);
		try {
			w.write("\n");
			w.flush();
		} catch (IOException e) {
		}
	}

	public String WriteToString() {
		return "";
	}

}
