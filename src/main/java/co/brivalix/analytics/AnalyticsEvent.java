/*
 * Base analytics event: a type name, blobs carried with it, and the names of blob types it depends
 * on. ToJSONNode writes only the type and the merged dependency names, while blob contents go into
 * the message's separate "data" array.
 */
package co.brivalix.analytics;

import android.util.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AnalyticsEvent {
    public String type;
    public List<DataBlob> blobs = new ArrayList<>();
    public List<String> dependencies = new ArrayList<>();
    public static final String typeKey = "type";
    public static final String dependenciesKey = "Dependencies";

    public AnalyticsEvent() {
    }

    /**
     * Writes the type, then a "Dependencies" list made of dependencies in order without repeats,
     * followed by each blob type not yet listed. Example: dependencies ["Device","Device"] and
     * blobs of type "ComfortData" and "Device" give ["Device","ComfortData"].
     */
    public void ToJSONNode(JsonWriter writer) throws IOException {
        writer.beginObject();
        writer.name(typeKey).value(this.type);
        writer.name(dependenciesKey).beginArray();
        ArrayList usedBlobs = new ArrayList();
        Iterator iterator = this.dependencies.iterator();

        while(true) {
            String blob;
            do {
                // The outer loop ends only here, once dependencies are used up; the do-while skips
                // names already collected.
                if(!iterator.hasNext()) {
                    iterator = this.blobs.iterator();

                    while(iterator.hasNext()) {
                        DataBlob dataBlob = (DataBlob)iterator.next();
                        if(!usedBlobs.contains(dataBlob.type)) {
                            usedBlobs.add(dataBlob.type);
                        }
                    }

                    iterator = usedBlobs.iterator();

                    while(iterator.hasNext()) {
                        blob = (String)iterator.next();
                        writer.value(blob);
                    }

                    writer.endArray();
                    writer.endObject();
                    return;
                }

                blob = (String)iterator.next();
            } while(usedBlobs.contains(blob));

            usedBlobs.add(blob);
        }
    }
}
