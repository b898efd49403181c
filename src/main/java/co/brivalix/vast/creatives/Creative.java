/*
 * Builds a concrete creative from a VAST creative node and holds the attributes every creative
 * shares. FromNode reads the shared attributes first. It then scans the direct children and lets
 * the child element decide which subclass to build. Only after that does it copy the shared
 * attributes onto the result.
 */
package co.brivalix.vast.creatives;

import co.brivalix.vast.InLine;
import co.brivalix.vast.VASTException;
import co.brivalix.vast.XMLUtilities;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Creative specific metadata.
 */
public abstract class Creative
{
	/**
	 * The ID to be used to identify this instance of the creative.
	 * Unique identifier for the creative
	 */
	public String creativeId;
	
	/**
	 * Identifies the order in which the creatives must be displayed
	 */
	public int sequence;
	
	/**
	 * A string to be associated with the creative,
	 * allowing the ad server to communicate additional metadata about the creative.
	 */
	public String adId;
	
	/**
	 * Identifies the API required to display the ad.
	 */
	public String apiFramework;
	
	/**
	 * Create a concrete creative from a VAST creative node.
	 */
	public static Creative FromNode( Node xml, InLine inline ) throws VASTException
	{
		
		// Parse out base metadata common to all creatives.
		String creativeId = XMLUtilities.FindStringAttribute( xml, "id" );
		int sequence = XMLUtilities.FindIntAttribute( xml, "sequence" );
		String adId = XMLUtilities.FindStringAttribute( xml, "AdID" );
		String apiFramework = XMLUtilities.FindStringAttribute( xml, "apiFramework" );
		
		// Only direct children are scanned; if several Linear children appear, each later one
		// replaces the earlier result.
		NodeList childNodes = xml.getChildNodes( );
		Creative newCreative = null;
		
		// Run through the child nodes of this VAST xml.
		for (int i =0; i < childNodes.getLength( ); i ++)
		{
			Node child = childNodes.item( i );
			String name = child.getNodeName( );
			
			// Find Linear, CompanionAds, or NonLinearAds.
			switch (name)
			{
				case "Linear":
					newCreative = new Linear( child, inline );
					break;
				// These children create nothing, so a creative holding only them yields null.
				case "CompanionAds":
					break;
				case "NonLinearAds":
					break;
			}
			
		}
		
		// Add base metadata if creative was successfully created.
		if (newCreative != null)
		{
			newCreative.creativeId = creativeId;
			newCreative.sequence = sequence;
			newCreative.adId = adId;
			newCreative.apiFramework = apiFramework;
		}
		
		// Null here means no Linear child was found, so callers must check the result.
		return newCreative;
	}
}
