package co.brivalix.sdk.streaming;

import co.brivalix.utilities.Event;

/**
 * This interface indicates what is required for any class embodying a
 * consumable stream - be it local or over a network
 */
public interface IStreamSource
{
    /**
     * Destroy the underlying resources associated with this instance
     */
    void DestroyStream();

    /**
     * Method for Getting a progress on buffering - scaled between 0 and 100
     */
    int GetBufferedPercentage();

    /**
     * Event fired when stream buffering has failed
     */
    Event GetBufferingFailedEvent();

    /**
     * Event fired when buffering is ready
     */
    Event GetBufferingReadyEvent();

    /**
     * Get the source URI that can be directly consumed by the 3rd party player
     */
    String GetURI();

    /**
     * Begin preparing the stream
     */
    void PrepareStream();
}
