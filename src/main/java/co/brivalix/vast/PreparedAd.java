/*
 * Bundles what one playback needs: the wrapper chain, the InLine ad, the chosen creative and media
 * file, and the tracking and impression events.
 */
package co.brivalix.vast;

import co.brivalix.vast.creatives.Creative;

import java.util.List;

public class PreparedAd {
	public List<TrackingEvent> trackingEvents;
	public List<ImpressionEvent> impressions;
	public List<Wrapper> wrappers;
	public InLine inLine;
	public Creative creative;
	public MediaFile mediaFile;

	public void FireImpression() {

	}

	public void FireEvent() {
	}

	public void UpdateTimeBasedEvents() {
	}
}
