/*
 * Reads the URL, Duration, Data and ExtraJS children by element name, each trimmed, and ignores
 * any other children. A missing child leaves its field null, or 0 for duration. When a name
 * repeats, the last one wins. A Duration that is not a number throws NumberFormatException.
 */
package co.brivalix.vast.extensions;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The HTML endcard shown after the video: its page, how many seconds it stays, the JSON data the
 * page is given as window.EndcardData, and extra script run in the page.
 */
public class BrivalixEndcard extends Extension {
	public static final String TYPE_NAME = "BrivalixEndcard";

	public String url;
	public float duration;
	public String jsonData;
	public String extraJs;

	public BrivalixEndcard(Node xml) {
		NodeList childNodes = xml.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node child = childNodes.item(i);
			switch (child.getNodeName()) {
			case "URL":
				url = child.getTextContent().trim();
				break;
			case "Duration":
				duration = Float.parseFloat(child.getTextContent().trim());
				break;
			case "Data":
				jsonData = child.getTextContent().trim();
				break;
			case "ExtraJS":
				extraJs = child.getTextContent().trim();
				break;
			}
		}
	}

	@Override
	public String GetExtensionName() {
		return TYPE_NAME;
	}
}
