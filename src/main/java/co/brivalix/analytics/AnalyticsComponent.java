/*
 * Central store holding the latest data blob for each type, and the entry point for firing events.
 * Blobs are keyed by their type string. Before the EventDispatcher runs, an event's own blobs are
 * merged into the store, as is the blob it generates when it is also a data object. The dispatcher
 * then reads the blobs to send back out of this store, so the store decides which values go out.
 * The device blob is inserted at construction.
 */
package co.brivalix.analytics;

import co.brivalix.sdk.BrivalixSDK;

import java.util.HashMap;
import java.util.Iterator;

public class AnalyticsComponent {
    /**
     * Holds one blob per type; inserting a type that is already present replaces or updates that
     * entry and never adds a second.
     */
    private HashMap<String, DataBlob> blobs;
    private EventDispatcher dispatcher;

    public AnalyticsComponent() {
        blobs = new HashMap<>();
        dispatcher = new EventDispatcher();
        // The device snapshot is taken once here, so its values stay as they were at construction
        // unless a later insert replaces the "Device" blob.
        this.InsertData(DeviceInfo.GetDeviceInfoBlob());
    }

    private void InsertEvent(AnalyticsEvent event) {
        // The generated blob is inserted first, so a blob of the same type in event.blobs then
        // replaces it.
        if(event instanceof AnalyticsDataObject) {
            this.InsertData((AnalyticsDataObject)event);
        }

        Iterator<DataBlob> iterator = event.blobs.iterator();

        while(iterator.hasNext()) {
            DataBlob b = iterator.next();
            this.InsertData(b);
        }

    }

    public void FireEvent(AnalyticsEvent event) {
        this.InsertEvent(event);

        // The event's blobs are stored before dispatch, because the dispatcher looks blobs up by
        // type through BrivalixSDK.Analytics.
        this.dispatcher.DispatchEvent(event);
    }

    public void FireRawEvent(String event){
        this.dispatcher.DispatchRawEvent(event, BrivalixSDK.GetCurrentConfiguration());
    }

    public DataBlob GetDataBlob(String key) {
        return this.blobs.get(key);
    }

    public int GetMessageIDForExternalUse() {
        return this.dispatcher.GetMessageIDForExternalUse();
    }

    public void InsertData(AnalyticsDataObject data) {
        DataBlob blob = data.GenerateDataBlob();
        // Example: when a "ComfortData" blob is already stored, it takes the new blob's values map
        // but stays the same object, so anything holding a reference to it sees the new values.
        DataBlob lastBlob = this.blobs.get(blob.type);
        if(lastBlob == null) {
            this.blobs.put(blob.type, blob);
        } else {
            lastBlob.values = blob.values;
        }

    }

    /**
     * Replaces any stored blob of the same type outright, unlike the AnalyticsDataObject overload,
     * which keeps the old object.
     */
    public void InsertData(DataBlob blob) {
        String key = blob.type;
        this.blobs.put(key, blob);
    }

    /**
     * Adds or overwrites one key in the blob of the given type, first creating an empty blob of
     * that type if none is stored; the String overload below does the same.
     */
    public void InsertData(String blobType, String key, Object value) {
        DataBlob oldBlob = this.blobs.get(blobType);
        if(oldBlob == null) {
            oldBlob = new DataBlob();
            oldBlob.type = blobType;
            this.blobs.put(blobType, oldBlob);
        }

        oldBlob.values.put(key, value);
    }

    public void InsertData(String blobType, String key, String value) {
        DataBlob oldBlob = this.blobs.get(blobType);
        if(oldBlob == null) {
            oldBlob = new DataBlob();
            oldBlob.type = blobType;
            this.blobs.put(blobType, oldBlob);
        }

        oldBlob.values.put(key, value);
    }
}
