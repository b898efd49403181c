/*
 * Entry point for loading scene files from bytes, a stream or a URL. Every path ends in Create,
 * which reads a 16-bit version and hands the rest of the buffer to the matching subclass.
 * DecompressScene is a helper for subclasses whose body is LZMA-compressed; it stores the decoder
 * properties it reads in decoderProperties.
 */
package co.brivalix.sdk.sceneformat;

import SevenZip.Compression.LZMA.Decoder;
import SevenZip.Compression.LZMA.Encoder;

import co.brivalix.sdk.renderer.Scene;
import co.brivalix.sdk.renderer.uniforms.ShaderUniformFactory;
import co.brivalix.vast.VASTException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class SceneFile {
	
	public static SceneFile Create(ByteBuffer buffer) throws VASTException {
		short version = buffer.getShort();
		
		SceneFile file;
		
		switch (version)
		{
			
		case 2:
		case 3:
			file = new SceneFileV3(buffer);
			break;
		case 1:
			file = new SceneFileV1(buffer);
			break;
		default:
			throw new VASTException("Invalid scene file version",null);
		}
		
		return file;
	}
	
	public static SceneFile FromByteArray(byte[] data) throws VASTException {
		ByteBuffer buffer = ByteBuffer.wrap(data);
		// Little-endian order is set before the version is read, so the version and every later
		// field are read little-endian.
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		return Create(buffer);
	}
	
	public abstract Scene CreateScene() throws ShaderUniformFactory.UniformFactoryException;

	public static SceneFile FromInputStream(InputStream stream) throws VASTException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int length;
		SceneFile result = null;
		try {
			// Reads the whole stream into memory 1024 bytes at a time; the caller still owns and
			// must close the stream.
			while ((length = stream.read(buffer)) != -1)
			{
				out.write(buffer,0,length);
			}
		
			result = SceneFile.FromByteArray(out.toByteArray());
		}
		catch (IOException e)
		{
			throw new VASTException("Could not load scene file", e);
		}
		
		return result;
	}

	protected byte[] decoderProperties;

	public static SceneFile FromInternet(String url) throws VASTException {
		try {
			URL urlObject = new URL(url);
			// try-with-resources closes the connection whether parsing succeeds or throws.
			try (InputStream stream = new BufferedInputStream(urlObject.openStream())) {
				return SceneFile.FromInputStream(stream);
			}
		} catch (MalformedURLException e) {
			throw new VASTException("Could not load scene file",e);
		} catch (IOException e) {
			throw new VASTException("Could not load scene file",e);
		}
	}
	
	protected ByteArrayOutputStream DecompressScene(ByteBuffer buffer) throws VASTException { 
		
		long totalSize = 0;

		Decoder decoder = new Decoder();
		
		// The header begins with Encoder.kPropSize property bytes, then the uncompressed length.
		decoderProperties = new byte[Encoder.kPropSize];
		buffer.get(decoderProperties);
		decoder.SetDecoderProperties(decoderProperties);
		
		//read the 64 bit uncompressed size, stored little endian
		for (int i = 0; i < 8; i++) {
			// Example: the bytes 00 10 00 00 00 00 00 00 give 0x1000, which is 4096.
			totalSize |= ((long) (buffer.get() & 0xff)) << (8*i);
		}

		// The decoder reads straight from the backing array, from the current position up to the
		// capacity, so the buffer must be array-backed.
		ByteArrayInputStream input = new ByteArrayInputStream(buffer.array(),buffer.position(), buffer.capacity() - buffer.position());
	
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			decoder.Code(input, output,totalSize);
			output.flush();
		} catch (IOException e) {
			throw new VASTException("Could not decompress scene",e);
		}
		
		return output;
	}
}
