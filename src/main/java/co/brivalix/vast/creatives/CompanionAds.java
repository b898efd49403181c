/*
 * Creative subclass whose constructor reads nothing from the given node.
 */
package co.brivalix.vast.creatives;

import org.w3c.dom.Node;

/**
 * INTENTIONALLY UNUSED
 */
public class CompanionAds extends Creative
{
	protected CompanionAds(Node xml)
	{
		
	}
}
