/*
 * Adapts VAST tracking and diagnostic events to the analytics system. Each event holds a name,
 * optional extra data and optional transaction details, and GenerateDataBlob flattens them into an
 * AdEventData blob of key-value pairs.
 */
package co.brivalix.ads;

import co.brivalix.analytics.AdvertisingIdClient;
import co.brivalix.analytics.AnalyticsDataObject;
import co.brivalix.analytics.AnalyticsEvent;
import co.brivalix.analytics.DataBlob;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.vast.ImpressionEvent;
import co.brivalix.vast.TrackingEvent;

import java.util.Map;

/**
 * A VAST tracking event adapted to work with the Brivalix analytics system.
 */
public class VASTAnalyticsEvent extends AnalyticsEvent implements AnalyticsDataObject {

	public static final String eventType = "AdEvent";
	public String deviceId;
	
	/** Name of the tracked event. */
	private String eventName;
	private AdTransactionDetails transactionDetails;
	private Map<String, Object> extraData;
	
	/**
	 * The base event is not read; every impression is recorded under the name Impression.
	 */
	public VASTAnalyticsEvent(ImpressionEvent baseEvent){
		type = eventType;
		eventName = "Impression";
	}
	
	public VASTAnalyticsEvent(TrackingEvent baseEvent){
		type = eventType;
		eventName = baseEvent.eventName;
	}
	
	public VASTAnalyticsEvent(String eventName){
		type = eventType;
		this.eventName = eventName;
	}
	
	public VASTAnalyticsEvent(String eventName, Map<String, Object> extraData){
		type = eventType;
		this.eventName = eventName;
		this.extraData = extraData;
	}
	
	public VASTAnalyticsEvent(String eventName, Map<String, Object> extraData, AdTransactionDetails transactionDetails){
		type = eventType;
		this.eventName = eventName;
		this.extraData = extraData;
		this.transactionDetails = transactionDetails;
	}
	
	@Override
	public DataBlob GenerateDataBlob() {
		// Falls back to the SDK's current transaction at generation time, so events without
		// explicit details report whichever ad is current then.
		AdTransactionDetails activeAd = transactionDetails != null ? transactionDetails : BrivalixSDK.Ads.GetCurrentTransactionDetails();
		
		DataBlob result = new DataBlob();
		result.type = "AdEventData";
		result.values.put("Event", eventName);
		
		if(activeAd != null){
			result.values.put("PlacementID", activeAd.placementId);
			result.values.put("TransactionID", activeAd.transactionId);
			if(activeAd.adId != null){
				result.values.put("AdID", activeAd.adId);
			}
			
		}
		
		// An explicit deviceId overrides the advertising id; with neither available, no DeviceID
		// key is written.
		if(deviceId == null){
			AdvertisingIdClient.AdInfo info = BrivalixSDK.Ads.GetTrackingInfo();
			if(info != null){
				result.values.put("DeviceID", info.getId());
			}
		} else {
			result.values.put("DeviceID", deviceId);
		}

		if(extraData != null){
			// Extra data is copied last, so a key such as Event in it replaces the standard value.
			for(String key : extraData.keySet()){
				Object o = extraData.get(key);
				result.values.put(key, o);
			}
		}
		
		return result;
	}

}
