/*
 * Reads one error type's settings from a JSON object in which every value, booleans and numbers
 * included, is encoded as a JSON string.
 */
package co.brivalix.errorhandling;

import android.util.JsonReader;

import co.brivalix.sdk.SDKConfig;

import java.io.IOException;
import java.util.ArrayList;

public class ErrorConfig {
	public String name;
	public boolean logLocal;
	public boolean logRemote;
	public float logOdds;
	public ArrayList<String> names = new ArrayList<String>();

	public ErrorConfig(JsonReader input) throws SDKConfig.SDKConfigException {
		try {
			input.beginObject();
			while (input.hasNext()) {
				switch (input.nextName()) {
				case "Name":
					name = input.nextString();
					break;
				case "Log Local":
					// Only the text true, in any letter case, sets the flag; any other string
					// leaves it false.
					logLocal = input.nextString().toLowerCase().equals("true");
					break;
				case "Log Remote":
					logRemote = input.nextString().toLowerCase().equals("true");
					break;
				case "Log Odds":
					// A non-numeric string makes parseFloat throw NumberFormatException, which the
					// IOException handler below does not catch.
					logOdds = Float.parseFloat(input.nextString());
					break;
				// Unknown keys are skipped, so extra settings don't stop parsing.
				default:
					input.skipValue();
				}
			}
			input.endObject();
		} catch (IOException error) {
			throw new SDKConfig.SDKConfigException("Could not parse error config", error);
		}
	}
}
