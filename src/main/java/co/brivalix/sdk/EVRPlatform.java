/*
 * Names the two supported VR platforms, each with a display string.
 */
package co.brivalix.sdk;

public enum EVRPlatform {
	Oculus("Oculus"),
	Cardboard("Cardboard");
	
	
	public String platformName;
	EVRPlatform(String name)
	{
		platformName = name;
	}
}
