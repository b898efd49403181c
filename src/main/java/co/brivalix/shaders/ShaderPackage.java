/*
 * Mutable holder pairing a shader name with its vertex and fragment source.
 */
package co.brivalix.shaders;

public class ShaderPackage {
	
	public String name;  
	public String vertexSource;
	public String fragmentSource;
	
}
