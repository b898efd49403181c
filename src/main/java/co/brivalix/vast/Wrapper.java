/*
 * Builds a VAST Wrapper ad from its XML node by reading the tag URI, error URL, impression, ad
 * system and the tracking events of the first Linear creative. RequestFromInternet fetches
 * adTagUri as its next request and uses followAdditionalWrappers to decide whether a further
 * wrapper may be followed.
 */
package co.brivalix.vast;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Wrapper extends Ad {
	public String adTagUri = null;

	/**
	 * Stays true unless the attribute reads "false" in any letter case.
	 */
	public boolean followAdditionalWrappers = true;

	/**
	 * Stays null when the node has no Creatives child or its first Creative holds no Linear with
	 * TrackingEvents.
	 */
	public List<TrackingEvent> trackingEvents;
	
	/**
	 * Children are read in document order, so a repeated tag such as a second Impression
	 * overwrites the first. adTagUri is the raw text content, including any surrounding
	 * whitespace. A wrapper without VASTAdTagURI throws code 101 only after all children and the
	 * attribute have been read.
	 */
	public Wrapper(Node wrapperNode, Node parentNode) throws VASTRequest.NoAdException {
		super(parentNode);

		NodeList wrapperChildren = wrapperNode.getChildNodes(); //children of the Wrapper node

		for (int j = 0; j < wrapperChildren.getLength(); j++){
			Node wrapperChild = wrapperChildren.item(j);

			switch(wrapperChild.getNodeName()){

				case "VASTAdTagURI":
					adTagUri = wrapperChild.getTextContent();
					break;

				case "Error":
					error = wrapperChild.getTextContent();
					break;
					
				case "Impression":
					impression = new ImpressionEvent(wrapperChild, this);
					break;

				case "AdSystem":
					adSystem = wrapperChild.getTextContent();
					adSystemVersion = XMLUtilities.FindStringAttribute(wrapperChild, "version");
					break;
					
				case "Creatives":
					trackingEvents = ParseCreativesForTracking(wrapperChild);
					break;
			}
		}

		String followAdditionalWrappersXML = XMLUtilities.FindStringAttribute(wrapperNode, "followAdditionalWrappers");
		if (followAdditionalWrappersXML != null && followAdditionalWrappersXML.toLowerCase().equals("false")){
			followAdditionalWrappers = false;
		}

		if (adTagUri == null){
			//if we got through all children without finding a VAST URL tag
			throw new VASTRequest.NoAdException("No VASTAdTagURI in wrapper response", 101);
		}
		
	}

	/**
	 * Returns the tracking list of the first Linear child; NonLinearAds and CompanionAds are
	 * passed over.
	 */
	private List<TrackingEvent> ParseCreative(Node creativeNode) {
		NodeList children = creativeNode.getChildNodes();
		for (int i = 0; i < children.getLength(); i++){
			Node currentNode = children.item(i);
			switch (currentNode.getNodeName()){

				case "Linear":
					return ParseLinearNode(currentNode);
				
				case "NonLinearAds":
				case "CompanionAds":
					break;
				}
		}
		return null;
	}
	
	/**
	 * Only the first Creative child is examined, even when it has no Linear creative.
	 */
	private List<TrackingEvent> ParseCreativesForTracking(Node creativesNode) {
		NodeList children = creativesNode.getChildNodes();
		for (int i = 0; i < children.getLength(); i++){
			Node currentNode = children.item(i);
			if(currentNode.getNodeName().equals("Creative")) {
				return ParseCreative(currentNode);
			}
		}
		return null;
	}

	

	private List<TrackingEvent> ParseLinearNode(Node linearNode) {
		NodeList children = linearNode.getChildNodes();
		
		for (int i = 0; i < children.getLength(); i++){
			Node currentNode = children.item(i);
			
			switch (currentNode.getNodeName()){

			case "TrackingEvents":
				return ParseTrackingEvents(currentNode);
				
			case "VideoClicks":
				break;
			
			case "AdParameters":
				break;
			}
		}

		return null;
		
	}

	/**
	 * Each Tracking child becomes a TrackingEvent tagged with this ad's inherited id. The list is
	 * empty, not null, when there are no Tracking children.
	 */
	private List<TrackingEvent> ParseTrackingEvents(Node trackingEventsNode) {

    List<TrackingEvent> trackingList = new ArrayList<TrackingEvent>();
    
    NodeList children = trackingEventsNode.getChildNodes();
		for (int i = 0; i < children.getLength(); i++){
			Node currentNode = children.item(i);

			if(currentNode.getNodeName().equals("Tracking")) {
				trackingList.add(new TrackingEvent(currentNode, id, null));
			}
		
		}
		
		return trackingList;
	}
}
