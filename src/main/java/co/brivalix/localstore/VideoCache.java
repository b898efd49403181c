package co.brivalix.localstore;

import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonWriter;

import co.brivalix.errorhandling.SDKException;
import co.brivalix.sdk.BrivalixSDK;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Size-limited disk cache of video files named by a hash of their URL. The cm.json manifest
 * records each file's URL, size and last-use time.
 */
public class VideoCache {
    private static final String CACHE_SUBDIRECTORY = "/videocache/";
    private static final String MANIFEST_FILE_NAME = "cm.json";

    private long maxCacheSize;
    private String cacheDirectoryPath;
    private List<VideoCacheEntry> entries;

    /**
     * Mirrors one manifest object: {"Filename","URL","Size","LastUsed"}. LastUsed is in epoch
     * milliseconds.
     */
    private class VideoCacheEntry implements Comparable<VideoCacheEntry> {
        // Entities are simple
        public String fileName;
        public String url;
        public long size;
        public long lastUsed;

        /**
         * Keys that are absent leave their field null or 0.
         */
        public VideoCacheEntry(JsonReader reader) throws IOException {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                    case "Filename":
                        this.fileName = reader.nextString();
                        break;
                    case "URL":
                        this.url = reader.nextString();
                        break;
                    case "Size":
                        this.size = reader.nextLong();
                        break;
                    case "LastUsed":
                        this.lastUsed = reader.nextLong();
                        break;
                    default:
                        reader.skipValue(); // If we encounter unexpected values, just ignore them
                        break;
                }
            }

