package co.brivalix.ads;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creator that Android uses to rebuild transaction details from a Parcel and to allocate typed
 * arrays.
 */
final class AdTransactionDetails$1 implements Parcelable.Creator<AdTransactionDetails> {
	AdTransactionDetails$1() {
	}

	@Override
	public AdTransactionDetails createFromParcel(Parcel in) {
		return new AdTransactionDetails(in);
	}

	@Override
	public AdTransactionDetails[] newArray(int size) {
		return new AdTransactionDetails[size];
	}
}
