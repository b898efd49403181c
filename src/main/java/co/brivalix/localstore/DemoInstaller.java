/*
 * InstallDemo drives the copy: it reads the app context from BrivalixSDK and the destination root
 * from BrivalixDirectory into static fields, copies each single-file mapping, then walks each
 * mapped asset folder recursively with FindContentsOfFolder and copies every file it finds.
 * InstallFile performs each copy and reads the static destination root, so it relies on
 * InstallDemo having set it. Files already present at the destination are skipped, so a second run
 * adds only the missing ones.
 */
package co.brivalix.localstore;

import android.content.Context;

import co.brivalix.sdk.BrivalixSDK;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Copies bundled demo assets into the directory from BrivalixDirectory. Keys are asset paths, and
 * values are destinations relative to that directory.
 */
public final class DemoInstaller {
    /**
     * A destination may rename the file or add a subfolder, e.g. Offline/TheaterScene.isf lands at
     * cache/Theater.isf.
     */
    private static final Map<String, String> FILE_MAPPINGS = new HashMap<>();
    /**
     * Each file found under these folders is placed at its asset path with Offline/ removed, e.g.
     * Offline/VAST/a.xml goes to VAST/a.xml.
     */
    private static final Map<String, String> FOLDER_MAPPINGS = new HashMap<>();

    private static Context appContext;
    private static String cacheDirectoryPath;
    private static final int BUFFER_SIZE = 512;

    private DemoInstaller() { }

    static {
        FILE_MAPPINGS.put("Offline/ads.cfg", "ads.cfg");
        FILE_MAPPINGS.put("Offline/debug.mp4", "debug.mp4");
        FILE_MAPPINGS.put("Offline/localvast.xml", "localvast.xml");
        FILE_MAPPINGS.put("Offline/F1.isf", "cache/F1.isf");
        FILE_MAPPINGS.put("Offline/TheaterScene.isf", "cache/Theater.isf");
        FILE_MAPPINGS.put("Offline/FireflyTheater.isf", "cache/FireflyTheater.isf");

        FOLDER_MAPPINGS.put("Offline/Content", "Content");
        FOLDER_MAPPINGS.put("Offline/VAST", "VAST");
        FOLDER_MAPPINGS.put("Offline/Video", "Video");
        FOLDER_MAPPINGS.put("Offline/Endcard", "Endcard");
    }

    private static List<String> FindContentsOfFolder(Context context, String path) throws IOException {
        List<String> pathList = new ArrayList<>();
        // AssetManager.list returns names relative to path, so each name is prefixed with path
        // before use.
        String[] folderContents = context.getAssets().list(path);

        String childPath = null;

        for (String childPathId : folderContents) {
            // A name without a dot is treated as a folder and recursed into, while a name with a
            // dot is returned as a file. E.g. Content holding a.png and Images yields
            // Offline/Content/a.png plus every file under Offline/Content/Images.
            if (!childPathId.contains(".")) {
                // Then it's a folder, get all the files inside
                // Assumes extensionless files don't exist
                childPath = path + "/" + childPathId;
                pathList.addAll(FindContentsOfFolder(context, childPath));
            }
            else {
                // Add the path to the list of paths to return
                childPath = path + "/" + childPathId;
                pathList.add(childPath);
            }
        }

        return pathList;
    }

    /**
     * BrivalixDirectory must be initialised before this runs, since the destination path comes from
     * it. HashMap iteration order is unspecified, so install order is too.
     */
    public static void InstallDemo() {
        // These static fields are read by InstallFile, so they must be set before any copy starts.
        appContext = BrivalixSDK.GetAppContext();
        cacheDirectoryPath = BrivalixDirectory.GetDirectoryPath();

        BrivalixSDK.Log.i("Installing demo content");

        // Install single files
        for (String assetFile : FILE_MAPPINGS.keySet()) {
            InstallFile(appContext, assetFile, FILE_MAPPINGS.get(assetFile));
        }

        // Install the files from the folders
        for (String assetFolder : FOLDER_MAPPINGS.keySet()) {
            try {
                List<String> folderFiles = FindContentsOfFolder(appContext, assetFolder);

                for (String assetFile : folderFiles) {
                    // replace removes every occurrence of Offline/ in the path, not only the
                    // leading one.
                    InstallFile(appContext, assetFile, assetFile.replace("Offline/", ""));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        BrivalixSDK.Log.i("Demo install complete");
    }

    private static void InstallFile(Context context, String assetSource, String destPath) {
        int readBytes = 0;

        // cacheDirectoryPath already ends in a slash, so concatenation gives e.g.
        // <dir>/cache/F1.isf.
        String fullDestPath = cacheDirectoryPath + destPath;
        BrivalixSDK.Log.v(String.format("Installing %s to %s", assetSource, fullDestPath));

        // Existing files are left untouched
        File outputFile = new File(fullDestPath);
        if (!outputFile.exists()) {
            // Creates subfolders such as cache or VAST that the destination needs.
            File parentDir = outputFile.getParentFile();
            parentDir.mkdirs();

            try {
                InputStream in = context.getAssets().open(assetSource);
                FileOutputStream out = new FileOutputStream(outputFile);
                byte[] buffer = new byte[BUFFER_SIZE];

                // read returns -1 at end of stream, which ends the loop; every other count, zero
                // included, is written.
                while ((readBytes = in.read(buffer)) > -1) {
                    out.write(buffer, 0, readBytes);
                }

                in.close();
                out.close();
            } catch (FileNotFoundException fNFE) {
                // No output file exists at this point, so nothing needs removing.
                fNFE.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // Removing the partly written file lets a later run copy it again, since existing
                // files are skipped.
                outputFile.delete();
            }

        }
    }
}
