/*
 * Reads one int, which glUniform1i hands to a sampler as a texture unit index.
 */
package co.brivalix.sdk.renderer.uniforms;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

public class UniformTexture2D extends ShaderUniform {
	public int value;
	
	@Override
	protected void Init (ByteBuffer buffer) {
		value = buffer.getInt();
	}

	@Override
	public void Bind() {
		GLES20.glUniform1i(location, value);
	}
}
