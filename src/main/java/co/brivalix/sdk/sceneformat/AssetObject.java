/*
 * Reads one asset table entry: an int id, a length-prefixed name and an int type code.
 */
package co.brivalix.sdk.sceneformat;

import java.nio.ByteBuffer;

public class AssetObject {
	public int assetId;
	public String name;
	public int type;
	public DataChunk chunk;
	
	public AssetObject(ByteBuffer data)
	{
		assetId = data.getInt();
		name = SceneFileUtilities.ReadCSString(data);
		type = data.getInt();
	}
}
