/*
 * Parcelable holder for the destination URL and the compression and encryption flags used by
 * NotificationEventDispatcher. It can be written to a Parcel and rebuilt from one.
 */
package co.brivalix.analytics;

import android.os.Parcel;
import android.os.Parcelable;

public class NotificationAnalyticsSettings implements Parcelable {
    public final boolean compressionEnabled;
    public final boolean encryptionEnabled;
    public final String url;
    public static final Parcelable.Creator<NotificationAnalyticsSettings> CREATOR = new Parcelable.Creator<NotificationAnalyticsSettings>() {
        @Override
        public NotificationAnalyticsSettings createFromParcel(Parcel in) {
            return new NotificationAnalyticsSettings(in);
        }

        @Override
        public NotificationAnalyticsSettings[] newArray(int size) {
            return new NotificationAnalyticsSettings[size];
        }
    };

    /**
     * Reads in the same order writeToParcel writes: URL, compression byte, encryption byte. Any
     * byte other than 1 reads as false.
     */
    public NotificationAnalyticsSettings(Parcel in) {
        url = in.readString();
        compressionEnabled = in.readByte() == 1;
        encryptionEnabled = in.readByte() == 1;
    }

    /**
     * Defaults to compression on and encryption off.
     */
    public NotificationAnalyticsSettings(String url) {
        this.url = url;
        this.compressionEnabled = true;
        this.encryptionEnabled = false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeByte((byte)(compressionEnabled ? 1 : 0));
        dest.writeByte((byte)(encryptionEnabled ? 1 : 0));
    }


}
