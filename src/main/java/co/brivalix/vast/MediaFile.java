/*
 * Holds one VAST MediaFile element. The trimmed text content is the asset URL, and each attribute
 * is read into a field through the XMLUtilities helpers, which parse the numeric and boolean
 * attributes.
 */
package co.brivalix.vast;

import org.w3c.dom.Node;

public class MediaFile {

	public String id;
	public String delivery; // progressive/streaming
	public String type; // MIME: video/mp4 etc
	/**
	 * Pixel dimensions of the video, as given in the element's width and height attributes.
	 */
	public int width;
	public int height;
	public String codec;
	/**
	 * Bitrates are in kilobits per second in VAST; the minimum and maximum describe adaptive
	 * streams.
	 */
	public int bitrate;
	public int minBitrate;
	public int maxBitrate;
	public Boolean scalable;
	public Boolean maintainAspectRatio;
	public String apiFramework;
	public String url; // actual media asset

	public MediaFile(Node mediaFile) throws VASTException {
		// Trimming drops the whitespace and line breaks that surround a URL written on its own
		// line.
		this.url = mediaFile.getTextContent().trim();
		id = XMLUtilities.FindStringAttribute(mediaFile, "id");
		delivery = XMLUtilities.FindStringAttribute(mediaFile, "delivery");
		type = XMLUtilities.FindStringAttribute(mediaFile, "type");
		width = XMLUtilities.FindIntAttribute(mediaFile, "width");
		height = XMLUtilities.FindIntAttribute(mediaFile, "height");
		codec = XMLUtilities.FindStringAttribute(mediaFile, "codec");
		bitrate = XMLUtilities.FindIntAttribute(mediaFile, "bitrate");
		minBitrate = XMLUtilities.FindIntAttribute(mediaFile, "minBitrate");
		maxBitrate = XMLUtilities.FindIntAttribute(mediaFile, "maxBitrate");
		scalable = XMLUtilities.FindBooleanAttribute(mediaFile, "scalable",
				true);
		maintainAspectRatio = XMLUtilities.FindBooleanAttribute(mediaFile,
				"maintainAspectRatio", false);
		apiFramework = XMLUtilities
				.FindStringAttribute(mediaFile, "apiFramework");

	}
}
