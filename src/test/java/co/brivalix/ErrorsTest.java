package co.brivalix;

import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.vast.VASTException;
import co.brivalix.vast.VASTRequest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 7: HandleError logs, posts an Error event, and shows a VASTException to Unity. */
public class ErrorsTest extends SdkTest {

    @Test
    public void VastErrorsReachUnityAndTheAnalyticsServer() throws Exception {
        Init(APP_ID);
        BrivalixSDK.HandleError(new VASTException("Bad ad", null));
        // Subclasses and errors not for display are posted, not shown.
        BrivalixSDK.HandleError(new VASTRequest.NoAdException("No ad here", 303));
        BrivalixSDK.HandleError(new VASTException("Quiet", null), false);
        for (String message : new String[] {"Bad ad", "No ad here", "Quiet"})
            WaitFor(() -> Posted("Error").stream().anyMatch(b -> b.contains("{\"type\":\"ErrorEventData\"") && b.contains(message)));

        // Index 0 holds the OnSuccess from Init, so the one shown error sits at index 1; a size of
        // two proves the other two errors were not shown.
        assertEquals("OnAdError:Bad ad", callbacks.get(1));
        assertEquals(2, callbacks.size());
    }
}
