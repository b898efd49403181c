/*
 * Turns an analytics event into a JSON message and posts it to the analytics server. DispatchEvent
 * checks the current SDKConfig, merges the config's blob names with the event's dependencies and
 * blob types, and fetches those blobs from BrivalixSDK.Analytics. It then serializes header, event
 * and blobs, gzips the bytes if configured, and queues a RemotePostCommand on the SDK thread. The
 * dispatcher also serves as that post's failure callback.
 */
package co.brivalix.analytics;

import android.util.JsonWriter;

import co.brivalix.sdk.DebugSettings;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.SDKConfig;
import co.brivalix.sdkthread.IRemotePostFailedCallback;
import co.brivalix.sdkthread.RemotePostCommand;
import co.brivalix.vast.VASTEventPingThread;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class EventDispatcher implements IRemotePostFailedCallback {
    /**
     * Counter behind GetMessageIDForExternalUse; the headers written here take their MessageID
     * from the header arguments instead.
     */
    private int messageCount = 0;

    public EventDispatcher() {
    }

    /**
     * Example: with compression on and encryption off, the server URL gets "?ic=1&ie=0" appended.
     * "?" is always added, so the configured URL is expected to carry no query of its own.
     */
    private String FormatAnalyticsURL(SDKConfig config) {
        String result = config.GetAnalyticsServerUrl();
        result = result + "?";
        result = result + (config.GetUseCompression()?"ic=1&":"ic=0&");
        result = result + (config.GetUseEncryption()?"ie=1":"ie=0");
        return result;
    }

    /**
     * Builds the blob name list in this order: the config's blobs for this event, then
     * event.dependencies, then the event's blob types, dropping repeats. Each name is then looked
     * up in the shared store.
     */
    private ArrayList<DataBlob> GetBlobsToSendWithEvent(AnalyticsEvent event, SDKConfig config) {
        List dependencies = new ArrayList();
        List globalDependencies = config.GetDataBlobsToSendWithEvent(event);
        if(globalDependencies != null) {
            dependencies.addAll(globalDependencies);
        }

        Iterator iterator = event.dependencies.iterator();

        String key;
        while(iterator.hasNext()) {
            key = (String)iterator.next();
            if(!dependencies.contains(key)) {
                dependencies.add(key);
            }
        }

        iterator = event.blobs.iterator();

        while(iterator.hasNext()) {
            DataBlob eventBlob = (DataBlob)iterator.next();
            if(!dependencies.contains(eventBlob.type)) {
                dependencies.add(eventBlob.type);
            }
        }

        // Overwrites the event's list so that the "Dependencies" array written by ToJSONNode names
        // every blob sent, including those added by the config.
        event.dependencies = dependencies;
        ArrayList<DataBlob> blobsToSend = new ArrayList<>();
        iterator = dependencies.iterator();

        while(iterator.hasNext()) {
            key = (String)iterator.next();
            // Sends the stored blob for each type, not the event's own copy. Names with no stored
            // blob are left out of "data" but stay listed under Dependencies.
            DataBlob blob = BrivalixSDK.Analytics.GetDataBlob(key);
            if(blob != null) {
                blobsToSend.add(blob);
            }
        }

        return blobsToSend;
    }

    private void StoreEvent(String contents) {

    }

    /**
     * Posts on the SDK thread through ExecuteSDKThreadCommand, with this dispatcher passed as the
     * failure callback.
     */
    private void TransmitEvent(byte[] data, SDKConfig config) {
        RemotePostCommand task = new RemotePostCommand(this.FormatAnalyticsURL(config), data, this);
        BrivalixSDK.ExecuteSDKThreadCommand(task);
    }

    public void DispatchEvent(AnalyticsEvent event) {
        SDKConfig config = BrivalixSDK.GetCurrentConfiguration();
        // Events that the config disables are dropped without logging.
        if(config.IsEventEnabled(event)) {
            ArrayList blobs = this.GetBlobsToSendWithEvent(event, config);
            String jsonEventRepresentation = null;

            try {
                jsonEventRepresentation = this.SerializeEventAndBlobs(event, blobs, AnalyticsHeaderArguments.FromSDK());
                if(DebugSettings.GetIsDebugBuild()) {
                    BrivalixSDK.Log.i("JSON MESSAGE:\n" + jsonEventRepresentation);
                }
            } catch (IOException e) {
                BrivalixSDK.Log.e("Error formatting event message");
                return;
            }

            // getBytes encodes with the platform default charset before the optional gzip.
            this.TransmitEvent(this.TransformData(jsonEventRepresentation.getBytes(), config.GetUseCompression(), config.GetUseEncryption()), config);
        }

    }

    /**
     * String.replace changes every occurrence of "signal" in the server URL. Example: a URL ending
     * "/signal" with event "?e=1" pings ".../urlsignal?e=1"; the event string is appended as
     * given.
     */
    public void DispatchRawEvent(String event, SDKConfig config){
        String eventUrl = config.GetAnalyticsServerUrl();
        String rawPingUrl = eventUrl.replace("signal", "urlsignal") + event;

        VASTEventPingThread.PingURL(rawPingUrl);
    }

    public int GetMessageIDForExternalUse() {
        // Post-increment, so the first call returns 0, the next 1, and so on.
        return this.messageCount++;
    }

    /**
     * Hands the unsent payload to StoreEvent.
     */
    public void OnRemotePostFailed(String URL, String message, String payload) {
        this.StoreEvent(payload);
    }

    /**
     * Builds one object: header fields, then "events" holding this single event, then "data"
     * holding every blob. Protected so NotificationEventDispatcher can reuse the same format.
     */
    protected String SerializeEventAndBlobs(AnalyticsEvent event, List<DataBlob> blobs, AnalyticsHeaderArguments arguments) throws IOException {
        StringWriter stringWriter = new StringWriter();
        JsonWriter writer = new JsonWriter(stringWriter);
        writer.beginObject();
        this.WriteHeader(writer, arguments);
        writer.name("events").beginArray();  //Outer array
        event.ToJSONNode(writer);
        writer.endArray();
        writer.name("data").beginArray();
        Iterator<DataBlob> iterator = blobs.iterator();
        while(iterator.hasNext()) {
            DataBlob blob = iterator.next();
            blob.ToJSONNode(writer);
        }
        writer.endArray();
        writer.endObject();

        return stringWriter.toString();
    }

    /**
     * Returns the input unchanged unless compress is set. The gzip trailer is written only on
     * close, which is why toByteArray is read after close.
     */
    protected byte[] TransformData(byte[] input, boolean compress, boolean encrypt) {
        byte[] result = input;
        if(compress) {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

            try {
                GZIPOutputStream gzipStream = new GZIPOutputStream(byteStream);
                gzipStream.write(input);
                gzipStream.flush();
                gzipStream.close();
                result = byteStream.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
                // If writing the gzip stream throws, the result is null.
                result = null;
            }
        }

        return result;
    }

    protected void WriteHeader(JsonWriter writer, AnalyticsHeaderArguments arguments) throws IOException {
        writer.name("ApplicationID").value(arguments.applicationId);
        writer.name("SessionID").value(arguments.sessionId);
        writer.name("MessageID").value(arguments.messageId);
        String dateString = AnalyticsFormatterUtilities.FormatEventDate(new Date());
        writer.name("Timestamp").value(dateString);
        // A negative sessionTime leaves the SessionTime field out of the header.
        if(arguments.sessionTime >= 0) {
            writer.name("SessionTime").value(arguments.sessionTime);
        }

    }
}
