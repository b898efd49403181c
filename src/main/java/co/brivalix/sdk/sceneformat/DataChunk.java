/*
 * Reads an int id and an int byte count, then copies that many bytes into a new little-endian
 * buffer that is rewound to 0. A negative size or one larger than the remaining input is rejected.
 */
package co.brivalix.sdk.sceneformat;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DataChunk {
	public int chunkId;
	public ByteBuffer data;
	
	public DataChunk(ByteBuffer buffer)
	{
		chunkId = buffer.getInt();
		int size = buffer.getInt();
		if (size < 0 || size > buffer.remaining()) {
			throw new BufferUnderflowException();
		}
		
		data = ByteBuffer.allocate(size);
		data.order(ByteOrder.LITTLE_ENDIAN);
		byte[] chunk = new byte[512];
		// Copies in 512-byte pieces; a 1300-byte chunk takes two full pieces and then 276 bytes.
		int chunks = size / 512;
		int remainder = size % 512;
		for (int i = 0; i < chunks; i++) {
			buffer.get(chunk);
			data.put(chunk);
		}

		if (remainder > 0) {
			buffer.get(chunk, 0, remainder);
			data.put(chunk, 0, remainder);
		}
		
		data.position(0);	
	}
}
