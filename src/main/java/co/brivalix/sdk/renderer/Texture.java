/*
 * Loads images into OpenGL ES 2.0 2D textures from app assets, Android resources, encoded image
 * bytes or KTX compressed data, and wraps the resulting GL texture name. The bitmap paths decode
 * to a Bitmap and set linear filtering. They upload through GLUtils and generate mipmaps only when
 * both sides are powers of two. The KTX path checks the header, then uploads each compressed mip
 * level in turn. Asset loads are cached by name in a static map, and created textures are recorded
 * in a static list so DestroyAllTextures can delete their GL names together.
 */
package co.brivalix.sdk.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import co.brivalix.sdk.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Texture {
	/**
	 * OpenGL texture name; 0 means no GL texture is held, either after Free or when
	 * FromImageStream could not decode its bytes.
	 */
	protected int glId;
	/**
	 * Set by the bitmap loaders when a mip chain was generated; the KTX loader leaves it false
	 * however many levels the file holds.
	 */
	protected boolean hasMipmaps;
	// Textures loaded from assets, keyed by asset name
	private static Map<String, Texture> textureCache = new HashMap<String, Texture>();
	/**
	 * Textures registered by the loaders so DestroyAllTextures can delete their GL names in one
	 * pass.
	 */
	private static List<Texture> allTextures = new ArrayList<Texture>();
	
	/**
	 * Expected first 12 bytes of a KTX file, compared one by one in IsFileKTXImage; held as shorts
	 * so each unsigned byte value fits without sign issues.
	 */
	static final short[] ktxMagic = new short[]{(short)0xAB, (short)0x4B, (short)0x54, (short)0x58, (short)0x20, (short)0x31, (short)0x31, (short)0xBB, 0x0D, 0x0A, 0x1A, 0x0A};
		
	private static void AddTextureToCache(String textureName, Texture tex){		
		textureCache.put(textureName, tex);
	}
	
	public static void ClearTextureCache() {
		// Frees each cached GL texture before emptying the map; the same objects remain in
		// allTextures with glId 0, so Free skips them if DestroyAllTextures runs later.
		for (String textureName : textureCache.keySet()){
			textureCache.get(textureName).Free();
		}
		textureCache.clear();
	}
	public static void DestroyAllTextures(){
	    for (Texture tex : allTextures){
	    	tex.Free();
	    }
	    allTextures.clear();
	}
	/**
	 * A cache hit returns the shared instance, so freeing it affects every caller that loaded the
	 * same name. Returns null when the asset cannot be opened or decoded.
	 */
	public static Texture FromAsset(Context applicationContext, String textureName) {
		Texture tex = GetTextureFromCache(textureName);
		if (tex != null) return tex;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		
		Bitmap textureBitmap = null;
		try {
			// An open or read failure returns null before anything is cached.
			InputStream stream = applicationContext.getAssets().open(textureName);
			textureBitmap = android.graphics.BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (IOException e){
			e.printStackTrace();
			return null;
		}
		
		if (textureBitmap == null) return null;
		// FromBitmap recycles textureBitmap after the upload, so it must not be used past this
		// point.
		tex = FromBitmap(textureBitmap);
		AddTextureToCache(textureName, tex);
		allTextures.add(tex);
		return tex;
	}
	private static Texture FromBitmap(Bitmap bitmap) {
		Texture tex = new Texture();
		
		//Create empty texture from android engine

		int[] textures = new int[1];
		// glGenTextures writes one new name into textures[0]; this and every later GL call need a
		// GL context current on the calling thread.
		GLES20.glGenTextures(1, textures, 0);
		tex.glId = textures[0];
		
		// Bind to the texture in OpenGL
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);

		// create linear filtered texture, mipmapped for power of two sizes
		if (IsPowerOf2(bitmap.getWidth()) && IsPowerOf2(bitmap.getHeight())){
			tex.hasMipmaps = true;
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);			
		}else{
			tex.hasMipmaps = false;
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		}
		
		//Texture has the pixel data, now it is transferred to OpenGL
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

		// Mipmaps are generated only once level 0 holds the pixels, since glGenerateMipmap derives
		// the smaller levels from it.
		if (tex.hasMipmaps) GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
		
		// After unbinding, later GL_TEXTURE_2D parameter calls on this unit no longer touch this
		// texture.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		bitmap.recycle();

		allTextures.add(tex);
		
		return tex;
	}
	
	
	public static Texture FromCompressedStream(ByteBuffer inputStream) {
		// Selects unit 16, so the bind below and the final unbind happen on that unit; the active
		// unit is still 16 when this method returns.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE16);
        
		Texture tex = null;
		// Check if the header if the KTX file matches the header in the KTX specification.
		if (!IsFileKTXImage(inputStream)) {
			Log.e("KTX Texture Loader", "Invalid KTX texture file");
			return null;
		}
		
		// Read the header, starting with the endianness bytes.
		if (inputStream.remaining() < 4 + 12 * 4) {
			Log.e("KTX Texture Loader", "Truncated KTX header");
			return null;
		}
		byte tmp[] = new byte[4];
		// The endianness bytes are skipped; the ints below are read in whatever byte order the
		// buffer is set to.
		inputStream.get(tmp, 0, 4);
		int glType = 				inputStream.getInt();
		int glTypeSize = 			inputStream.getInt();
		int glFormat = 				inputStream.getInt();
		int glInternalFormat = 	inputStream.getInt();
		int glBaseInternalFormat = inputStream.getInt();
		int pixelWidth = 			inputStream.getInt();
		int pixelHeight = 			inputStream.getInt();
		int pixelDepth = 			inputStream.getInt();
		int numberOfArrayElements =inputStream.getInt();
		int numberOfFaces = 		inputStream.getInt();
		int numberOfMipmapLevels =	inputStream.getInt();
		int bytesOfKeyValueData = 	inputStream.getInt();
		
		// Rejecting negative or oversized lengths keeps the skip below inside the buffer.
		if (bytesOfKeyValueData < 0 || bytesOfKeyValueData > inputStream.remaining()) {
			Log.e("KTX Texture Loader", "Invalid KTX key-value data length: " + bytesOfKeyValueData);
			return null;
		}
		inputStream.position(inputStream.position() + bytesOfKeyValueData); // Skip opaque key-value data
		
		tex = new Texture();
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		tex.glId = textures[0];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
		// Wrap modes and filters are set once the new texture is bound, so no other texture changes.
		//Wrap Modes
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);   
		//Mipmap Filters
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);  

		int width = pixelWidth;
		int height = pixelHeight;
		
		 // Now read the mipmap levels.
		for (int i = 0; i < numberOfMipmapLevels; ++i) {
			if (inputStream.remaining() < 4) {
				Log.e("KTX Texture Loader", "Truncated KTX mipmap level " + i);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
				tex.Free();
				return null;
			}
			int imageSize = 		inputStream.getInt();
			if (imageSize < 0 || imageSize > inputStream.remaining()) {
				Log.e("KTX Texture Loader", "Invalid KTX image size " + imageSize + " at mipmap level " + i);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
				tex.Free();
				return null;
			}
			ByteBuffer imageData = 	ByteBuffer.allocateDirect(imageSize);
			Utilities.CopyByteBufferLength(inputStream, imageData, imageSize);
			
			//Rewind before the data is uploaded to the gpu
			imageData.position(0);
			GLES20.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, i, glInternalFormat, 
					width, height, 0, imageSize, imageData);
			
			// Each level halves both sides, never below 1: 256x64 gives 128x32, 64x16, and so on,
			// down to 4x1, 2x1 and 1x1.
			width = Math.max(1,  width >> 1);
			height = Math.max(1, height >> 1);
		}

	    // Assign the filtering mode; a file without a mip chain is sampled without mipmaps
	    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
	    		numberOfMipmapLevels > 1 ? GLES20.GL_LINEAR_MIPMAP_LINEAR : GLES20.GL_LINEAR);
	    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
	    
	    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
	    // Throws a RuntimeException if any GL error is pending, including one raised before this
	    // method ran.
	    checkGLError("KTX Loader");
		allTextures.add(tex);
		return tex;
	}
	
	public static Texture FromImageStream(ByteBuffer inputStream) {
		Texture tex = new Texture();
		
		//Create empty texture from android engine
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		tex.glId = textures[0];
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		// Decodes capacity() bytes from offset 0 of the backing array, ignoring position and
		// limit; array() throws for a buffer without an accessible array.
		Bitmap texBmp = BitmapFactory.decodeByteArray(inputStream.array(), 0, inputStream.capacity());
		// On decode failure the GL name is deleted and a Texture with glId 0 is returned instead
		// of null, without being added to allTextures.
		if (texBmp == null){
			GLES20.glDeleteTextures(1, textures, 0);
			tex.glId = 0;
		}else{
			int texWidth = texBmp.getWidth();
			int texHeight = texBmp.getHeight();
	
			// Bind to the texture in OpenGL
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
			
			// create linear filtered texture, mipmapped for power of two sizes
			if (IsPowerOf2(texWidth) && IsPowerOf2(texHeight)){
				tex.hasMipmaps = true;
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			}else{
				tex.hasMipmaps = false;
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			}
			
			//Texture has the pixel data, now it is transferred to OpenGL
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, texBmp, 0);
	
			if (tex.hasMipmaps) GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
			
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
			texBmp.recycle();
			checkGLError("From image stream");
			allTextures.add(tex);
		}
		return tex;
	}

	public static Texture FromResource(Context applicationContext, int res){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		// inScaled false stops density scaling, so the texture keeps the resource's pixel size.
		Texture tex = FromBitmap(BitmapFactory.decodeResource(applicationContext.getResources(), res, options));
		allTextures.add(tex);
		return tex;
	}
	
	private static Texture GetTextureFromCache(String textureName){
		return textureCache.get(textureName);
	}
	/**
	 * Reads the next 12 bytes, advancing the buffer, and compares them with ktxMagic; the & 0xFF
	 * turns a signed byte such as -1 into 255 before the compare. With fewer than 12 bytes
	 * remaining, get throws BufferUnderflowException.
	 */
	public static Boolean IsFileKTXImage(ByteBuffer inputStream) {
		Boolean isKTXFile = true;
		byte hdrtmp[] = new byte[12];
		inputStream.get(hdrtmp, 0, 12);
		for (int i = 0; i < 12; i++)
			if ((short)(hdrtmp[i] & 0xFF) != ktxMagic[i])
				isKTXFile = false;
		return isKTXFile;
	}
	/**
	 * Clears the lowest set bit: 64 & 63 is 0, so 64 passes; 96 & 95 is 64, so 96 fails; 0 is
	 * rejected explicitly.
	 */
	private static Boolean IsPowerOf2(int num) {
	    return (num != 0) && ((num & (num - 1)) == 0);
	}
	/**
	 * The first pending GL error is logged and then thrown, so the loop body runs at most once.
	 */
	private static void checkGLError(String op) {
 	    int error;
 	    while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
 	        Log.e("Texture error check", op + ": glError " + error);
 	        throw new RuntimeException(op + ": glError " + error);
 	    }
	} 
	
	public void Bind(int unit){
		// unit is an offset from unit 0, so Bind(2) selects GL_TEXTURE2.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0+unit);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, glId);
	}
	
	public void Free(){
		// 0 marks a freed texture, so repeated Free calls do nothing.
		if (glId != 0){
			GLES20.glDeleteTextures(1, new int[]{glId}, 0);
			glId = 0;
		}
	}
	public int GetGLTexture() { return glId; }
	public boolean GetHasMipmaps() { return hasMipmaps; }

}
