/*
 * Takes the element's trimmed text, which getTextContent gathers from all descendants, as the URL,
 * and takes its name attribute.
 */
package co.brivalix.vast.extensions;

import co.brivalix.vast.XMLUtilities;

import org.w3c.dom.Node;

/**
 * The scene file the ad is shown in: its URL as the text, and its name, under which it is cached.
 */
public class BrivalixSceneExtension extends Extension {
	public static final String TYPE_NAME = "BrivalixScene";

	public String text;
	public String name;

	public BrivalixSceneExtension(Node xml) {
		text = xml.getTextContent().trim();
		name = XMLUtilities.FindStringAttribute(xml, "name");
	}

	@Override
	public String GetExtensionName() {
		return TYPE_NAME;
	}
}
