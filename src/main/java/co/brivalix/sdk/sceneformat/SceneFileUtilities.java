/*
 * Reads length-prefixed UTF-8 strings from scene buffers.
 */
package co.brivalix.sdk.sceneformat;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class SceneFileUtilities {

	private static int DecodeCSStringLength(ByteBuffer buffer) {
		int length = 0;
		int shiftPosition = 0;

		while (true) {
			byte read = buffer.get();
			// The length takes 7 bits per byte, low group first, and a set top bit means another
			// byte follows; 0x96 0x01 gives 22 + 1·128 = 150.
			length |= (read & 127) << (7 * shiftPosition);

			if ((read & 128) == 0) {	
				break;
			}

			shiftPosition++;
		}

		return length;
	}

	public static String ReadCSString(ByteBuffer buffer) {
		int length = DecodeCSStringLength(buffer);
		// A length longer than the bytes left throws instead of reading past the end.
		if (length < 0 || length > buffer.remaining()) {
			throw new BufferUnderflowException();
		}
		byte[] byteName = new byte[length];
		buffer.get(byteName);
		String name = null;
		
		try {
			name = new String(byteName,"UTF-8");
		} catch (UnsupportedEncodingException e) {
	
		}
		
		return name;
	}
}
