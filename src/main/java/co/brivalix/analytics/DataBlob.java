/*
 * Named set of values that serializes to one JSON object, with its type under "type" and each
 * value under its own key. The analytics store keeps one DataBlob per type string.
 */
package co.brivalix.analytics;

import android.util.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public class DataBlob {
    public String type;
    public HashMap<String, Object> values = new HashMap<>();

    public static final String typeKey = "type";
    public static final String valuesKey = "values";

    public DataBlob() {
    }

    /**
     * Keys are written in HashMap iteration order, which is unspecified, so field order in the
     * JSON can vary.
     */
    public void ToJSONNode(JsonWriter writer) throws IOException {
        writer.beginObject();
        writer.name(typeKey);
        writer.value(this.type);
        Iterator<String> iterator = this.values.keySet().iterator();

        while(true) {
            while(iterator.hasNext()) {
                String key = iterator.next();
                Object value = this.values.get(key);
                // Only Boolean, Integer, Long, Float, Double and String are written, matched by
                // exact class. Null values and any other class, such as a Short or a nested map,
                // are skipped without error.
                if(value != null) {
                    if(value.getClass() == Boolean.class) {
                        writer.name(key).value(((Boolean)value).booleanValue());
                    } else if(value.getClass() == Integer.class) {
                        writer.name(key).value(((Integer)value).intValue());
                    } else if(value.getClass() == Long.class) {
                        writer.name(key).value(((Long)value).longValue());
                    } else if(value.getClass() == Float.class) {
                        writer.name(key).value(((Float)value).floatValue());
                    } else if(value.getClass() == Double.class) {
                        writer.name(key).value(((Double)value).doubleValue());
                    } else if(value.getClass() == String.class) {
                        writer.name(key).value((String)value);
                    }
                }
            }

            writer.endObject();
            break;
        }

    }
}
