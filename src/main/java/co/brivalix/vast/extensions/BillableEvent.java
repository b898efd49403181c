/*
 * Parses the offset once: a percentage sets timeFraction, and anything else sets offsetMs, while
 * the other one stays -1. UpdateTrackingTime ORs each tick's check into occurred, so the event
 * never reverts once it has happened.
 */
package co.brivalix.vast.extensions;

import co.brivalix.ads.AdPlaybackInfo;
import co.brivalix.vast.XMLUtilities;

import org.w3c.dom.Node;

/**
 * The point of playback from which the view is payable. The offset attribute is a percentage of
 * the video ("75%") or a time code ("00:00:05.000").
 */
public class BillableEvent extends Extension {
	public static final String TYPE_NAME = "BillableEvent";

	private float timeFraction = -1f;
	private int offsetMs = -1;
	private boolean occurred = false;

	public BillableEvent(Node xml) {
		String offset = XMLUtilities.FindStringAttribute(xml, "offset");
		if (offset.contains("%")) {
			// The percent sign is dropped and the number divided by 100; "75%" gives 0.75.
			timeFraction = Float.parseFloat(offset.replace("%", "")) / 100f;
		} else {
			offsetMs = XMLUtilities.MillisecondsFromHMSmS(offset);
		}
	}

	@Override
	public String GetExtensionName() {
		return TYPE_NAME;
	}

	public boolean GetBillableEventHasOccurred() {
		return occurred;
	}

	/**
	 * Called on every playback tick. Once playback reaches the offset the event stays occurred.
	 */
	public void UpdateTrackingTime(AdPlaybackInfo info) {
		// A non-negative offsetMs means a time code was given; otherwise the fraction path
		// applies, and 0.75 is met once the normalized position reaches 0.75.
		if (offsetMs >= 0) {
			occurred |= info.playheadMillis >= offsetMs;
		} else {
			occurred |= info.GetNormalizedPosition() >= timeFraction;
		}
	}
}
