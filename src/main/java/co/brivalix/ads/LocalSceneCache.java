/*
 * Keeps downloaded 3D scene files on external storage, in a cache subdirectory of the Brivalix
 * directory, and serves them back as SceneFile objects. GetSceneFileFromCacheThenInternet is the
 * main path. It uses a cached copy when that copy is at least as new as the server's Last-Modified
 * header, which it checks with a HEAD request. Otherwise it downloads the file fully into memory,
 * writes it to the cache and parses it. Storage-state checks guard every read and write, and most
 * I/O failures are swallowed, so callers fall back to the network or get null.
 */
package co.brivalix.ads;

import android.os.Environment;
import android.util.Log;

import co.brivalix.localstore.BrivalixDirectory;
import co.brivalix.sdk.sceneformat.SceneFile;
import co.brivalix.vast.VASTException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Service for loading 3D scenes from a local cache, with web fallbacks.
 */
public class LocalSceneCache {

	public static final int maxCacheSize = 25 * 1024 * 1024;
	public static final String cacheSubdirectory = "/cache/";
	
	private File cacheDirectory;
	
	/**
	 * The directory is created eagerly; later checks still test that it exists because creation
	 * can fail.
	 */
	public LocalSceneCache(){
		String brivalixDir = BrivalixDirectory.GetDirectory().getAbsolutePath();
		String cacheDirPath = brivalixDir + cacheSubdirectory;
		cacheDirectory = new File(cacheDirPath);
		if(!cacheDirectory.exists()){
			cacheDirectory.mkdirs();
		}
	}
	
	/**
	 * Replaces any existing entry with the whole byte array; it is skipped unless storage is
	 * mounted writable, and write errors are ignored so the downloaded data is still returned to
	 * the caller.
	 */
	private void CreateCache(String fileName, byte[] data){
		if(!IsExternalReadWriteable()){
			return;
		}
		
		File outputFile = new File(cacheDirectory.getAbsolutePath() + "/" + fileName);
		if(outputFile.exists()){
			outputFile.delete();
		}
		try {
			outputFile.createNewFile();
			
			FileOutputStream os = new FileOutputStream(outputFile);
			os.write(data);
			os.close();
		} catch (IOException ex) {
			
		}
	}
	
	/**
	 * Reads the response body in 1 KB chunks into memory; a malformed URL and any I/O failure both
	 * surface as VASTException.
	 */
	private byte[] DownloadFile(String url) throws VASTException{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] temp = new byte[1024];
		
		try {
			URL u = new URL(url);
			try(BufferedInputStream in = new BufferedInputStream(u.openStream())){
				int bytesRead;
				while((bytesRead = in.read(temp)) != -1){
					os.write(temp, 0, bytesRead);
				}
			}
		} catch (MalformedURLException e) {
			throw new VASTException("Could not load scene file", e);
		} catch (IOException e) {
			throw new VASTException("Could not load scene file", e);
		}
		
