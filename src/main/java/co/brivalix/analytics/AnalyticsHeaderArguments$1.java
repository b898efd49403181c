package co.brivalix.analytics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creator that Android uses to rebuild header arguments from a Parcel and to allocate typed arrays.
 */
final class AnalyticsHeaderArguments$1 implements Parcelable.Creator<AnalyticsHeaderArguments> {
    AnalyticsHeaderArguments$1() {
    }

    @Override
    public AnalyticsHeaderArguments createFromParcel(Parcel in) {
        return new AnalyticsHeaderArguments(in);
    }

    @Override
    public AnalyticsHeaderArguments[] newArray(int size) {
        return new AnalyticsHeaderArguments[size];
    }
}
