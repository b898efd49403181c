/*
 * Chooses where a video is read from: the cached file when the video cache is enabled and holds
 * the URI, otherwise a ProxyStreamer over the URI. It then records the cache outcome on the
 * current transaction details, if any exist.
 */
package co.brivalix.sdk.streaming;

import co.brivalix.ads.AdTransactionDetails;
import co.brivalix.sdk.BrivalixSDK;

import java.io.File;

/**
 * Helper for generating stream-sources
 */
public class StreamSourceFactory
{
    private StreamSourceFactory()
    {

    }

    public static IStreamSource GetStreamSourceFromURI(String uri)
    {
        boolean isCached = false;
        IStreamSource source;

        // With the cache disabled, the result is always a ProxyStreamer and isCached stays false.
        if (BrivalixSDK.GetCurrentConfiguration().GetAdVideoCacheEnabled())
        {
            BrivalixSDK.Log.i("Constructing stream source for:" + uri);

            if (BrivalixSDK.Ads.GetVideoCache().IsVideoCached(uri))
            {
                File video = BrivalixSDK.Ads.GetVideoCache().GetVideo(uri);
                source = new CacheStreamSource(video.getAbsolutePath());

                isCached = true;
            }
            else
            {
                source = new ProxyStreamer(uri);
            }
        }
        else
        {
            source = new ProxyStreamer(uri);
        }

        AdTransactionDetails details = BrivalixSDK.Ads.GetCurrentTransactionDetails();

        // With no current transaction the cache figures are dropped; on a miss, false is still
        // recorded along with the cache size as it is now.
        if (details != null)
        {
            details.wasLocalAdCacheHit = isCached;
            details.localAdCacheSize = (int) BrivalixSDK.Ads.GetVideoCache().GetCurrentCacheSize();
        }

        return source;
    }
}
