/*
 * Keeps a rolling window of completed frame-time intervals and publishes a PerformanceData blob
 * with the window's slow-frame total and its minimum and maximum frame time. Frame times go into
 * currentInterval. When an insert reports the interval complete, the interval is pushed to the
 * front of intervals and totalLength grows by its length.
 */
package co.brivalix.analytics;

import co.brivalix.sdk.BrivalixSDK;

import java.util.LinkedList;

public class PerformanceTracker
{
	public static final float DEFAULT_INTERVAL_LENGTH = 1.0f;
	private static final float WINDOW_LENGTH = 60.0f; //Only record the last 60 seconds (so only records "now" performance)
	private float totalLength = 0.0f;
	
	LinkedList<PerformanceInterval> intervals = new LinkedList<PerformanceInterval>();
	PerformanceInterval currentInterval = new PerformanceInterval(DEFAULT_INTERVAL_LENGTH);
	
	private void PushCurrentInterval()
	{
		totalLength += currentInterval.GetIntervalLength();
		intervals.addFirst(currentInterval);
		
		// Only the single oldest interval is dropped per push. If every interval reports length
		// 1.0, the 61st push makes totalLength 61, which exceeds 60, so one interval is dropped
		// and the total returns to 60.
		if(totalLength > WINDOW_LENGTH)
		{
			PerformanceInterval interval = intervals.removeLast();
			totalLength -= interval.GetIntervalLength();
		}
		
		currentInterval = new PerformanceInterval(DEFAULT_INTERVAL_LENGTH);
	}
	
	private void UpdateDataBlob()
	{
		int badFrames = 0;
		// Any real interval minimum replaces this sentinel, and intervals is never empty here
		// because this runs only after a push.
		float minFrameTime = 100000.0f;
		float maxFrameTime = 0.0f;
		
		for(PerformanceInterval interval : intervals)
		{
			badFrames += interval.slowFrameCount;
			
			if(interval.minFrameTime < minFrameTime)
				minFrameTime = interval.minFrameTime;
			maxFrameTime = interval.maxFrameTime > maxFrameTime ? interval.maxFrameTime : maxFrameTime;
		}
		
		DataBlob performanceBlob = new DataBlob();
		performanceBlob.type = "PerformanceData";
		performanceBlob.values.put("BadFrames", badFrames);
		performanceBlob.values.put("MinFrameTime", minFrameTime);
		performanceBlob.values.put("MaxFrameTime", maxFrameTime);
		
		BrivalixSDK.Analytics.InsertData(performanceBlob);
	}
	
	public void SubmitPerformanceData(float[] frameTimes, int startingFrame)
	{
		boolean dataOverwritten = false;
		
		for(float frameTime : frameTimes)
		{
			if(currentInterval.InsertFrametime(frameTime))
			{
				PushCurrentInterval();
				dataOverwritten = true;
			}
		}
		
		// The blob is rebuilt once per call, after every frame is inserted, not once for each
		// completed interval.
		if(dataOverwritten)
		{
			UpdateDataBlob();
		}
	}
}
