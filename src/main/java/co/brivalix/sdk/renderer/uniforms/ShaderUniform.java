/*
 * Base for shader uniforms read from scene data. The public Init stores the name, and each
 * subclass reads its own value from the buffer. FindLocation resolves the location in a given
 * shader, and Bind uploads the value there.
 */
package co.brivalix.sdk.renderer.uniforms;

import co.brivalix.sdk.renderer.Material;
import co.brivalix.sdk.renderer.Shader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public abstract class ShaderUniform {
	protected int location;
	public String name;
	public Material material;

	public boolean FindLocation(Shader shader){
		location = shader.GetUniformLocation(name);
		// -1 means the shader has no active uniform by this name.
		return location != -1;
	}
	
	public int GetUniformLocation() {
		return location;
	}
	
	public abstract void Bind();
	protected abstract void Init(ByteBuffer buffer);
	
	public void Init(String name, int location){
		this.name = name;
		this.location = location;
	}
	public void Init(String name, ByteBuffer buffer) {
		this.name = name;
		Init (buffer);
	}
	
	// Default uniform names
	public static List<String> defaultUniformNames = new ArrayList<String>();
	static {
		defaultUniformNames.add("u_MVP");
	}
}
