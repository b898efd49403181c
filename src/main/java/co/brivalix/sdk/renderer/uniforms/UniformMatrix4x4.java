/*
 * Reads 16 floats (64 bytes) and uploads them untransposed, so they must be stored in column-major
 * order.
 */
package co.brivalix.sdk.renderer.uniforms;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

public class UniformMatrix4x4 extends ShaderUniform {
	public float[] values;

	@Override
	protected void Init (ByteBuffer buffer) {
		values = new float[16];
		for (int i = 0; i < 16; i++)
		{
			values[i] = buffer.getFloat();
		}
	}

	@Override
	public void Bind() {
		GLES20.glUniformMatrix4fv(location, 1, false, values, 0);
	}

}
