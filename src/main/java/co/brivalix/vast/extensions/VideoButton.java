/*
 * The offset attribute is read as float seconds, and a missing offset gives 0, which shows the
 * button from the start. The type passed in becomes the extension name.
 */
package co.brivalix.vast.extensions;

import co.brivalix.vast.XMLUtilities;

import org.w3c.dom.Node;

/**
 * A button over the video, shown offset seconds into playback. Its name is its type.
 */
public class VideoButton extends Extension {
	public static final String SKIP_BUTTON = "SkipButton";
	public static final String LIKE_BUTTON = "LikeButton";

	private final String type;
	public float offsetSeconds;

	public VideoButton(Node xml, String type) {
		this.type = type;
		offsetSeconds = XMLUtilities.FindFloatAttribute(xml, "offset", 0f);
	}

	@Override
	public String GetExtensionName() {
		return type;
	}
}
