package co.brivalix.vast;

import co.brivalix.ads.AdPlaybackInfo;
import co.brivalix.vast.creatives.Linear;
import co.brivalix.vast.endcard.ApplicationMetadata;
import co.brivalix.vast.extensions.BillableEvent;
import co.brivalix.vast.extensions.Extension;
import co.brivalix.vast.extensions.BrivalixSceneExtension;

import java.util.Comparator;
import java.util.List;

public class VASTResponse {

	public static final String APPLICATION_ID = "YOUR_APPLICATION_ID";

	public static final String VAST_TAG = "VAST";

	/**
	 * Orders ads by ascending sequence number.
	 */
	class AdComparator implements Comparator<Ad>{
	  @Override
	    public int compare(Ad x, Ad y) {
	    return Integer.compare(x.sequence, y.sequence);
	  }  
	}

	private List<Wrapper> wrappers;

	private ApplicationMetadata applicationMetadata;

	private InLine inLine;

	private Linear creative;


	private BillableEvent billableEvent;



	/**
	 * Extensions are looked up once, here. An extension named "AppMetaData" or "BillableEvent"
	 * must be of the matching class, or the cast throws.
	 */
	public VASTResponse(InLine _finalAd, List<Wrapper> _wrappers) {
		inLine = _finalAd;
		wrappers = _wrappers;
		applicationMetadata = (ApplicationMetadata)FindExtension(ApplicationMetadata.TYPE_NAME);
		billableEvent = (BillableEvent)FindExtension(BillableEvent.TYPE_NAME);
	}
	
	/**
	 * The creative field is only set by GetCreative, so GetCreative must run before any event is
	 * fired or tracking time is updated.
	 */
	private void FireNonTimedEvent(String eventName, AdPlaybackInfo adPlaybackInfo) {
		//fire matching events of the creative
		for(TrackingEvent event : creative.nonTimeBasedEvents){
			if( event.eventName.equals(eventName)){
				event.FireEvent(adPlaybackInfo);
			}
		}
		// Wrapper events fire after the creative's events and in wrapper order. Only
		// non-time-based entries are matched here.
		for (Wrapper wrapper : wrappers){
			for(TrackingEvent event : wrapper.trackingEvents){
				//only events that are not time based
				if (event.GetIsTimeBased() == false && event.eventName.equals(eventName)){
					event.FireEvent(adPlaybackInfo);
				}
			}
		}
	}
	
	/**
	 * Returns the first extension with a matching name, or null when the InLine has none.
	 */
	public Extension FindExtension(String extensionName) {
        for (Extension extension : inLine.extensions) {
            if (extension.GetExtensionName().equals(extensionName)) {
                return extension;
            }
        }
        return null;
	}

	public void FireCompleteEvent(AdPlaybackInfo adPlaybackInfo) {
		FireNonTimedEvent(TrackingEvent.COMPLETE, adPlaybackInfo);
		
	}

	/**
	 * The InLine impression fires first, then each wrapper's impression in the order the wrappers
	 * were followed.
	 */
	public void FireImpressionEvent(AdPlaybackInfo adPlaybackInfo) {

		if (inLine != null && inLine.impression != null){
				inLine.impression.FireEvent(adPlaybackInfo);			
		}
		
		if (wrappers != null){

			for (Wrapper wrapper : wrappers){
				wrapper.impression.FireEvent(adPlaybackInfo);
			}
		}
	}
	
	public void FireSkipEvent(AdPlaybackInfo adPlaybackInfo) {
		FireNonTimedEvent(TrackingEvent.SKIP, adPlaybackInfo);
	}

	/**
	 * A view start fires both "creativeView" and "start" events, in that order.
	 */
	public void FireViewStartEvent(AdPlaybackInfo adPlaybackInfo){
		FireNonTimedEvent(TrackingEvent.CREATIVE_VIEW, adPlaybackInfo);
		FireNonTimedEvent(TrackingEvent.START, adPlaybackInfo);
	}

	public ApplicationMetadata GetApplicationMetadata() {
		return applicationMetadata;
	}

	public BillableEvent GetBillableEvent() {
		return billableEvent;
	}

	public Linear GetCreative() {
		if (creative == null)
		{
			// Fetched once and cached. Later calls return the same creative.
			creative = (Linear)inLine.GetNextCreativeInProgram();
		}
		return creative;
	}

	/** Gets the final VAST ad in the response, which is guaranteed to be an InLine
	 * @return An Inline ad or null
	 */
	public InLine GetNextAdInProgram() {
		return inLine;
	}

	/** Returns a reference to ExtensionBrivalixScene if contained in the ad program, null if not found.
	 * @return The ExtensionBrivalixScene object or null.
	 */
	public BrivalixSceneExtension GetSceneInfo() {
		for (Extension extension : inLine.extensions){
			if (extension.GetExtensionName().equals(BrivalixSceneExtension.TYPE_NAME)){
				return (BrivalixSceneExtension) extension;
			}
		}
		return null;
	}

	/** Gets the number of wrappers in the response, does not include final inline
	 * @return The wrapper count
	 */
	public int GetWrapperCount() {
		return wrappers.size();
	}

	/** Updates the time based tracking events
	 * @param info Playback info from media player
	 */
	public void UpdateTrackingTime(AdPlaybackInfo info){

    // The creative's time-based events are updated first, then the wrappers' events and the
    // billable event.
    for (TrackingEvent event : creative.timeBasedEvents) {
				event.UpdateTrackingTime(info);
    }
    
    for (Wrapper wrapper : wrappers) {
    	for (TrackingEvent event : wrapper.trackingEvents) {
    		if (event.GetIsTimeBased()) {//optimization
    			event.UpdateTrackingTime(info);
    		}
    	}
    }
    
    // Also update the time of the billable event
    if (billableEvent != null)
    {
    	billableEvent.UpdateTrackingTime(info);
    }
	}
	
}
