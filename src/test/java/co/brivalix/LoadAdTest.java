package co.brivalix;

import android.media.MediaPlayer;

import co.brivalix.ads.LocalSceneCache;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.UnityInterface;
import co.brivalix.sdk.streaming.CacheStreamSource;
import co.brivalix.sdk.streaming.ProxyStreamPortSource;
import co.brivalix.utilities.IEventListener;
import co.brivalix.vast.VASTCookieStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.AdNetworkStandIn;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.stream.IntStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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
        // The ignore list is empty on a first load, and the query ends with the transaction ID the
        // SDK holds for this load.
        assertTrue(vast, vast.startsWith("/vast?placeid=" + PLACEMENT + "&ignoreList=&applicationID=" + APP_ID));
        assertTrue(vast.endsWith("transactionID=" + BrivalixSDK.Ads.GetCurrentTransactionDetails().transactionId));
        assertEquals(1, Requested("/scene/StandInTheater.isf").size());
        assertTrue(new File(UnityInterface.GetBrivalixFolder(), "cache/StandInTheater.isf").exists());
        // The load probes the video with a HEAD request.
        assertTrue(network.Requests().stream().anyMatch(r -> r.method.equals("HEAD") && r.uri.equals("/media/standin.mp4")));
        assertEquals("standin-ad", BrivalixSDK.Ads.GetCurrentTransactionDetails().adId);
    }

    @Test
    public void BadPlacementFormatIsRefused() throws Exception {
        Init(APP_ID);
        // Each string breaks the pattern of PLACEMENT: too few groups, a letter in a group, and
        // groups of the wrong lengths. None may reach the VAST server or leave a load running.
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
    public void VideoThePlayerCannotOpenGivesAdError() throws Exception {
        Init(APP_ID);
        // MediaPlayer fails on every loopback port that Proxied also scans, so whichever port the
        // proxy gets, opening the video throws.
        IntStream.range(12808, 13000).forEach(port -> ShadowMediaPlayer.addException(
                DataSource.toDataSource("http://127.0.0.1:" + port + "/standin.mp4"), new IOException("no such stream")));

        // The media error reaches Unity first, and the failure of the load as a whole follows it.
        assertEquals("OnAdError:Invalid media file", LoadAd());
        WaitFor(() -> callbacks.contains("OnAdError:Ad failed to load"));
    }

    @Test
    public void VideoErrorAfterPreparingMarksTheAdNotReady() throws Exception {
        Init(APP_ID);
        LoadAd();
        // The error is raised after a successful load, straight through the shadow player's error
        // listener.
        shadowOf(BrivalixSDK.Ads.Preload.adPlayer.GetMediaPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);

        assertFalse(BrivalixSDK.Ads.Preload.adPlayer.GetIsReadyForPlayback());
    }

    @Test
    public void CachedSceneServesWhenTheServerGivesNoDate() throws Exception {
        Init(APP_ID);
        LoadAd();
        // The endcard page is served without a Last-Modified header.
        assertTrue(new LocalSceneCache().GetSceneFileFromCacheThenInternet("StandInTheater.isf", network.Url("endcard")) != null);
    }

    @Test
    public void CachedVideoIsReadyWithoutALoad() throws Exception {
        Init(APP_ID);
        File video = new File(UnityInterface.GetBrivalixFolder(), "video.mp4");
        Files.write(video.toPath(), new byte[] {1, 2, 3});
        boolean[] ready = new boolean[1];
        CacheStreamSource source = new CacheStreamSource(video.getAbsolutePath());
        source.GetBufferingReadyEvent().Add(new IEventListener() {
            @Override public boolean GetIsOneShot() { return true; }
            @Override public void OnEvent(Object[] data) { ready[0] = true; }
        });
        source.PrepareStream();

        assertTrue(ready[0]);
    }

    @Test
    public void SecondLoadPlaysTheVideoFromTheCache() throws Exception {
        Init(APP_ID);
        LoadAd();
        // The video cache fills in after the first load, so the test waits for it before counting
        // media requests.
        WaitFor(() -> BrivalixSDK.Ads.GetVideoCache().IsVideoCached(network.Url("media/standin.mp4")));
        int mediaRequests = Requested("/media").size();
        // A second Init starts the SDK over as a new game would, and the files in the Brivalix
        // folder are kept.
        Init(APP_ID);

        assertEquals("OnAdReady", LoadAd());
        assertEquals(mediaRequests, Requested("/media").size());
        assertTrue(BrivalixSDK.Ads.GetCurrentTransactionDetails().wasLocalAdCacheHit);
    }

    @Test
    public void ProxyServesTheVideoOnItsLocalPort() throws Exception {
        Init(APP_ID);
        LoadAd();
        String proxied = Proxied();

        // The player's media URL stays the ad server's URL, while its data source points at the
        // proxy.
        assertEquals(network.Url("media/standin.mp4"), BrivalixSDK.Ads.Preload.adPlayer.GetCurrentMediaURL());
        try (InputStream in = new URL(proxied).openStream()) {
            assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/Offline/debug.mp4")), in.readAllBytes());
        }
        // Another stream, while this one is open, gets a port of its own.
        int other = ProxyStreamPortSource.GetPort();
        ProxyStreamPortSource.ReturnPort(other);
        assertNotEquals(new URL(proxied).getPort(), other);
    }

    @Test
    public void ProxyServesARangeToItsLastByte() throws Exception {
        // A video longer than the part that the proxy holds back for its end.
        network.Stop();
        network = new AdNetworkStandIn(PLACEMENT, new byte[300 * 1024], APP_ID);
        PointConfigAt(network.Url("config/"));
        Init(APP_ID);
        LoadAd();
        URL url = new URL(Proxied());

        try (Socket socket = new Socket(url.getHost(), url.getPort())) {
            OutputStream out = socket.getOutputStream();
            // A raw request asks for bytes 0 to 1, so the body after the blank line that ends the
            // headers must be exactly two bytes long.
            out.write(("GET " + url.getPath() + " HTTP/1.1\r\nRange: bytes=0-1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            String reply = new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
            assertEquals(2, reply.length() - reply.indexOf("\r\n\r\n") - 4);
        }
    }

    /** The player is given the proxy's local port, not the ad server. */
    private static String Proxied() {
        DataSource played = shadowOf(BrivalixSDK.Ads.Preload.adPlayer.GetMediaPlayer()).getDataSource();
        // Each candidate URL is turned into a DataSource and compared with the one the shadow
        // player was given; get fails the test if none matches.
        return IntStream.range(12808, 13000).mapToObj(port -> "http://127.0.0.1:" + port + "/standin.mp4")
                .filter(uri -> DataSource.toDataSource(uri).equals(played)).findFirst().get();
    }

    @Test
    public void AdServerCookieIsKeptAcrossARestart() throws Exception {
        Init(APP_ID);
        LoadAd();
        Init(APP_ID);
        LoadAd();

        // The second VAST request, made after the restart, must carry the cookie that was set on
        // the first.
        String cookie = network.Requests().stream().filter(r -> r.uri.startsWith("/vast")).skip(1).findFirst().get().cookie;
        assertTrue(String.valueOf(cookie), cookie != null && cookie.contains("standin-user="));
        assertTrue(new File(UnityInterface.GetBrivalixFolder(), "cfgstore").length() > 0);
    }

    @Test
    public void CookiesReachTheHostsTheyAreFor() throws Exception {
        Init(APP_ID);
        VASTCookieStore store = new VASTCookieStore();
        HttpCookie domainCookie = new HttpCookie("user", "1");
        domainCookie.setDomain(".ads.example");
        domainCookie.setPath("/vast");
        store.add(URI.create("http://www.ads.example/vast"), domainCookie);

        // The cookie's domain covers any host under ads.example and its path covers /vast/request,
        // so cdn.ads.example receives it and a host under other.example does not.
        assertEquals(1, store.get(URI.create("http://cdn.ads.example/vast/request")).size());
        assertTrue(store.get(URI.create("http://cdn.other.example/vast")).isEmpty());
    }
}