            reader.endObject();
        }

        public VideoCacheEntry(String path, String url, long size, Date lastUsed) {
            // Simple constructor for adding to the cache, just copies to fields
            this.fileName = path;
            this.url = url;
            this.size = size;
            this.lastUsed = lastUsed.getTime();
        }

        public void WriteToJSON(JsonWriter writer) throws IOException {
            writer.beginObject();
            writer.name("Filename"); writer.value(this.fileName);
            writer.name("URL"); writer.value(this.url);
            writer.name("Size"); writer.value(this.size);
            writer.name("LastUsed"); writer.value(this.lastUsed);
            writer.endObject();
        }

        @Override
        public int compareTo(VideoCacheEntry vce) {
            // Oldest used items first, also so we can remove entities in predictable order
            return Long.compare(this.lastUsed, vce.lastUsed);
        }
    }

    /**
     * BrivalixDirectory must already be initialised. The manifest is loaded once here and then kept
     * in memory.
     */
    public VideoCache() {
        this.maxCacheSize = BrivalixSDK.GetCurrentConfiguration().GetAdVideoCacheMaxSize();
        this.cacheDirectoryPath = BrivalixDirectory.GetDirectoryPath() + CACHE_SUBDIRECTORY;
        File cacheDirectory = new File(cacheDirectoryPath);

        if (!cacheDirectory.exists()) {
            cacheDirectory.mkdirs();
        }

        // Load the manifest from disk
        this.entries = LoadCacheManifest();
    }

    /**
     * Deletes least recently used videos until the summed manifest sizes fit the limit. For
     * example, with a 100K limit and entries of 60K, 50K and 30K (oldest first), only the 60K
     * entry is removed, leaving 80K.
     */
    private void EnforceCacheSize() {
        if (GetCurrentCacheSize() <= maxCacheSize) {
            // Integer division, so the logged limit is rounded down to whole KB.
            BrivalixSDK.Log.v(String.format("Cache below threshold(%dK), no cleanup", maxCacheSize / 1024));
            return;
        }
        else {
            BrivalixSDK.Log.v(String.format("Cache over threshold(%dK), removing old entries", maxCacheSize / 1024));
        }

        // Sort the entries by date, to remove the most recently used items last
        Collections.sort(this.entries);

        // Remove entries until the cache is at a size we're comfortable with
        while (GetCurrentCacheSize() > maxCacheSize) {
            VideoCacheEntry entry = this.entries.get(0);
            BrivalixSDK.Log.v("Removing cached video:" + entry.url);

            // Remove the video from the hard disk
            File file = new File(cacheDirectoryPath + entry.fileName);
            file.delete();

            // Remove the entry from the current state
            this.entries.remove(0);
            // Save it immediately to disk
            SaveCacheManifest(this.entries);
        }

        BrivalixSDK.Log.v("New cache size:" + (GetCurrentCacheSize() / 1024) + "K");
    }

    /**
     * Returns null when no "SHA" digest is available. The URL-safe Base64 alphabet avoids "/" in
     * the resulting file name.
     */
    private String HashURL(String url) {
        MessageDigest digest = null;

        try {
            digest = MessageDigest.getInstance("SHA");
        } catch (NoSuchAlgorithmException nSAE) {
            return null;
        }

        byte[] hash = digest.digest(url.getBytes());
        // URL-safe so the hash can be used as a file name
        return Base64.encodeToString(hash, Base64.URL_SAFE);
    }

    /**
     * Returns an empty list when there is no manifest. A read error keeps whatever entries were
     * parsed before it.
     */
    private List<VideoCacheEntry> LoadCacheManifest() {
        List<VideoCacheEntry> entries = new ArrayList<>();

        // Locate the manifest file
        File manifestFile = new File(cacheDirectoryPath + MANIFEST_FILE_NAME);
        if (manifestFile.exists()) {
            try {
                // Open the manifest file for reading with json reader
                FileInputStream fis = new FileInputStream(manifestFile);
                JsonReader reader = new JsonReader(new BufferedReader(new InputStreamReader(fis)));

                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();

                    switch (name) {
                        case "Manifest":
                            reader.beginArray();
                            while (reader.hasNext()) {
                                VideoCacheEntry entry = new VideoCacheEntry(reader);
                                entries.add(entry);
                            }
                            reader.endArray();
                            break;
                        default:
                            reader.skipValue(); // If we encounter unexpected values, just ignore them
                            break;
                    }
                }
                reader.endObject();

                reader.close();
            } catch (FileNotFoundException fnfException) {
                // For now it's okay if it can't be found, incase first run!
            } catch (IOException e) {
            }
        }

        return entries;
    }

    /**
     * The file layout is {"Manifest":[entry, ...]}, which matches what LoadCacheManifest reads.
     */
    private void SaveCacheManifest(List<VideoCacheEntry> entries) {
        File manifestFile = new File(cacheDirectoryPath + MANIFEST_FILE_NAME);

        if (manifestFile.exists()) {
            manifestFile.delete();
        }

        try {
            FileOutputStream fos = new FileOutputStream(manifestFile);
            OutputStreamWriter osw = new OutputStreamWriter(fos);

            JsonWriter writer = new JsonWriter(osw);

            writer.beginObject();
            writer.name("Manifest");
            writer.beginArray();

            for (VideoCacheEntry entry : this.entries) {
                entry.WriteToJSON(writer);
            }

            writer.endArray();
            writer.endObject();

            writer.close();
        } catch (FileNotFoundException fnfE) {
            BrivalixSDK.HandleError(new SDKException("Error writing vc manifest, likely now corrupt", fnfE), false);
            // Discard the cache directory, since the manifest is likely corrupt
            File cacheDirectory = new File(this.cacheDirectoryPath);
            if (cacheDirectory.exists()) {
                cacheDirectory.delete();
            }
        } catch (IOException iE) {
            BrivalixSDK.HandleError(new SDKException("Error writing vc manifest, likely now corrupt", iE), false);
            File cacheDirectory = new File(this.cacheDirectoryPath);
            if (cacheDirectory.exists()) {
                cacheDirectory.delete();
            }
        }
    }

    /**
     * This sums the sizes recorded in the manifest, not the actual file sizes on disk.
     */
    public long GetCurrentCacheSize() {
        long size = 0;

        for (VideoCacheEntry vce : this.entries) {
            size += vce.size;
        }

        return size;
    }

    /**
     * Returns null on a miss. java.io.File collapses the extra "/" here, so this names the same
     * file StoreVideo writes.
     */
    public File GetVideo(String url) {
        String fileName = HashURL(url);
        File file = new File(cacheDirectoryPath + "/" + fileName);

        if (file.exists()) {
            // update last used time, if it's stored in the entries
            for (VideoCacheEntry entry : this.entries) {
                // The manifest is rewritten on every hit, so last-use times survive a restart.
                if (entry.fileName.equals(fileName)) {
                    entry.lastUsed = new Date().getTime();
                    SaveCacheManifest(this.entries);
                    break;
                }
            }
            return file;
        }
        else {
            return null;
        }
    }

    public boolean IsVideoCached(String url) {
        String fileName = HashURL(url);
        File file = new File(cacheDirectoryPath + "/" + fileName);

        // Only the file on disk is checked, not the manifest
        boolean isCached = file.exists();

        if (isCached) {
            BrivalixSDK.Log.i("Video cache hit:" + url);
        }
        else {
            BrivalixSDK.Log.i("Video cache miss:" + url);
        }

        return isCached;
    }

    /**
     * Writes the data, records it in the manifest, then trims the cache. A failed write returns
     * before any entry is added.
     */
    public void StoreVideo(String url, byte[] data) {
        // Don't bother trying to cache if the item won't fit in the cache
        // This also helps to ascertain that eventually the cache cleanup should work
        if (data.length > this.maxCacheSize) {
            return;
        }

        String fileName = HashURL(url);
        File file = new File(cacheDirectoryPath + fileName);
        FileOutputStream fileOutputStream = null;

        try {
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(data);
        } catch (FileNotFoundException fnfE) {
            BrivalixSDK.HandleError(new SDKException("Could not write video cache", fnfE), false);
            return;
        } catch (IOException iOE) {
            BrivalixSDK.HandleError(new SDKException("Could not write video cache", iOE), false);
            file.delete();
            return;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close(); // Might throw its own IOException
                } catch (IOException e) {
                    // Eat the exception here
                }
            }
        }

        // If we got here without a return statement, we successfully cached this item
        // so let's add it to our local representation of the cache
        this.entries.add(new VideoCacheEntry(fileName, url, data.length, new Date()));
        SaveCacheManifest(this.entries);

        EnforceCacheSize();
    }
}
