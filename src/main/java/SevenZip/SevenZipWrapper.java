/*
 * Wraps an LZMA encoder and decoder in two framings. The stream pair writes the coder properties
 * and then compressed data closed by an end marker, so the reader needs no length. The byte-array
 * pair writes the properties, an 8-byte original length, and then the compressed data, and the
 * decoder reads that length back. main round-trips a sample string through the stream pair.
 */
package SevenZip;

import SevenZip.Compression.LZMA.Decoder;
import SevenZip.Compression.LZMA.Encoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class SevenZipWrapper {

	/**
	 * Writes the properties header, then the compressed bytes with an end marker. An IOException
	 * is printed and swallowed, which can leave out partly written.
	 */
	public static void Compress(InputStream in, OutputStream out){	
		Encoder encoder = new Encoder();
		encoder.SetAlgorithm(1);
		// A dictionary of 1 << 15 = 32768 bytes.
		encoder.SetDictionarySize(1 << 15);
		// The end marker is what lets Decompress(InputStream, OutputStream) decode with size -1.
		encoder.SetEndMarkerMode(true);	
		try {
			//write the properties
			encoder.WriteCoderProperties(out);	
			//compress the data
			encoder.Code(in, out, -1, -1, null);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * The layout is Encoder.kPropSize property bytes, then the big-endian 8-byte input length,
	 * then the payload. Returns null on IOException.
	 */
	public static byte[] Compress(byte[] in){	
		
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(outStream);
		Encoder encoder = new Encoder();
		
		encoder.SetAlgorithm(1);
		encoder.SetDictionarySize(1 << 15);
		
		try {
			//write the properties
			encoder.WriteCoderProperties(outStream);
			// data wraps the same outStream, so the length lands between the properties and the
			// payload. Decompress(byte[]) reads it back with ByteBuffer.getLong, which is
			// big-endian by default as DataOutputStream is.
			data.writeLong(in.length);
			//compress the data
			
			encoder.Code(new ByteArrayInputStream(in), outStream, -1, -1, null);
			
			
		} catch (IOException e) {
			return null;
		}			
		
		return outStream.toByteArray();
	}
	
	public static void Decompress(InputStream in, OutputStream out){	
		DataInputStream data = new DataInputStream(in);
		byte[] prop = new byte[Encoder.kPropSize];
		try {
			// data wraps in directly, so reading the properties through it leaves in positioned at
			// the payload.
			data.read(prop);			
			Decoder decoder = new Decoder();			
			//decode the properties
			decoder.SetDecoderProperties(prop);			
			//decode the data
			decoder.Code(in, out, -1);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Inverse of Compress(byte[]). An input shorter than kPropSize + 8 bytes makes ByteBuffer
	 * throw BufferUnderflowException rather than return null.
	 */
	public static byte[] Decompress(byte[] in){
		
		ByteBuffer data = ByteBuffer.wrap(in);
		byte[] prop = new byte[Encoder.kPropSize];
		data.get(prop);		
		long outSize = data.getLong();
		
		// The payload starts at offset kPropSize + 8 of the original array and runs to its end.
		ByteArrayInputStream payload = new ByteArrayInputStream(data.array(), data.position(), data.capacity() - data.position());
		ByteArrayOutputStream decodedStream = new ByteArrayOutputStream();
		
		Decoder decoder = new Decoder();			
		//decode the properties
		decoder.SetDecoderProperties(prop);	
		
		try {
			//decode the data
			decoder.Code(payload, decodedStream, outSize);
			decodedStream.flush();
		} catch (IOException e) {
			return null;
		}	
		
		return decodedStream.toByteArray();
	}	
	
	public static void main(String[] args){		
		String test = "the quick brown fox jumped over the lazy red dog "
				+ "the quick brown fox jumped over the lazy red dog "
				+ "the quick brown fox jumped over the lazy red dog "
				+ "the quick brown fox jumped over the lazy red dog";
		byte[] testBytes = test.getBytes();
		ByteArrayInputStream in = new ByteArrayInputStream(testBytes);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		Compress(in, out);
		
		byte[] compressed = out.toByteArray();
		
		System.out.println("Inital size:" + testBytes.length);	
		System.out.println("Compressed size:" + compressed.length);		
		
		ByteArrayInputStream compressedIn = new ByteArrayInputStream(compressed);
		ByteArrayOutputStream decompressedOut = new ByteArrayOutputStream();
		
		Decompress(compressedIn, decompressedOut);
		
		byte[] uncompressed = decompressedOut.toByteArray();
		
		String testOut = new String(uncompressed);
		System.out.println("final size:" + uncompressed.length);			
		System.out.println(testOut);
		
	}
}
