/*
 * Records how and when an endcard closed. The constructor stamps the open time. Send records the
 * close reason and the elapsed time, then fires a VASTAnalyticsEvent carrying the same four fields
 * that GenerateDataBlob puts in its blob.
 */
package co.brivalix.endcard;

import co.brivalix.ads.VASTAnalyticsEvent;
import co.brivalix.analytics.AnalyticsDataObject;
import co.brivalix.analytics.AnalyticsEvent;
import co.brivalix.analytics.AnalyticsFormatterUtilities;
import co.brivalix.analytics.DataBlob;
import co.brivalix.sdk.BrivalixSDK;

import java.util.Date;
import java.util.HashMap;

public class EndcardClosedEvent extends AnalyticsEvent implements AnalyticsDataObject {

	public enum EEndcardCloseReason
	{
		Timeout,
		Exit,
		InstallNow,
		InstallLater,
		ExitBackout
	}
	
	private float timeToClose;
	private EEndcardCloseReason reason;
	private boolean sent = false;
	private String url;
	private Date timeOpened;
	
	public EndcardClosedEvent(String url)
	{
		this.type = "EndcardClosed";
		timeOpened = new Date();
		this.url = url;
	}
	
	@Override
	public DataBlob GenerateDataBlob()
	{
		DataBlob blob = new DataBlob();
		blob.type = "EndcardData";
		
		blob.values.put("URL", this.url);
		// reason is assigned only in Send, so this method needs Send to have run first.
		blob.values.put("Reason", this.reason.toString());
		blob.values.put("TimeOpened", AnalyticsFormatterUtilities.FormatEventDate(timeOpened));
		blob.values.put("TimeToClose", this.timeToClose);
		
		return blob;
	}

	public void Send(EEndcardCloseReason reason)
	{
		// sent makes Send one-shot: later calls change nothing, even with a different reason.
		if(sent == false)
		{
			Date now = new Date();
			// Milliseconds are divided as a float, so an endcard open for 2500 ms gives 2.5
			// seconds.
			this.timeToClose = (now.getTime() - timeOpened.getTime()) / 1000.0f;
			this.reason = reason;
			
			HashMap<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("URL", this.url);
			dataMap.put("Reason", this.reason.toString());
			dataMap.put("TimeOpened", AnalyticsFormatterUtilities.FormatEventDate(this.timeOpened));
			dataMap.put("TimeToClose", this.timeToClose);
			
			VASTAnalyticsEvent vastEvent = new VASTAnalyticsEvent("EndcardClosed", dataMap);
			BrivalixSDK.Analytics.FireEvent(vastEvent);
			
			sent = true;
		}
	}
}
