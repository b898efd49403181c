/*
 * Parses a linear VAST creative into its duration, skip offset, media files and tracking events,
 * and picks the video to play from the media files. The constructor walks the node's direct
 * children and hands each MediaFiles and TrackingEvents block to a helper that appends into lists
 * allocated up front. It resolves the skip offset only once the duration is known. GetVideoType
 * and GetVideoURL run the same preference search, so for an unchanged list the type and URL they
 * return come from the same media file.
 */
package co.brivalix.vast.creatives;

import co.brivalix.vast.InLine;
import co.brivalix.vast.MediaFile;
import co.brivalix.vast.TrackingEvent;
import co.brivalix.vast.VASTException;
import co.brivalix.vast.XMLUtilities;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Describes creative data for a VAST impression.
 */
public class Linear extends Creative
{
	/** List of MIME types this player supports in descending order of preference. */
	private final static String[] SUPPORTED_MIME_TYPES = new String[] { "video/mp4", "video/3gp", "video/webm" };
	
	// Time related info
	public boolean hasSkipOffset;
	/**
	 * Both hold milliseconds; skipOffsetMs has meaning only when hasSkipOffset is true and stays 0
	 * otherwise.
	 */
	public int skipOffsetMs;
	public int durationMs;

	/** Raw media files element. */
	public ArrayList<MediaFile> mediaFiles;
	
	/** Raw tracking event data. */
	public ArrayList<TrackingEvent> trackingEvents;
	
	/** Convinience lists for quick reference of tracking events. */
	public ArrayList<TrackingEvent> timeBasedEvents;
	/**
	 * Every parsed tracking event goes into trackingEvents and into exactly one of these two
	 * lists, split by GetIsTimeBased.
	 */
	public ArrayList<TrackingEvent> nonTimeBasedEvents;
	
	/** In-Line ad we are attached to. */
	public InLine inLine;
	
	protected Linear(Node xml, InLine inline) throws VASTException
	{
		// Must be set before the loop, since ParseTrackingEvents reads inLine.id.
		inLine = inline;
		
		// Lists are created before parsing because the helpers append into them; with no matching
		// children they stay empty.
		trackingEvents = new ArrayList<TrackingEvent>( );
		nonTimeBasedEvents = new ArrayList<TrackingEvent>( );
		timeBasedEvents = new ArrayList<TrackingEvent>( );
		mediaFiles = new ArrayList<MediaFile>( );
		
		NodeList childNodes = xml.getChildNodes( );
		for (int i =0; i < childNodes.getLength( ); i ++)
		{
			Node child = childNodes.item( i );
			String name = child.getNodeName( );
			
			switch (name)
			{
				// <MediaFiles>...</MediaFiles>
				case "MediaFiles":
					ParseMediaFiles( child );
					break;
				// <TrackingEvents>...<TrackingEvents>
				case "TrackingEvents":
					ParseTrackingEvents( child );
					break;
				case "Duration":
					// If no Duration child exists, durationMs stays 0.
					durationMs = XMLUtilities.MillisecondsFromHMSmS( child.getTextContent( ) );
					break;
			}
			
		}
		
		// Skip offset may be relative to the duration parsed above.
		ParseSkipOffset( xml );
		
	}
	
	/**
	 * Parse in a list of media files from the <MediaFiles>...</MediaFiles> tag.
	 * @param xml
	 * @throws VASTException
	 */
	private void ParseMediaFiles( Node xml ) throws VASTException
	{
		NodeList childNodes = xml.getChildNodes( );

		for (int i =0; i < childNodes.getLength( ); i ++)
		{
			Node child = childNodes.item( i );
			String name = child.getNodeName( );
			
			// We're only interested in nodes with the name "MediaFile".
			if (name.equals( "MediaFile" ))
			{
				MediaFile newMediaFile = new MediaFile( child );
				mediaFiles.add( newMediaFile );
			}			
		}
	}
	
	/**
	 * Parse skip offsets into useable format.
	 * Supports normal timecodes: 00:00:10.000
	 * And percentage based: 10%
	 * @param xml
	 */
	private void ParseSkipOffset( Node xml )
	{
		// The skipoffset attribute is read from the Linear node itself, not from a child.
		String skip = XMLUtilities.FindStringAttribute( xml, "skipoffset" );
		
		if (skip != null)
		{
			hasSkipOffset = true;
			
			if (skip.contains( "%" ))
			{
				// Percentage based skip offset 
				// relative to total duration
				skip = skip.replace( "%", "" );
				// Example: a duration of 30000 ms and "25%" give 30000 * 25 / 100 = 7500 ms; with
				// no Duration the result is 0, and text that is not a number makes parseFloat
				// throw NumberFormatException.
				float skipFloat = Float.parseFloat( skip );
				skipOffsetMs = (int) (durationMs * skipFloat / 100f);
			}
			else
			{
				// Actual timecode
				skipOffsetMs = XMLUtilities.MillisecondsFromHMSmS( skip );
			}
		}
		else
		{
			hasSkipOffset = false;
		}
	}
	
	/**
	 * Create a list of TrackingEvent objects from a node
	 * @param node
	 */
	private void ParseTrackingEvents( Node node )
	{
		NodeList trackingEventsList = node.getChildNodes( );
		for (int j=0; j < trackingEventsList.getLength( ); j ++)
		{
			Node eventXML = trackingEventsList.item( j );
			String eventName = eventXML.getNodeName( );
			
			// Make sure we only parse out Tracking elements
			if (eventName.equals( "Tracking" ))
			{
				// The creative passed here has no skip offset yet, and has its media files only if
				// MediaFiles came earlier among the children.
				TrackingEvent event = new TrackingEvent( eventXML, inLine.id, this );
				trackingEvents.add( event );
				
				// Build lists for quick access and easy firing based on play event type
				if (event.GetIsTimeBased( ))
					timeBasedEvents.add( event );
				else
					nonTimeBasedEvents.add( event );
			}				
		}
	}
	
	/**
	 * Get the string for what type of video this creative is
	 */
	public String GetVideoType( ) throws VASTException
	{
		// Descending order of preference
		for (int i =0; i < SUPPORTED_MIME_TYPES.length; i ++)
		{
			// Example: files listed as webm then mp4 yield mp4, because the outer loop tries types
			// in preference order.
			String requestedType = SUPPORTED_MIME_TYPES[i];
			
			for (int j=0; j < mediaFiles.size( ); j ++)
			{
				MediaFile file = mediaFiles.get( j );
				
				if (file.type.equals( requestedType ))
				{
					return file.type;
				}
			}
		}
		
		// Thrown when no media file carries a supported type, including when the list is empty.
		throw new VASTException( "No creative found in linear element", null );
	}
	
	/**
	 * Get the video resource URL for this creative.
	 */
	public String GetVideoURL( ) throws VASTException
	{
		// Descending order of preference
		for (int i =0; i < SUPPORTED_MIME_TYPES.length; i ++)
		{
			String requestedType = SUPPORTED_MIME_TYPES[i];
			
			for (int j=0; j < mediaFiles.size( ); j ++)
			{
				MediaFile file = mediaFiles.get( j );
				
				if (file.type.equals( requestedType ))
				{
					return file.url;
				}
			}
		}
		
		throw new VASTException("No creative found in linear element", null );
	}
}
