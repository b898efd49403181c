/*
 * Per-event settings parsed from one JSON object in the SDK configuration: the event name, whether
 * it is enabled, and the blob types to send with it.
 */
package co.brivalix.analytics;

import android.util.JsonReader;
import android.util.JsonToken;

import co.brivalix.sdk.SDKConfig;
import co.brivalix.sdk.Utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EventConfig {
    public boolean enabled;
    public String name;
    public List<String> dataBlobNames = new ArrayList<>();

    /**
     * Keys may come in any order and unknown keys are skipped. An IOException while parsing is
     * rethrown as SDKConfigException.
     */
    public EventConfig(JsonReader reader) throws SDKConfig.SDKConfigException {
        try {
            reader.beginObject();

            while(reader.hasNext()) {
                switch(reader.nextName()) {
                    case "Name":
                        this.name = reader.nextString();
                        break;
                    case "Enabled":
                        // Expects a string, compared case-insensitively, so "TRUE" enables the
                        // event and "yes" or "1" leaves it disabled.
                        this.enabled = reader.nextString().toLowerCase().equals("true");
                        break;
                    case "Data Blobs":
                        if(reader.peek() != JsonToken.NULL) {
                            this.dataBlobNames = Utilities.ReadJsonStringList(reader);
                        }
                        break;
                    default:
                        reader.skipValue();
                }
            }

            reader.endObject();
        } catch (IOException e) {
            throw new SDKConfig.SDKConfigException("Could not parse event config", e);
        }
    }
}
