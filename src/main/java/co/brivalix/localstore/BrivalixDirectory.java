/*
 * Chooses and creates the on-disk folder where the SDK keeps its files, then holds it in static
 * state for other code to read. An Init overload must run first: each one stores a Context and
 * passes it to FindOrCreateDirectory. That method uses HasSDCardPermission to pick a path, creates
 * the folder if it is absent, and returns it into the field that GetDirectory and GetDirectoryPath
 * read.
 */
package co.brivalix.localstore;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import co.brivalix.sdk.BrivalixSDK;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class BrivalixDirectory {
    private static final String GLOBAL_DIRECTORY_SUFFIX = "/data/brivalix/";
    private static final String LOCAL_DIRECTORY_SUFFIX = "/brivalix/";
    /**
     * Null until an Init overload runs; one value shared by every caller in the process.
     */
    private static File directory;

    private static Context context;

    private BrivalixDirectory() { } // Prevents instantiation

    /**
     * Without write permission for external storage, this uses <app external cache>/brivalix/. With
     * it, this uses <external storage root>/data/brivalix/.
     */
    private static File FindOrCreateDirectory(Context context) {
        File possibleDir;

        // The permission decides between the two path suffixes below.
        if (!HasSDCardPermission(context)) {
            // Cannot write to global locations, so use the application's external cache
            BrivalixSDK.Log.i("Missing R/W SD, using local cache");
            String localCacheLocation = context.getExternalCacheDir().getAbsolutePath();
            String cacheDirectoryPath = localCacheLocation + LOCAL_DIRECTORY_SUFFIX;
            possibleDir = new File(cacheDirectoryPath);
        }
        else {
            // Otherwise use the shared location on external storage
            BrivalixSDK.Log.i("Has R/W SD, using global cache");
            String globalCacheLocation = Environment.getExternalStorageDirectory().getAbsolutePath();
            String cacheDirectoryPath = globalCacheLocation + GLOBAL_DIRECTORY_SUFFIX;
            possibleDir = new File(cacheDirectoryPath);
        }

        // mkdirs also creates missing parents, such as the data folder in the global path.
        if (!possibleDir.exists()) {
            // Create all the parent directories
            possibleDir.mkdirs();
        }

        BrivalixSDK.Log.i("Cache Dir:" + possibleDir.getAbsolutePath());

        return possibleDir;
    }

    public static File GetDirectory() {
        return directory;
    }

    public static String GetDirectoryPath() {
        // The trailing slash lets callers append file names directly, as DemoInstaller does with
        // "ads.cfg".
        return directory.getAbsolutePath() + "/";
    }

    public static boolean HasSDCardPermission(Context context) {
        // checkCallingOrSelfPermission succeeds if either this process or the current IPC caller
        // holds the permission.
        if (context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        return true;
    }

    @SuppressWarnings("unused")
    public static void Init() {
        // Used from Unity, for finding the activity
        BrivalixDirectory.context = UnityPlayer.currentActivity;
        // Takes the context from the Unity player's current activity rather than from a parameter.
        BrivalixDirectory.directory = FindOrCreateDirectory(BrivalixDirectory.context);
    }

    public static void Init(Context context) {
        BrivalixDirectory.context = context;
        BrivalixDirectory.directory = FindOrCreateDirectory(BrivalixDirectory.context);
    }
}
