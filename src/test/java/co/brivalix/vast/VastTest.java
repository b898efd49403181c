/*
 * Checks the VAST rules ad loading depends on, in two ways: by loading a full ad through Init and
 * LoadAd and reading BrivalixSDK.Ads.Preload.vastResponse, and by parsing small Extensions
 * snippets directly with Extension.ParseExtensions. Billable and progress points are driven by
 * feeding UpdateTrackingTime playback snapshots built by At. Wrapper chains are requested with
 * VASTRequest.RequestFromInternet, whose refusals arrive as NoAdException carrying a VAST error
 * code.
 */
package co.brivalix.vast;

import co.brivalix.SdkTest;
import co.brivalix.ads.AdPlaybackInfo;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.vast.endcard.ApplicationMetadata;
import co.brivalix.vast.extensions.BillableEvent;
import co.brivalix.vast.extensions.BrivalixEndcard;
import co.brivalix.vast.extensions.Extension;
import co.brivalix.vast.extensions.VideoButton;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The VAST rules that loading rests on: extensions, the billable point, wrappers, progress. */
public class VastTest extends SdkTest {

    @Test
    public void InLineExtensionsGiveWhatTheAdNeeds() throws Exception {
        Init(APP_ID);
        LoadAd();
        VASTResponse response = BrivalixSDK.Ads.Preload.vastResponse;

        assertEquals("market://details?id=com.example.standin", response.GetApplicationMetadata().GetStoreURI().toString());
        // The scene extension's text is the scene URL and its name attribute is the scene name.
        assertEquals(network.Url("scene/StandInTheater.isf"), response.GetSceneInfo().text);
        assertEquals("StandInTheater", response.GetSceneInfo().name);
        BrivalixEndcard endcard = (BrivalixEndcard) response.FindExtension("BrivalixEndcard");
        assertEquals(network.Url("endcard"), endcard.url);
        // The endcard's Duration 3 must parse to exactly 3 seconds; the delta of 0 allows no
        // rounding.
        assertEquals(3f, endcard.duration, 0f);
        assertEquals("{\"title\":\"Stand-in game\"}", endcard.jsonData);
        // FindExtension looks extensions up by their type attribute; SkipButton's offset="1"
        // becomes one second.
        assertEquals(1f, ((VideoButton) response.FindExtension("SkipButton")).offsetSeconds, 0f);
        assertEquals("LikeButton", response.FindExtension("LikeButton").GetExtensionName());
        assertTrue(response.GetBillableEvent() != null);
    }

    @Test
    public void AppWithoutAKnownStoreHasNoStoreLink() throws Exception {
        // Both a missing Store element and a store the SDK does not know must give no store URI;
        // the store string is used as the assertion message to tell the two cases apart.
        for (String store : new String[] {"", "<Store>Elsewhere</Store>"}) {
            String xml = "<Extensions><Extension type=\"AppMetaData\"><Name>Game</Name>" + store + "<AppID>com.example.game</AppID></Extension></Extensions>";
            // The single Extension child is the first entry of the parsed list.
            ApplicationMetadata app = (ApplicationMetadata) Extension.ParseExtensions(DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes())).getDocumentElement()).get(0);
            assertTrue(store, app.GetStoreURI() == null);
        }
    }

    @Test
    public void BillableEventOccursOncePlaybackReachesItsPoint() throws Exception {
        // Worked numbers: 50% of a 2000 ms ad is 1000 ms, so 900 ms is short of it and 1000 ms
        // reaches it.
        BillableEvent half = Billable("50%");
        half.UpdateTrackingTime(At(900, 2000));
        assertFalse(half.GetBillableEventHasOccurred());
        half.UpdateTrackingTime(At(1000, 2000));
        // Seeking back to 100 ms must not undo the event; once it has occurred it stays so.
        half.UpdateTrackingTime(At(100, 2000));
        assertTrue(half.GetBillableEventHasOccurred());

        // A timecode offset is absolute: 5000 ms whatever the 30 s length, so 4999 ms is one
        // millisecond short.
        BillableEvent fiveSeconds = Billable("00:00:05.000");
        fiveSeconds.UpdateTrackingTime(At(4999, 30000));
        assertFalse(fiveSeconds.GetBillableEventHasOccurred());
        fiveSeconds.UpdateTrackingTime(At(5000, 30000));
        assertTrue(fiveSeconds.GetBillableEventHasOccurred());
    }

    @Test
    public void WrappersAreFollowedWithinTheirRules() throws Exception {
        // Set before Init so the config it fetches carries a wrapper limit of 2.
        network.maxWrapperDepth = 2;
        Init(APP_ID);
        LoadAd();

        // wrap/2 leads through wrap/1 to the inline ad: two wrappers, exactly at the limit, are
        // followed.
        assertEquals(2, VASTRequest.RequestFromInternet(network.Url("wrap/2"), PLACEMENT, new ArrayList<String>()).GetWrapperCount());
        // Three wrappers exceed the limit of 2; 302 is the VAST error code for a reached wrapper
        // limit.
        assertNoAd(network.Url("wrap/3"), 302);
        // A URL that wraps itself is refused with 300, the general wrapper error, not the depth
        // code 302, so it is not merely cut off by counting.
        assertNoAd(network.Url("loop"), 300);
        // This wrapper sets followAdditionalWrappers="false" yet points at wrap/1, another
        // wrapper, so following it is refused with 300.
        assertNoAd(network.Url("wrap/2/nofollow"), 300);
    }

    @Test
    public void PercentageProgressEventFiresAtItsPoint() throws Exception {
        Init(APP_ID);
        LoadAd();
        TrackingEvent progress = BrivalixSDK.Ads.Preload.vastResponse.GetCreative().timeBasedEvents.stream()
                .filter(e -> e.eventName.equals("progress")).findFirst().get();

        // The progress offset is 10% of 2000 ms, that is 200 ms; 100 ms is short of it.
        progress.UpdateTrackingTime(At(100, 2000));
        // No request is expected here, so a fixed wait gives a wrongly fired ping time to arrive
        // before checking.
        Thread.sleep(200);
        assertTrue(Requested("/track/progress").isEmpty());
        // 300 ms passes the 200 ms point, and exactly one tracking request must follow.
        progress.UpdateTrackingTime(At(300, 2000));
        WaitFor(() -> Requested("/track/progress").size() == 1);
    }

    /**
     * Fails the test if url yields an ad; otherwise checks the NoAdException's VAST error code.
     * The url is used as the message so a failure names its case.
     */
    private void assertNoAd(String url, int errorCode) throws Exception {
        try {
            VASTRequest.RequestFromInternet(url, PLACEMENT, new ArrayList<String>());
            fail(url);
        } catch (VASTRequest.NoAdException e) {
            assertEquals(url, errorCode, e.errorCode);
        }
    }

    private static BillableEvent Billable(String offset) throws Exception {
        // One BillableEvent extension with the given offset, inside the Extensions root that
        // ParseExtensions expects.
        String xml = "<Extensions><Extension type=\"BillableEvent\" offset=\"" + offset + "\"/></Extensions>";
        List<Extension> parsed = Extension.ParseExtensions(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes())).getDocumentElement());
        return (BillableEvent) parsed.get(0);
    }

    /**
     * Sets only the playhead and the length; every other field keeps its default.
     */
    private static AdPlaybackInfo At(int playheadMillis, int lengthMillis) {
        AdPlaybackInfo info = new AdPlaybackInfo();
        info.playheadMillis = playheadMillis;
        info.lengthMillis = lengthMillis;
        return info;
    }
}
