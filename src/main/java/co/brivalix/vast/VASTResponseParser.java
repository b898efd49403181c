package co.brivalix.vast;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VASTResponseParser {
	/** Tag name of the root VAST element*/
	public static final String VAST_TAG_NAME = "VAST";

	/** Highest allowed version of VAST, so rest of parser can assume certain things*/
	public static final float MAX_VAST_VERSION = 3F;

	/** Builds and Ad by iterating over all VAST tag children until the first Wrapper or InLine tag is found
	 * @param vastNode The VAST node
	 * @return An Ad (an object that extends Ad)
	 * @throws VASTException If an error arises during parse
	 */
	private static Ad CreateFromVastTag(Node vastNode) throws VASTException {
		//parse first ad
		NodeList nodes = vastNode.getChildNodes();
		// Ad elements are tried in document order. One whose children produce no Ad is skipped,
		// and the next Ad element is tried.
		for (int i = 0 ; i < nodes.getLength() ;i++)
		{
			Node vastChild = nodes.item(i);
			if (vastChild.getNodeName().equals("Ad"))
			{
				NodeList innerNodes = vastChild.getChildNodes();
				for (int j = 0 ; j < innerNodes.getLength() ;j++)
				{
					// Returns as soon as any child of the Ad element builds an Ad. Later children
					// and later Ad elements are ignored.
					Ad adObject = Ad.CreateFromNode(innerNodes.item(j), vastChild);
					if (adObject != null){
						return adObject;
					}
				}
			}else if (vastChild.getNodeName().equals("Error")){
			}
		}

		// Reached when no Ad element held a usable Wrapper or InLine. This reports code 303.
		throw new VASTRequest.NoAdException("No Ad", 303);
	}

	/** Parses the xml document and returns the first Ad found
	 * @param vastXMLTree The parsed XML document
	 * @return An Ad object (an InLine or a Wrapper)
	 * @throws VASTException If an error arises during parse
	 */
	public static Ad ParseAdFromVastXML(Document vastXMLTree) throws VASTException  {

		NodeList vastNodes = vastXMLTree.getChildNodes();

		//loop through looking for VAST nodes
		for (int i = 0; i < vastNodes.getLength(); i++)
		{
			// Only the first top-level VAST node is parsed. Any later ones are ignored.
			Node rootNode = vastNodes.item(i);

			//process the first VAST node into an ad
			if (rootNode.getNodeName().equals(VAST_TAG_NAME))
			{
				//extract the version attribute
				float vastVersion = XMLUtilities.FindFloatAttribute(rootNode, "version");
				// A missing version attribute reads as 0 and is accepted. For example, "3.0"
				// passes and "4.0" fails with code 102. A non-numeric value throws from
				// FindFloatAttribute.
				if (vastVersion > MAX_VAST_VERSION)
				{
					throw new VASTException("Unsupported VAST versionq", null, 102);
				}
				return CreateFromVastTag(rootNode);				
			}
		}

		//if we got here, no VAST node was found
		throw new VASTRequest.NoAdException("VAST tag not found in response", 101);
	}
}
