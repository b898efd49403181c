/*
 * Represents a video that is already stored on local disk. Because the whole file is present,
 * buffering always reports 100 percent. PrepareStream checks that the file exists and then fires
 * either the ready event or the failed event on the calling thread. The URI handed to the player
 * is the stored path with a file scheme prefix.
 */
package co.brivalix.sdk.streaming;

import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.utilities.Event;

import java.io.File;

/**
 * Videos can be cached. This stream source exists to abstractly represent
 * a cached video
 */
public class CacheStreamSource implements IStreamSource
{
    private Event bufferingFailedEvent;
    private Event bufferingReadyEvent;
    private final String filePath;

    public CacheStreamSource(String filePath)
    {
        this.filePath = filePath;
        this.bufferingReadyEvent = new Event();
        this.bufferingFailedEvent = new Event();
    }

    @Override
    public void DestroyStream()
    {

    }

    @Override
    public int GetBufferedPercentage()
    {
        // The file is local, so no partial state is ever reported.
        return 100;
    }

    @Override
    public Event GetBufferingFailedEvent()
    {
        return this.bufferingFailedEvent;
    }

    @Override
    public Event GetBufferingReadyEvent()
    {
        return this.bufferingReadyEvent;
    }

    @Override
    public String GetURI()
    {
        return "file:///" + this.filePath;
    }

    @Override
    public void PrepareStream()
    {
        File video = new File(this.filePath);

        if (video.exists())
        {
            // The file length is written into the current transaction details only when a
            // transaction is active. The long length is cast down to int.
            if (BrivalixSDK.Ads.GetCurrentTransactionDetails() != null)
                BrivalixSDK.Ads.GetCurrentTransactionDetails().mediaSize = (int) video.length();
            this.bufferingReadyEvent.Fire();
        }
        else
        {
            this.bufferingFailedEvent.Fire();
        }
    }

}
