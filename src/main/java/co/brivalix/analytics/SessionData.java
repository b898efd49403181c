/*
 * Holds one session's start time and ad-view count. On WriteToStore it stamps the end time,
 * computes the duration and inserts a SessionData blob into analytics.
 */
package co.brivalix.analytics;

import co.brivalix.sdk.BrivalixSDK;

import java.util.Date;

public class SessionData
{
	public String sessionId;
	public Date startTime;
	public Date endTime;
	public int duration;
	public int adViewCount = 0;
	
	public SessionData(String sessionId, Date date)
	{
		this.sessionId = sessionId;
		this.startTime = date;
	}
	
	public DataBlob GetSessionDatablob()
	{
		DataBlob blob = new DataBlob();
		blob.type = "SessionData";
		blob.values.put("SessionStart", AnalyticsFormatterUtilities.FormatEventDate(this.startTime));
		blob.values.put("SessionEnd", AnalyticsFormatterUtilities.FormatEventDate(this.endTime));
		blob.values.put("SessionDuration", this.duration);
		blob.values.put("TotalAdViews", this.adViewCount);
		
		return blob;
	}
	
	public int GetSessionTime()
	{
		Date now = new Date();
		// Gives elapsed whole seconds since the start, truncated by integer division, so 1999 ms
		// gives 1.
		return (int) ((now.getTime() - this.startTime.getTime())/1000);
	}
	
	public void OnAdViewListener()
	{
		this.adViewCount += 1;
	}
	
	public void WriteToStore()
	{
		// endTime and duration are set before GetSessionDatablob, which reads both; until then
		// endTime is null.
		this.endTime = new Date();
		this.duration = (int) ((this.endTime.getTime() - this.startTime.getTime()) / 1000);
		
		DataBlob blob = GetSessionDatablob();
		BrivalixSDK.Analytics.InsertData(blob);
	}
}
