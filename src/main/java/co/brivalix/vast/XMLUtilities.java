package co.brivalix.vast;

import org.w3c.dom.Node;

public class XMLUtilities {

	/** Returns the float text contained within a node or a default value if the text is not a float
	 * @param ReturnNode The node to get the text from
	 * @param defaultValue The default value in case of parse error
	 * @return The value parsed or defaultValue in case of errors
	 */
	public static float ExtractFloat(Node node, float defaultValue) {
		float actualValue = defaultValue;//set to default value in case of error
		try{
			actualValue = Float.parseFloat(node.getTextContent());
		}catch(NumberFormatException e){
			//ignore, just use default value
		}
		return actualValue;
	}

	/** Returns the value of an xml attribute, or the default value if not found
	 * @param node The node to find the attribute within
	 * @param attribute The name of the attribute to look for
	 * @param nullCase The value to return if the attribute is not found
	 * @return The boolean corresponding to the value "true" or "false"
	 */
	public static Boolean FindBooleanAttribute(Node node, String attribute, Boolean nullCase)
	{
		// Any value other than "true", in any case, gives false. A missing attribute returns
		// nullCase, which may itself be null.
		Node attrNode = node.getAttributes().getNamedItem(attribute);
		if (attrNode != null)
		{
			//return true only if value is exactly "true"
			return attrNode.getNodeValue().toLowerCase().equals("true");
		}
		return nullCase;
	}

	/**
	 * A missing attribute gives 0. A present but non-numeric value throws. The overload below
	 * returns nullCase instead.
	 */
	public static float FindFloatAttribute(Node node, String attribute) throws VASTException
	{
		float value = 0f;
		Node valueAttr = node.getAttributes().getNamedItem(attribute);
		if (valueAttr != null)
		{
			try {
				value = Float.parseFloat(valueAttr.getNodeValue());
			}catch (NumberFormatException e ){
				throw new VASTException("Could not parse float from "+attribute+" in "+node.getNodeName(), e);
			}
		}
		return value;
	}

	/**
	 * Never throws on bad text. Both a missing and an unparsable attribute give nullCase.
	 */
	public static float FindFloatAttribute(Node node, String attribute, float nullCase)
	{
		float value = nullCase;
		Node valueAttr = node.getAttributes().getNamedItem(attribute);
		if (valueAttr != null)
		{
			try {
				value = Float.parseFloat(valueAttr.getNodeValue());
			}catch (NumberFormatException e ){
				//silently return null case if cant parse
			}
		}
		return value;
	}

	/** Returns the value of an xml attribute, or 0 if not found
	 * @param node The node to find the attribute within
	 * @param attribute The name of the attribute to look for
	 * @return The value as an int
	 */
	public static int FindIntAttribute(Node node, String attribute) throws VASTException
	{
		int value = 0;
		Node attrNode = node.getAttributes().getNamedItem(attribute);
		if (attrNode != null)
		{
			try{
				value = Integer.parseInt(attrNode.getNodeValue());
			}catch(NumberFormatException e){
				throw new VASTException("Could not parse int from "+attribute+" in "+node.getNodeName(), e);
			}
		}
		return value;
	}

	/** Returns the value contained within a node's attribute or null if the attribute could not be found
	 * @param parent The node to find the attribute in
	 * @param attributeName The key of the node's attribute whose value should be returned if it exists
	 * @return The string value of the atribute's value, or null if it could not be found
	 */
	public static String FindStringAttribute(Node parent, String attributeName) {
		Node attrNode = parent.getAttributes().getNamedItem(attributeName);
		if (attrNode != null)
		{
			return attrNode.getNodeValue();
		}
		return null;
	}

	/** Converts an HH:MM:SS.mS to an integer representing milleseconds
	 * @param timeCode The string date
	 * @return The number of mS total duration
	 */
	public static int MillisecondsFromHMSmS(String timeCode) {
		//grab times
		String[] valsSplit = timeCode.split(":|\\.");
		int hours = Integer.parseInt(valsSplit[0]);
		int minutes = Integer.parseInt(valsSplit[1]);
		int seconds = Integer.parseInt(valsSplit[2]);

		int mS = 0;
		if (valsSplit.length >= 4){
			// The fraction is read as a decimal fraction of a second, so ".5" and ".500" both add
			// 500 ms.
			mS = Integer.parseInt((valsSplit[3] + "00").substring(0, 3));
		}

		return ((((hours * 60) + minutes) * 60) + seconds)*1000 + mS;
	}

	/** Converts a duration in milliseconds to an HH:MM:SS.mS string
	 * @param duration The duration in milliseconds
	 * @return The formatted duration
	 */
	public static String MillisecondsToHMSmS(int duration) {

		//whole seconds and remaining milliseconds
		int durationInSeconds = duration/1000;
		int mS = duration % 1000;

		//calculate time components
		int hours = (durationInSeconds/60)/60;
		// Hours are removed first, so minutes and seconds stay within 0 to 59.
		int minutes = durationInSeconds/60 - (hours * 60);
		int seconds = durationInSeconds - (minutes * 60) - (hours * 60 * 60);

		return  String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, mS);
	}
}
