/*
 * Asset type codes as stored in the scene file.
 */
package co.brivalix.sdk.sceneformat;

public enum EAssetObjectType {
	InvalidType(0), Mesh(1), Texture2D(2),Material(3),MaterialWithSource(4) ;
	private int value;
	private EAssetObjectType(int value)
	{
		this.value = value;
	}
	
	public static EAssetObjectType FromValue(int value)
	{
		// Only codes 1 to 4 map to real types; 0 and every unknown code give InvalidType, so
		// callers can skip them.
		EAssetObjectType result = EAssetObjectType.InvalidType;
		
		switch (value)
		{
			default:
				result = InvalidType;
			break;
			case 1:
				result = Mesh;
			break;
			case 2:
				result = Texture2D;
			break; 
			case 3:
				result = Material;
			break;
			case 4 :
				result = MaterialWithSource;
			break;
		}
		
		return result;
	}
	
	public int GetValue()
	{
		return value;
	}
}
