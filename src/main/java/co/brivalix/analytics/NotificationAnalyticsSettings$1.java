package co.brivalix.analytics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creator that Android uses to rebuild settings from a Parcel and to allocate typed arrays.
 */
final class NotificationAnalyticsSettings$1 implements Parcelable.Creator<NotificationAnalyticsSettings> {
    NotificationAnalyticsSettings$1() {
    }

    @Override
    public NotificationAnalyticsSettings createFromParcel(Parcel in) {
        return new NotificationAnalyticsSettings(in);
    }

    @Override
    public NotificationAnalyticsSettings[] newArray(int size) {
        return new NotificationAnalyticsSettings[size];
    }
}
