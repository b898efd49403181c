/*
 * Holds the immutable header values of one analytics message. FromSDK reads them from the SDK's
 * current state, including a message id taken from its analytics. The public three-argument
 * constructor always sets messageId to 0. The Parcel form is two strings and then two ints, in
 * field order, and it is read back in the same order.
 */
package co.brivalix.analytics;

import android.os.Parcel;
import android.os.Parcelable;

import co.brivalix.sdk.BrivalixSDK;

/**
 * The header fields of an analytics message, passed between components as a Parcel.
 */
public class AnalyticsHeaderArguments implements Parcelable {
    public final String applicationId;
    public final String sessionId;
    public final int messageId;
    public final int sessionTime;
    /**
     * Creator that Android uses to rebuild header arguments from a Parcel and to allocate typed arrays.
     */
    public static final Parcelable.Creator<AnalyticsHeaderArguments> CREATOR = new Parcelable.Creator<AnalyticsHeaderArguments>() {
        @Override
        public AnalyticsHeaderArguments createFromParcel(Parcel in) {
            return new AnalyticsHeaderArguments(in);
        }

        @Override
        public AnalyticsHeaderArguments[] newArray(int size) {
            return new AnalyticsHeaderArguments[size];
        }
    };

    public AnalyticsHeaderArguments(Parcel in) {
        // Read in the order writeToParcel writes.
        applicationId = in.readString();
        sessionId = in.readString();
        messageId = in.readInt();
        sessionTime = in.readInt();
    }

    public AnalyticsHeaderArguments(String appId, String sessionId, int sessionTime) {
        // Only FromSDK supplies a real message id; every header built through this constructor
        // carries 0.
        this(appId, sessionId, 0, sessionTime);
    }

    private AnalyticsHeaderArguments(String appId, String sessionId, int messageId, int sessionTime) {
        this.applicationId = appId;
        this.sessionId = sessionId;
        this.messageId = messageId;
        this.sessionTime = sessionTime;
    }

    /**
     * Takes a new message id from the SDK's analytics on each call.
     */
    public static AnalyticsHeaderArguments FromSDK() {
        // The argument order matches the private constructor: app id, session id, message id,
        // session time.
        return new AnalyticsHeaderArguments(BrivalixSDK.GetAppID(), BrivalixSDK.GetSessionID(),
                BrivalixSDK.Analytics.GetMessageIDForExternalUse(), BrivalixSDK.GetSessionTime());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must mirror the Parcel constructor; swapping the two writeInt calls would silently
        // exchange messageId and sessionTime on the other side.
        dest.writeString(applicationId);
        dest.writeString(sessionId);
        dest.writeInt(messageId);
        dest.writeInt(sessionTime);
    }
}
