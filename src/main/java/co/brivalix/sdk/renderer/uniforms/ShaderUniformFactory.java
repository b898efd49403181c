/*
 * Builds a uniform from one record of scene data: a name read by SceneFileUtilities, a single type
 * byte, then the value the chosen subclass reads. For example, type byte 5 creates a
 * UniformMatrix4x4, which then reads 16 floats (64 bytes).
 */
package co.brivalix.sdk.renderer.uniforms;

import co.brivalix.errorhandling.SDKException;
import co.brivalix.sdk.sceneformat.SceneFileUtilities;

import java.nio.ByteBuffer;

public class ShaderUniformFactory {
	public static ShaderUniform CreateUniformFromByteBuffer(ByteBuffer stream) throws UniformFactoryException{
		ShaderUniform uniform;
		String uniformName = SceneFileUtilities.ReadCSString(stream);
		// The byte is signed, so a stored value of 128 or more arrives as a negative number and
		// maps to INVALID.
		EUniformType type = EUniformType.FromInt(stream.get());
		switch (type){
			case Matrix4x4:
				uniform = new UniformMatrix4x4();
				break;
			case Texture2D:
				uniform = new UniformTexture2D();
				break;
			case Float:
				uniform = new UniformFloat();
				break;
			case Vector2:
				uniform = new UniformVector2();
				break;
			case Vector3:
				uniform = new UniformVector3();
				break;
			case Vector4:
				uniform = new UniformVector4();
				break;
			default:
				// By this point the name and type byte are already consumed, leaving the stream
				// partway through the record.
				throw new UniformFactoryException("Invalid uniform type:" + type);
		}
		uniform.Init(uniformName, stream);
		return uniform;
	}
	
	public static class UniformFactoryException extends SDKException {
		private static final long serialVersionUID = 4899819546960251292L;
		public UniformFactoryException(String message) {
			super(message);
		}
	}
}
