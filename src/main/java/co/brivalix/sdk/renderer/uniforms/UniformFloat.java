/*
 * Holds one float read from the buffer and uploads it with glUniform1f.
 */
package co.brivalix.sdk.renderer.uniforms;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

public class UniformFloat extends ShaderUniform {
	public float value;
	
	@Override
	protected void Init (ByteBuffer buffer) {
		value = buffer.getFloat();
	}

	@Override
	public void Bind() {
		GLES20.glUniform1f(location, value);
	}

}
