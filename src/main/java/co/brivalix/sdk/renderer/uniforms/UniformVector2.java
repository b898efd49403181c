/*
 * Reads two floats (8 bytes) and uploads them as a single vec2 value.
 */
package co.brivalix.sdk.renderer.uniforms;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

public class UniformVector2 extends ShaderUniform {
	public float[] values;

	@Override
	protected void Init (ByteBuffer buffer) {
		values = new float[2];
		for (int i  = 0; i < 2; i++)
		{
			values[i] = buffer.getFloat();
		}
	}

	@Override
	public void Bind() {
		GLES20.glUniform2fv(location, 1, values, 0);
	}

}
