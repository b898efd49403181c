/*
 * Base for one-time VAST tracking pings. Subclasses supply BuildURL, and FireEvent sends the built
 * URL through VASTEventPingThread once per instance. ReplaceMacros fills in the playhead, a random
 * cache-buster, the encoded media URL and the transaction id.
 */
package co.brivalix.vast;

import android.net.Uri;

import co.brivalix.ads.AdPlaybackInfo;
import co.brivalix.sdk.BrivalixSDK;

import java.util.Random;

public abstract class AdEvent {

	public static final String IMMERSVTXID_MACRO = "[IMMERSVTXID]";
	public static final String ASSETURI_MACRO = "[ASSETURI]";
	public static final String CACHEBUSTING_MACRO = "[CACHEBUSTING]";
	public static final String CONTENTPLAYHEAD_MACRO = "[CONTENTPLAYHEAD]";
	public static final String ERRORCODE_MACRO = "[ERRORCODE]";
	private Boolean fired = false;

	protected String ReplaceMacros(String url, AdPlaybackInfo context) {
		if (url.indexOf(CONTENTPLAYHEAD_MACRO) >= 0) {
			// The playhead is formatted from the context's milliseconds into the time string that
			// VAST macros use.
			url = url.replace(CONTENTPLAYHEAD_MACRO, XMLUtilities
					.MillisecondsToHMSmS(context.playheadMillis));
		}

		if (url.indexOf(CACHEBUSTING_MACRO) >= 0) {
			Random rand = new Random();
			// A fresh value from 0 to 99,999,998 on each call keeps repeated pings distinct.
			int rval = rand.nextInt(99999999);

			url = url.replace(CACHEBUSTING_MACRO, Integer.toString(rval));
		}

		if (url.indexOf(ASSETURI_MACRO) >= 0) {
			// Encoding stops the media URL's own separators from breaking the tracking URL.
			url = url.replace(ASSETURI_MACRO, Uri.encode(context.mediaUrl));
		}
		
		if(url.indexOf(IMMERSVTXID_MACRO) >= 0) {
			url = url.replace(IMMERSVTXID_MACRO, BrivalixSDK.Ads.GetCurrentTransactionDetails().transactionId);
		}

		return url;
	}

	protected String BuildURL(AdPlaybackInfo context) { return null; }
	
	public void FireEvent(AdPlaybackInfo context) {
		// Subclasses that keep their own flag still pass through this one, so the ping goes out at
		// most once.
		if (!fired) {
			VASTEventPingThread.PingURL(BuildURL(context));
			fired = true;
		}
	}
}
