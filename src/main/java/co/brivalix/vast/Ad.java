/*
 * Base for parsed VAST ads. CreateFromNode picks InLine or Wrapper by the element name of adType,
 * then reads the id and sequence attributes of the ad node. Reading the id also records it in the
 * SDK's current transaction details.
 */
package co.brivalix.vast;

import co.brivalix.sdk.BrivalixSDK;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public abstract class Ad {

	public static final String TYPE_NAME = "Ad";
	public String id;
	public int sequence;
	public String adSystem;
	public String adSystemVersion;
	public String error;
	public ImpressionEvent impression;

	public static Ad CreateFromNode(Node adType, Node ad) throws VASTException
	{
		Ad result;
		switch(adType.getNodeName())
		{
		case InLine.TYPE_NAME:
			result = new InLine(adType, ad);
			break;
		case "Wrapper":
			result = new Wrapper(adType, ad);
			break;
		default:
			// An unknown ad type yields null rather than an exception.
			return null;
		}
		result.ReadAdAttributesFromNode(ad);
		return result;
	}
	
	private void ReadAdAttributesFromNode(Node ad) {
		NamedNodeMap attributes = ad.getAttributes();	
		this.id = "";
		// Defaults used when the attributes are absent.
		this.sequence = 0;
		for (int s = 0; s < attributes.getLength(); s += 1) {
			Node adAttribute = attributes.item(s);

			switch (adAttribute.getNodeName()) {
			case "id":
				id = adAttribute.getNodeValue();
				BrivalixSDK.Ads.GetCurrentTransactionDetails().adId = id;
				break;
			case "sequence":
				// A non-numeric sequence makes parseInt throw NumberFormatException.
				sequence = Integer.parseInt(adAttribute.getNodeValue());
				break;
			}
		}
		
	}
	
	public Ad(Node ad) {
		ReadAdAttributesFromNode(ad);
	}
}
