/*
 * Lists the supported store kinds and maps store text from the endcard XML to them without regard
 * to case.
 */
package co.brivalix.vast.endcard;

/**
 * Store type supported.
 */
public enum EStoreType 
{
	Oculus,
	Cardboard,
	HttpLink;
	
	public static EStoreType FromString( String nodeText )
	{
		EStoreType resultType = null;
		
		// Unknown text returns null; null input throws NullPointerException.
		switch ( nodeText.toLowerCase( ) )
		{
			case "oculus":
				resultType = EStoreType.Oculus;
				break;
			case "cardboard":
				resultType = EStoreType.Cardboard;
				break;
			case "http":
				resultType = EStoreType.HttpLink;
			default:
				break;
		}
		
		return resultType;
	}
}
