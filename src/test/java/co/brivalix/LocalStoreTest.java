/*
 * Checks the SDK's local storage: the Brivalix folder under the app's external cache, the demo
 * files DemoInstaller writes, the OfflineAdServer that serves VAST from them, and the SQLite
 * tables of DatabaseDbHelper. OfflineAdServer keeps its state in statics, so the config test
 * clears its initialized flag by reflection before it re-reads a rewritten ads.cfg.
 */
package co.brivalix;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import co.brivalix.demotools.OfflineAdServer;
import co.brivalix.localstore.DatabaseDbHelper;
import co.brivalix.localstore.DemoInstaller;
import co.brivalix.sdk.UnityInterface;
import co.brivalix.vast.InLine;
import co.brivalix.vast.VASTException;
import co.brivalix.vast.VASTResponseParser;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Jobs 8, 9 and 11: the Brivalix folder, the demo tools and the database. */
public class LocalStoreTest extends SdkTest {

    @Test
    public void BrivalixFolderIsTheAppsExternalCacheFolder() {
        String folder = UnityInterface.GetBrivalixFolder();

        // The folder path ends with a slash, so file names can be appended to it directly.
        assertEquals(game.getExternalCacheDir().getAbsolutePath() + "/brivalix/", folder);
        assertTrue(new File(folder).isDirectory());
    }

    @Test
    public void DemoIsInstalledAndServedOffline() throws Exception {
        Init(APP_ID);
        DemoInstaller.InstallDemo();
        String folder = UnityInterface.GetBrivalixFolder();
        for (String installed : new String[] {"ads.cfg", "debug.mp4", "localvast.xml", "VAST/DemoAd.xml"})
            assertTrue(installed, new File(folder, installed).isFile());

        OfflineAdServer.Init();
        LoadAd(); // an ad is parsed within a load, whose details it fills in
        InLine ad = (InLine) VASTResponseParser.ParseAdFromVastXML(DocumentBuilderFactory.newInstance()
                .newDocumentBuilder().parse(OfflineAdServer.GetVastForPlacement("0000-0000-0001")));
        assertEquals("demo-ad", ad.id);
        // Asking for a placement the demo does not serve must throw a VASTException.
        try {
            OfflineAdServer.GetVastForPlacement("0000-0000-0002");
            fail();
        } catch (VASTException expected) {
        }
    }

    @Test
    public void OfflineConfigIsReadWithinItsRules() throws Exception {
        Init(APP_ID);
        DemoInstaller.InstallDemo();
        File config = new File(UnityInterface.GetBrivalixFolder(), "ads.cfg");
        // The flag is reset by reflection so that the following Init runs as if for the first
        // time.
        Field initialized = OfflineAdServer.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        // Cut off partway: the server is not ready.
        Files.write(config.toPath(), "{\"Placements\":[{\"ID\":\"0000-0000-0001\"".getBytes());
        OfflineAdServer.Init();
        try {
            OfflineAdServer.GetVastForPlacement("0000-0000-0001");
            fail();
        } catch (VASTException expected) {
        }

        // Fields it does not read are passed over.
        Files.write(config.toPath(), "{\"Version\":2,\"Placements\":[{\"ID\":\"0000-0000-0001\",\"Name\":\"Demo\",\"Ads\":[\"DemoAd.xml\"]}]}".getBytes());
        OfflineAdServer.Init();
        // The returned stream is closed at once; getting it without an exception is the whole
        // check.
        OfflineAdServer.GetVastForPlacement("0000-0000-0001").close();
    }

    @Test
    public void DatabaseHasItsEventAndErrorLogs() {
        SQLiteDatabase db = new DatabaseDbHelper(game).getWritableDatabase();
        List<String> tables = new ArrayList<>();
        // sqlite_master lists every table the database holds, and the type is passed as a bound
        // argument.
        try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ?", new String[] {"table"})) {
            while (cursor.moveToNext()) tables.add(cursor.getString(0));
        }

        assertTrue(tables.toString(), tables.contains("EventLog") && tables.contains("ErrorLog"));
        // Opening the helper for writing creates Brivalix.db in the app's database folder.
        assertTrue(game.getDatabasePath("Brivalix.db").exists());
    }
}
