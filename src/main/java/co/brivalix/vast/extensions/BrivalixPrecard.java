/*
 * The html attribute is read once at parse time; when it is missing the card counts as not HTML.
 */
package co.brivalix.vast.extensions;

import co.brivalix.vast.XMLUtilities;

import org.w3c.dom.Node;

/**
 * The card shown before the video; html="true" marks an HTML card.
 */
public class BrivalixPrecard extends Extension {
	public static final String TYPE_NAME = "BrivalixPrecard";

	private final boolean isHTML;

	public BrivalixPrecard(Node xml) {
		isHTML = XMLUtilities.FindBooleanAttribute(xml, "html", false);
	}

	@Override
	public String GetExtensionName() {
		return TYPE_NAME;
	}

	public boolean GetIsHTML() {
		return isHTML;
	}
}
