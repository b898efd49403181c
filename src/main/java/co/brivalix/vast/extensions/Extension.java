/*
 * Gives every extension a name. ParseExtensions acts as the factory: it walks the direct children,
 * keeps the elements named Extension that carry a type attribute, and passes each one to the
 * subclass for that type. The result keeps document order. Supporting a new extension means adding
 * a case for its TYPE_NAME.
 */
package co.brivalix.vast.extensions;

import co.brivalix.vast.XMLUtilities;
import co.brivalix.vast.endcard.ApplicationMetadata;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One entry of an InLine's Extensions element. Its type attribute names the class that reads it.
 */
public abstract class Extension {

	public Extension() {
	}

	public abstract String GetExtensionName();

	/**
	 * Reads every Extension child of extensionsNode. Entries of an unknown type are skipped.
	 */
	public static List<Extension> ParseExtensions(Node extensionsNode) {
		List<Extension> extensions = new ArrayList<Extension>();
		NodeList children = extensionsNode.getChildNodes();

		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Text and whitespace between elements are children too, and they are skipped here.
			if (!child.getNodeName().equals("Extension")) {
				continue;
			}

			String type = XMLUtilities.FindStringAttribute(child, "type");
			if (type == null) {
				continue;
			}
			switch (type) {
			case ApplicationMetadata.TYPE_NAME:
				extensions.add(new ApplicationMetadata(child));
				break;
			case BillableEvent.TYPE_NAME:
				extensions.add(new BillableEvent(child));
				break;
			case BrivalixSceneExtension.TYPE_NAME:
				extensions.add(new BrivalixSceneExtension(child));
				break;
			case BrivalixEndcard.TYPE_NAME:
				extensions.add(new BrivalixEndcard(child));
				break;
			case BrivalixPrecard.TYPE_NAME:
				extensions.add(new BrivalixPrecard(child));
				break;
			// Both button types share VideoButton, which keeps the type as its name, so callers
			// tell them apart through GetExtensionName.
			case VideoButton.SKIP_BUTTON:
			case VideoButton.LIKE_BUTTON:
				extensions.add(new VideoButton(child, type));
				break;
			}
		}
		return extensions;
	}
}
