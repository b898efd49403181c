/*
 * Holds one ad load's record. The constructor gives it a placement and a fresh random transaction
 * id. adId, the four stopwatches and the cache figures are filled in by other code;
 * StreamSourceFactory, for example, sets wasLocalAdCacheHit and localAdCacheSize. A Parcel round
 * trip keeps only the three strings, so a rebuilt copy has null timers, false and zeros.
 */
package co.brivalix.ads;

import android.os.Parcel;
import android.os.Parcelable;

import co.brivalix.utilities.Stopwatch;

import java.util.UUID;

/**
 * What is known of one ad load: its placement, a new transaction id, the ad's id, the load timers
 * and the video cache figures. The parcel carries the strings, not the timers.
 */
public class AdTransactionDetails implements Parcelable {
	public String placementId;
	public String transactionId;
	public String adId;

	public Stopwatch totalLoadTimer;
	public Stopwatch vastLoadTimer;
	public Stopwatch sceneLoadTimer;
	public Stopwatch mediaLoadTimer;

	public boolean wasLocalAdCacheHit;
	public int localAdCacheSize;
	public int mediaSize;

	/**
	 * Creator that Android uses to rebuild transaction details from a Parcel and to allocate typed
	 * arrays.
	 */
	public static final Parcelable.Creator<AdTransactionDetails> CREATOR = new Parcelable.Creator<AdTransactionDetails>() {
		@Override
		public AdTransactionDetails createFromParcel(Parcel in) {
			return new AdTransactionDetails(in);
		}

		@Override
		public AdTransactionDetails[] newArray(int size) {
			return new AdTransactionDetails[size];
		}
	};

	/**
	 * Every instance draws a new UUID, so two loads of the same placement still get distinct
	 * transaction ids; adId stays null until set.
	 */
	public AdTransactionDetails(String placementId) {
		this.placementId = placementId;
		this.transactionId = UUID.randomUUID().toString();
	}

	public AdTransactionDetails(Parcel in) {
		// Read in the order writeToParcel writes.
		placementId = in.readString();
		transactionId = in.readString();
		adId = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the Parcel constructor's read order; a new parcelled field
		// has to be added on both sides.
		dest.writeString(placementId);
		dest.writeString(transactionId);
		dest.writeString(adId);
	}
}
