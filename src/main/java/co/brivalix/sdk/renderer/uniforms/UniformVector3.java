/*
 * Reads three floats (12 bytes) and uploads them as one vec3. Set copies a Vector3's components
 * but needs Init to have filled values first.
 */
package co.brivalix.sdk.renderer.uniforms;

import android.opengl.GLES20;

import talriVia.Vector3;

import java.nio.ByteBuffer;

public class UniformVector3 extends ShaderUniform {
	public float[] values;

	@Override
	protected void Init (ByteBuffer buffer) {
		values = new float[3];
		for (int i = 0; i < 3; i++)
		{
			values[i] = buffer.getFloat();
		}
	}
	@Override
	public void Bind() {
		GLES20.glUniform3fv(location, 1, values, 0);
	}
	
	public void Set (Vector3 value) {
		values[0] = value.vector3X;
		values[1] = value.vector3Y;
		values[2] = value.vector3Z;
	}
}
