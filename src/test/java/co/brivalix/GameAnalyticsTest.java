package co.brivalix;

import co.brivalix.sdk.UnityInterface;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 2: the game's analytics calls reach the analytics server with the blobs the config names. */
public class GameAnalyticsTest extends SdkTest {

    @Test
    public void GameCallsArePostedWithTheirBlobs() throws Exception {
        Init(APP_ID);
        UnityInterface.SubmitGameState("level", 3);
        UnityInterface.SubmitGameState("speed", 2.5f);
        UnityInterface.SubmitGameState("ratio", 0.5);
        UnityInterface.SubmitGameState("hero", "knight");
        UnityInterface.SubmitGameState("boss", true);
        // Thirty frame times of 0.05 seconds each; the assertions below expect 20 of them to be
        // counted as BadFrames in the PerformanceData blob.
        float[] frames = new float[30];
        Arrays.fill(frames, 0.05f);
        UnityInterface.SubmitPerformanceData(frames, 0);
        UnityInterface.SubmitComfortRating(4, "fine");
        UnityInterface.OnHMDRemoval();
        UnityInterface.OnHMDRemoval(1f, 9f, 2f);
        UnityInterface.OnQuit();
        // SessionEnd comes from OnQuit, the last call, so the test waits on it before reading the
        // other posts.
        WaitFor(() -> !Posted("SessionEnd").isEmpty());

        String comfort = Posted("ComfortWidget").get(0);
        assertTrue(comfort, comfort.contains("\"ComfortLevel\":4"));
        for (String value : new String[] {"\"level\":3", "\"speed\":2.5", "\"ratio\":0.5", "\"hero\":\"knight\"", "\"boss\":true"})
            assertTrue(value, comfort.matches(".*\\{\"type\":\"GameState\"[^}]*" + value.replace(".", "\\.") + ".*"));
        assertTrue(comfort, comfort.contains("{\"type\":\"PerformanceData\",") && comfort.contains("\"BadFrames\":20"));
        assertEquals(2, Posted("HMDRemoval").size());
        assertTrue(Posted("HMDRemoval").get(1).contains("\"accel_y\":9"));
        assertTrue(Posted("SessionEnd").get(0).contains("{\"type\":\"SessionData\""));
    }

    @Test
    public void EventConfigTurnsEventsOffAndNamesTheirBlobs() throws Exception {
        network.events = "[{\"Name\":\"ComfortWidget\",\"Enabled\":\"False\",\"Data Blobs\":[]},"
                + "{\"Name\":\"HMDRemoval\",\"Enabled\":\"True\",\"Data Blobs\":[\"GameState\"]}]";
        Init(APP_ID);
        UnityInterface.SubmitGameState("level", 3);
        UnityInterface.SubmitComfortRating(1, "sick");
        UnityInterface.OnHMDRemoval();
        WaitFor(() -> !Posted("HMDRemoval").isEmpty());

        // Events go out in order, so a ComfortWidget post would have come first.
        assertTrue(Posted("ComfortWidget").isEmpty());
        assertTrue(Posted("HMDRemoval").get(0).endsWith("\"Dependencies\":[\"GameState\"]}],\"data\":[{\"type\":\"GameState\",\"level\":3}]}"));
    }
}
