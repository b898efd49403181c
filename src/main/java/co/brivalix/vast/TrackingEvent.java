/*
 * One VAST Tracking element. The trimmed text is the URL template, and the event attribute names
 * the trigger. Quartile and progress events are mapped to a fraction of the creative's duration,
 * which makes them time-based, and UpdateTrackingTime fires them once playback passes that
 * fraction. Firing pings once and may also report a VASTAnalyticsEvent.
 */
package co.brivalix.vast;

import co.brivalix.ads.AdPlaybackInfo;
import co.brivalix.ads.VASTAnalyticsEvent;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.vast.creatives.Linear;

import org.w3c.dom.Node;

public class TrackingEvent extends AdEvent {

	public static final String SKIP = "skip";
	public static final String COMPLETE = "complete";
	public static final String START = "start";
	public static final String CREATIVE_VIEW = "creativeView";

	public String adId;
	private boolean fired;
	public String eventName; // first quartile etc
	public String urlTemplate;
	/**
	 * -1 marks events that are not tied to a time; GetIsTimeBased accepts 0 or more.
	 */
	private float timeFraction = -1f;

	public TrackingEvent(Node trackingEvent, String adId, Linear ad) {
		super();
		this.adId = adId;
		fired = false;
		urlTemplate = trackingEvent.getTextContent().trim();

		eventName = XMLUtilities.FindStringAttribute(trackingEvent, "event");
		
		// Other names, such as start or complete, keep -1 and are fired by explicit calls.
		switch(eventName){
		case "firstQuartile": timeFraction = 0.25f;break;
		case "midpoint": timeFraction = 0.5f; break;
		case "thirdQuartile": 
			timeFraction = 0.75f;break;
		case "progress":
			{
			String offset = XMLUtilities.FindStringAttribute(trackingEvent,
					"offset");
			if (offset.contains("%")) {
				// A percentage becomes a fraction, as Linear does: "25%" gives 0.25.
				offset = offset.replace("%", "");
				timeFraction = Float.parseFloat(offset) / 100f;
			} else {
				int millis = XMLUtilities.MillisecondsFromHMSmS(offset);
				// Time offsets are divided by the Linear duration, so an offset of 5000 ms on a
				// 20,000 ms creative gives 0.25.
				timeFraction = (float) millis / ad.durationMs;
			}
			break;
			}
		}
	}

	@Override
	protected String BuildURL(AdPlaybackInfo context) {
		return ReplaceMacros(urlTemplate, context);

	}

	public boolean GetIsTimeBased() {
		return timeFraction >= 0f;
	}

	@Override
	public void FireEvent(AdPlaybackInfo context) {

		// fired also blocks the analytics event, so repeated calls send at most one ping and one
		// analytics event.
		if (!fired) {
			super.FireEvent(context);

			if (BrivalixSDK.GetCurrentConfiguration().GetSendAdAnalyticsEvents()) {
				BrivalixSDK.Analytics.FireEvent(new VASTAnalyticsEvent(this));
			}

			fired = true;
		}
	}

	public void UpdateTrackingTime(AdPlaybackInfo context) {
		// The comparison is strict, so a position exactly equal to the fraction does not fire yet.
		if (!fired && context.GetNormalizedPosition() > timeFraction) {
			FireEvent(context);
			fired = true;
		}
	}
}