		return os.toByteArray();
	}
	
	/**
	 * Issues a HEAD request and parses Last-Modified in the standard HTTP date form into epoch
	 * milliseconds; returns -1 when the header is missing or any request or parse error occurs.
	 */
	private long GetLastDateTimeModified(String url){
		long result = -1;
		try {
		    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		    connection.setRequestMethod("HEAD");
		    InputStream stream = connection.getInputStream();
		    String lastModified = connection.getHeaderField("Last-Modified");
		    stream.close();
		    // HTTP dates use English day and month names
		    SimpleDateFormat dateformat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		    if(lastModified != null){
		    	result = dateformat.parse(lastModified).getTime();
		    }
		} catch (MalformedURLException e) {
			
		} catch (IOException | ParseException e) {
			
		} 
		
		return result;
	}
	
	private boolean IsExternalReadWriteable() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Reading accepts read-only media too, whereas writing in CreateCache requires a full
	 * read-write mount.
	 */
	private boolean IsExternalReadable(){
		String state = Environment.getExternalStorageState();
		
		if(Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)){
			return true;
		}
		
		return false;
	}
	
	/**
	 * Gets the last modification date of a cache file.
	 * @return Milliseconds since the epoch, or -1 if the file is not cached.
	 */
	public long GetFileModificationDate(String assetId){
		long result = -1;
		
		if(!IsExternalReadable() || cacheDirectory == null || !cacheDirectory.exists()){
			return result;
		}
		
		File cachedFile = new File(cacheDirectory.getAbsolutePath() + "/" + assetId);
		if(cachedFile.exists()){
			result = cachedFile.lastModified();
		}
		
		return result;
	}
	
	/**
	 * Loads a scene isf file from the cache, or throws an error.
	 * @param assetId The file name in the cache.
	 * @return Scene file handle.
	 * @throws VASTException Could not load from cache.
	 */
	public SceneFile GetSceneFileFromCache(String assetId) throws VASTException{
		SceneFile f = null;
		if(IsFileCached(assetId)){
			Log.i("Cache", "Attempting load from cache");
			f = RetrieveFromCache(assetId);
			if(f != null){
				return f;
			}
		}
		
		throw new VASTException("Could not load from cache", null);
	}
	
	/**
	 * Loads a scene isf file, either from cache or the internet if the same file is not
	 * already cached to the sdcard.
	 * @param assetId The name of the file as saved in the sdcard cache.
	 * @param url Where to look online for the file, if it isn't cached locally.
	 * @return Scene file handle, if the operation succeeded. Can throw otherwise.
	 * @throws VASTException Could not load scene.
	 */
	public SceneFile GetSceneFileFromCacheThenInternet(String assetId, String url) throws VASTException{
		Log.i("Cache", "Load scene:" + assetId);
		Log.i("Cache", "from:" + url);
		
		SceneFile f = null;
		
		if(IsFileCached(assetId))
		{
			long baseline = GetLastDateTimeModified(url);
			long local = GetFileModificationDate(assetId);
			
			// A server time of -1, from a failed HEAD or an absent header, always passes this
			// check, so an unreachable server still yields the cached copy. Example: local 2000 ms
			// against server 1000 ms uses the cache; local 1000 ms against server 2000 ms
			// downloads again.
			if(local >= baseline){
				Log.i("Cache", "Attempting load from cache");
				f = RetrieveFromCache(assetId);
				// A null result means the cached file could not be read, and control falls through
				// to a fresh download that overwrites it.
				if(f != null){
					return f;
				}
			}
		}
		
		Log.i("Cache", "Downloading from internet");
		byte[] data = DownloadFile(url);
		CreateCache(assetId, data);
		f = SceneFile.FromByteArray(data);
		
		return f;
	}
	
	public boolean IsFileCached(String assetId){
		
		if(!IsExternalReadable() || cacheDirectory == null || !cacheDirectory.exists()){
			return false;
		}
		
		File cachedFile = new File(cacheDirectory.getAbsolutePath() + "/" + assetId);
		if(cachedFile.exists()){
			return true;
		}
		
		return false;
	}
	
	/**
	 * Retrieves an entry from the cache, if one exists. Otherwise just returns null.
	 */
	public SceneFile RetrieveFromCache(String assetId) throws VASTException{
		SceneFile f = null;
		
		// Returns null both when nothing is cached and when opening or reading the file hits an
		// I/O error; a VASTException from SceneFile.FromInputStream propagates to the caller.
		if(IsFileCached(assetId)){
			File file = new File(cacheDirectory.getAbsolutePath() + "/" + assetId);
			FileInputStream stream;
			try {
				stream = new FileInputStream(file);
				SceneFile loaded = SceneFile.FromInputStream(stream);
				stream.close();
				f = loaded;
			} catch (FileNotFoundException e) {
				
			} catch (IOException e) {
				
			}
		}
		
		return f;
	}
	
	public void SaveToCache(String assetId, InputStream data){
		
	}
	
}
