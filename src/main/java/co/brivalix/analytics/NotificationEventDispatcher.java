/*
 * Dispatcher variant that takes its header values and destination from its arguments instead of
 * the SDK configuration.
 */
package co.brivalix.analytics;

import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdkthread.RemotePostCommand;

import java.io.IOException;
import java.util.List;

public class NotificationEventDispatcher extends EventDispatcher {
    public NotificationEventDispatcher() {
    }

    /**
     * Overloads the parent's private TransmitEvent rather than overriding it. The URL is used as
     * given, with no ic/ie query, and with a null failure callback on a new thread instead of the
     * SDK thread.
     */
    private void TransmitEvent(byte[] data, NotificationAnalyticsSettings settings) {
        RemotePostCommand task = new RemotePostCommand(settings.url, data, null);
        (new Thread(task)).start();
    }

    /**
     * Unlike the parent, it makes no enabled check and no store lookup: the blobs written are
     * exactly event.blobs, and ToJSONNode still lists their types under Dependencies.
     */
    public void DispatchEvent(AnalyticsEvent event, AnalyticsHeaderArguments headerArguments, NotificationAnalyticsSettings settings) {
        List blobs = event.blobs;
        String jsonEventRepresentation = null;

        try {
            jsonEventRepresentation = this.SerializeEventAndBlobs(event, blobs, headerArguments);
            BrivalixSDK.Log.v("JSON MESSAGE:\n" + jsonEventRepresentation);
        } catch (IOException e) {
            BrivalixSDK.Log.e("Error formatting event message");
            return;
        }

        this.TransmitEvent(this.TransformData(jsonEventRepresentation.getBytes(), settings.compressionEnabled, settings.encryptionEnabled), settings);
    }
}
