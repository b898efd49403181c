/*
 * Parses a VAST InLine element into ad metadata, an impression, creatives and extensions, then
 * fixes the creative program that playback walks through. The constructor reads the children of
 * inLineType, while the base constructor reads the attributes of the outer ad node.
 * GetNextCreativeInProgram hands out program entries in order and returns null once they run out.
 * GetCreative reads by index without moving that cursor.
 */
package co.brivalix.vast;

import co.brivalix.vast.creatives.Creative;
import co.brivalix.vast.extensions.Extension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InLine extends Ad {

	public static final String TYPE_NAME = "InLine";

	/**
	 * Stays null when the element has no Extensions child.
	 */
	public List<Extension> extensions = null;
	public String adTitle;
	public String description;

	public String advertiser;

	/**
	 * Parsed Creative children in document order; those for which Creative.FromNode returns null
	 * are left out.
	 */
	public ArrayList<Creative> creatives = new ArrayList<Creative>();

	/**
	 * Either the whole sequenced list or at most one randomly chosen unsequenced creative; empty
	 * when nothing qualifies.
	 */
	private ArrayList<Creative> creativeProgram;
	/**
	 * Cursor for GetNextCreativeInProgram; it is reset to 0 only when the program is built.
	 */
	private int nextCreativeIndex;

	public InLine(Node inLineType, Node inLineNode) throws VASTException {
		super(inLineNode);
		NodeList subNodes = inLineType.getChildNodes();

		for (int n = 0; n < subNodes.getLength(); n += 1) {
			Node subNode = subNodes.item(n);
			// Element names are matched exactly, and unknown children are ignored.
			switch (subNode.getNodeName()) {
			case "AdSystem":
				adSystem = subNode.getTextContent();
				adSystemVersion = XMLUtilities.FindStringAttribute(subNode,
						"version");
				break;
			case "AdTitle":
				adTitle = subNode.getTextContent();
				break;
			case "Description":
				description = subNode.getTextContent();
				break;
			case "Advertiser":
				advertiser = subNode.getTextContent();
				break;
			case "Error":
				error = subNode.getTextContent();
				break;
			case "Impression":
				impression = new ImpressionEvent(subNode, this);
				break;
			case "Creatives":
				ParseCreatives(subNode);
				break;
			case "Extensions":
				extensions = Extension.ParseExtensions(subNode);
				break;
			}
		}

		// This runs after the loop because the program depends on the complete creative list.
		BuildCreativeProgram();
	}

	public void SelectBestCreative() {
	}

	private void ParseCreatives(Node creativesNode) throws VASTException {
		NodeList creatives = creativesNode.getChildNodes();

		for (int c = 0; c < creatives.getLength(); c += 1) {
			Node creativeNode = creatives.item(c);

			if (creativeNode.getNodeName().equals("Creative")) {
				Creative creative = Creative.FromNode(creativeNode, this);
				if (creative != null) {
					this.creatives.add(creative);
				}
			}
		}
	}

	// Plays sequenced creatives in order if their sequence numbers run 1..n,
	// otherwise picks one unsequenced creative at random.
	private void BuildCreativeProgram() {
		nextCreativeIndex = 0;

		ArrayList<Creative> sequencedList = new ArrayList<Creative>();
		ArrayList<Creative> nonSequencedList = new ArrayList<Creative>();

		for (Creative creative : creatives) {
			// A sequence of 0, the default when the attribute is missing, counts as unsequenced.
			if (creative.sequence > 0) {
				sequencedList.add(creative);
			} else {
				nonSequencedList.add(creative);
			}
		}

		boolean useSequencedList = false;
		if (sequencedList.size() != 0) {
			useSequencedList = true;
			Collections.sort(sequencedList, new CreativeComparator());
			for (int i = 0; i < sequencedList.size(); i++) {
				// For example, sequences 1,2,3 pass, while 1,3 fails at index 1 because 2 was
				// expected. Duplicates such as 1,1 also fail, which leads to the random fallback.
				if (sequencedList.get(i).sequence != (i+1))
				{
					useSequencedList = false;
					break;
				}
			}
		}

		if (useSequencedList) {
			creativeProgram = sequencedList;
		} else {
			// In the fallback, sequenced creatives are never chosen, and with no unsequenced ones
			// the program stays empty.
			creativeProgram = new ArrayList<Creative>();

			if (nonSequencedList.size() > 0) {
				Random rand = new Random();
				// nextInt(n) returns 0 to n-1, so every unsequenced creative is equally likely.
				int r = rand.nextInt(nonSequencedList.size());
				creativeProgram.add(nonSequencedList.get(r));
			}
		}
	}
	
	class CreativeComparator implements Comparator<Creative>{

		@Override
		public int compare(Creative lhs, Creative rhs) {
			return Integer.compare(lhs.sequence, rhs.sequence);		
		}		
	} 
	
	
	public Creative GetCreative(int index){
		// Throws IndexOutOfBoundsException for an index outside the program.
		return creativeProgram.get(index);
	}

	public Creative GetNextCreativeInProgram() {
		if (nextCreativeIndex >= creativeProgram.size()) {
			return null;
		} else {
			// The post-increment returns the current entry and advances the cursor for the next
			// call.
			return creativeProgram.get(nextCreativeIndex++);
		}
	}
}
