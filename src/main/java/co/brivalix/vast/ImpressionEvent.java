/*
 * The impression ping for an ad. The element's trimmed text is the URL template, and its id
 * attribute is kept. Firing pings once and, when the configuration enables ad analytics, also
 * reports a VASTAnalyticsEvent.
 */
package co.brivalix.vast;

import co.brivalix.ads.AdPlaybackInfo;
import co.brivalix.ads.VASTAnalyticsEvent;
import co.brivalix.sdk.BrivalixSDK;

import org.w3c.dom.Node;

public class ImpressionEvent extends AdEvent {

    public Ad ad;
    /**
     * A separate flag from the one in the base class; this one also guards the analytics report.
     */
    private boolean fired = false;
    public String id;
    public String urlTemplate;

    public ImpressionEvent(Node impressionNode, Ad ad) {
        super();

        this.ad = ad;
        this.urlTemplate = impressionNode.getTextContent().trim();
        this.id = XMLUtilities.FindStringAttribute(impressionNode, "id");
    }

    @Override
    protected String BuildURL(AdPlaybackInfo context) {
        return ReplaceMacros(urlTemplate, context);
    }

    @Override
    public void FireEvent(AdPlaybackInfo context) {
        if (!fired) {
            super.FireEvent(context);

            if (BrivalixSDK.GetCurrentConfiguration().GetSendAdAnalyticsEvents()) {
                BrivalixSDK.Analytics.FireEvent(new VASTAnalyticsEvent(this));
            }

            fired = true;
        }
    }
}
