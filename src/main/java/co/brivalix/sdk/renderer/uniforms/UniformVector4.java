/*
 * Reads four floats (16 bytes) and uploads them as one vec4. Both Set overloads write into values
 * in place, so Init must have run before either is called.
 */
package co.brivalix.sdk.renderer.uniforms;

import android.opengl.GLES20;

import talriVia.Vector4;

import java.nio.ByteBuffer;

public class UniformVector4 extends ShaderUniform {
	public float[] values;

	@Override
	protected void Init (ByteBuffer buffer) {
		values = new float[4];
		for (int i = 0; i < 4; i++)
			values[i] = buffer.getFloat();
	}

	@Override
	public void Bind() {
		GLES20.glUniform4fv(location, 1, values, 0);
	}
	
	public void Set (float x, float y, float z, float w) {
		values[0] = x;
		values[1] = y;
		values[2] = z;
		values[3] = w;
	}
	
	public void Set(Vector4 value)
	{
		values[0] = value.vector4X;
		values[1] = value.vector4Y;
		values[2] = value.vector4Z;
		values[3] = value.vector4W;
	}
}
