/*
 * Creative subclass; its constructor ignores the node and sets no fields.
 */
package co.brivalix.vast.creatives;

import org.w3c.dom.Node;

/**
 * INTENTIONALLY UNUSED
 */
public class NonLinearAds extends Creative
{
	protected NonLinearAds(Node xml)
	{
		
	}
}
