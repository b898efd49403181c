package co.brivalix;

import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.UnityInterface;

import org.junit.Test;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.stream.IntStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: LoadAd requests the VAST ad, its scene and its video, and tells Unity. */
public class LoadAdTest extends SdkTest {

    @Test
    public void LoadAdFetchesAdSceneAndVideo() throws Exception {
        Init(APP_ID);

        assertEquals("OnAdReady", LoadAd());
        assertTrue(BrivalixSDK.Ads.GetIsAdReady());
        String vast = Requested("/vast").get(0);
        assertTrue(vast, vast.startsWith("/vast?placeid=" + PLACEMENT + "&ignoreList=&applicationID=" + APP_ID));
        assertTrue(vast.endsWith("transactionID=" + BrivalixSDK.Ads.GetCurrentTransactionDetails().transactionId));
        assertEquals(1, Requested("/scene/StandInTheater.isf").size());
        assertTrue(new File(UnityInterface.GetBrivalixFolder(), "cache/StandInTheater.isf").exists());
        assertTrue(network.Requests().stream().anyMatch(r -> r.method.equals("HEAD") && r.uri.equals("/media/standin.mp4")));
        assertEquals("standin-ad", BrivalixSDK.Ads.GetCurrentTransactionDetails().adId);
    }

    @Test
    public void BadPlacementFormatIsRefused() throws Exception {
        Init(APP_ID);
        for (String placement : new String[] {"1234-5678", "1234-5678-901x", "12345-678-9012"})
            BrivalixSDK.Ads.LoadAd(placement);

        assertFalse(BrivalixSDK.Ads.GetIsAdLoading());
        assertTrue(Requested("/vast").isEmpty());
    }

    @Test
    public void NoAdGivesAdError() throws Exception {
        Init(APP_ID);
        BrivalixSDK.Ads.LoadAd("9999-9999-9999");
        WaitFor(() -> callbacks.contains("OnAdError:Ad failed to load"));

        assertFalse(callbacks.contains("OnAdReady"));
        assertFalse(BrivalixSDK.Ads.GetIsAdLoading());
    }

    @Test
    public void SecondLoadPlaysTheVideoFromTheCache() throws Exception {
        Init(APP_ID);
        LoadAd();
        WaitFor(() -> BrivalixSDK.Ads.GetVideoCache().IsVideoCached(network.Url("media/standin.mp4")));
        int mediaRequests = Requested("/media").size();
        Init(APP_ID);

        assertEquals("OnAdReady", LoadAd());
        assertEquals(mediaRequests, Requested("/media").size());
        assertTrue(BrivalixSDK.Ads.GetCurrentTransactionDetails().wasLocalAdCacheHit);
    }

    @Test
    public void ProxyServesTheVideoOnItsLocalPort() throws Exception {
        Init(APP_ID);
        LoadAd();
        DataSource played = shadowOf(BrivalixSDK.Ads.Preload.adPlayer.GetMediaPlayer()).getDataSource();
        // The player is given the proxy's local port, not the ad server.
        String proxied = IntStream.range(12808, 13000).mapToObj(port -> "http://127.0.0.1:" + port + "/standin.mp4")
                .filter(uri -> DataSource.toDataSource(uri).equals(played)).findFirst().get();

        assertEquals(network.Url("media/standin.mp4"), BrivalixSDK.Ads.Preload.adPlayer.GetCurrentMediaURL());
        try (InputStream in = new URL(proxied).openStream()) {
            assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/Offline/debug.mp4")), in.readAllBytes());
        }
    }

    @Test
    public void AdServerCookieIsKeptAcrossARestart() throws Exception {
        Init(APP_ID);
        LoadAd();
        Init(APP_ID);
        LoadAd();

        String cookie = network.Requests().stream().filter(r -> r.uri.startsWith("/vast")).skip(1).findFirst().get().cookie;
        assertTrue(String.valueOf(cookie), cookie != null && cookie.contains("standin-user="));
        assertTrue(new File(UnityInterface.GetBrivalixFolder(), "cfgstore").length() > 0);
    }
}
