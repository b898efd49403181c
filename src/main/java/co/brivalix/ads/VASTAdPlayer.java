/*
 * Plays the video of a VAST linear creative through an Android MediaPlayer fed by a stream source,
 * and reports progress back to the VAST response for tracking. Calls must run in order.
 * LoadVastResponse sets up the stream, the player and two latches. WaitForPrepare then blocks the
 * loading thread until the stream is buffered and the player prepared, or until an error releases
 * it. PlayVastResponse starts playback, after which the scene calls OnTick each frame to update
 * the playhead, tracking times and stall detection. MediaPlayer and stream-source callbacks signal
 * the waiting thread through the latches and flags.
 */
package co.brivalix.ads;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.renderer.Scene;
import co.brivalix.sdk.renderer.SceneObject;
import co.brivalix.sdk.streaming.IStreamSource;
import co.brivalix.sdk.streaming.StreamSourceFactory;
import co.brivalix.utilities.Event;
import co.brivalix.utilities.IEventListener;
import co.brivalix.utilities.Stopwatch;
import co.brivalix.vast.VASTException;
import co.brivalix.vast.VASTResponse;
import co.brivalix.vast.creatives.Creative;
import co.brivalix.vast.creatives.Linear;
import co.brivalix.vast.extensions.VideoButton;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * Handles decoding/loading/playback of the video for a VAST response.
 */
public class VASTAdPlayer 
	extends SceneObject
	implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener {
	
	private static final String debugMediaPath = "/data/brivalix/debug.mp4";
	
	/**
	 * Underlying media player used for ad playback.
	 */
	private MediaPlayer mediaPlayer;
	
	/**
	 * Has ad playback been started?
	 */
	private boolean isStarted = false;
	
	/**
	 * The offset in the current ad, from 0 to 1.
	 */
	private float normalizedOffset = 0;
	
	/**
	 * Consecutive ticks with an unchanged playhead; buffering is declared only after more than
	 * bufferingCountThreshold of them, so brief stalls are ignored.
	 */
	private int stalledTicks = 0;
	private static final int bufferingCountThreshold = 15;
	
	/**
	 * How long the current buffering has lasted. 
	 */
	private float bufferingTime = 0;
	
	/**
	 * Fires when the current video stalls for buffering.
	 */
	public Event bufferingStartedEvent = new Event();
	/**
	 * Fires when the current stream is progressing again and is assumed to have buffered.
	 */
	public Event bufferingStoppedEvent = new Event();
	/**
	 * Fires when buffering has lasted longer than the configured maximum.
	 */
	public Event bufferingTimeoutEvent = new Event();
	
	/**
	 * Is the ad video currently buffering?
	 */
	private boolean isBuffering = false;
	
	/**
	 * Has the ad video stopped playing/finished?
	 */
	private boolean isCompleted = false;
	
	/** Has the ad completed preparing its media file? */
	private CountDownLatch preparedLatch;
	/**
	 * Released when the stream source reports buffering ready or failed, and set to null after a
	 * successful prepare, which is why StopAdLoadOnError null-checks it.
	 */
	CountDownLatch bufferedLatch;
	
	/**
	 * Is the ad player ready for playback.
	 */
	private boolean isReadyForPlayback = false;
	/**
	 * Set on stream or player errors; WaitForPrepare reads it after the latches release to decide
	 * readiness.
	 */
	private boolean adLoadFailed = false;
	
	/**
	 * Actual URL being used for ad.
	 */
	private String currentMediaUrl;
	
	/**
	 * How far through the video are we playing? 
	 */
	private int mediaPlayhead;
		 
	/**
	 * Media file duration (not including ad pre-roll/post-roll)
	 */
	private int mediaDuration;

	/**
	 * Duration reported when the media player finished preparing.
	 */
	private long preparedDuration;
	
	/**
	 *  The current VAST response.
	 */
	private VASTResponse vastResponse;
	
	/**
	 * The current ad creative.
	 */
	private Creative creative;
	
	private float bufferSize;
	
	private AdPlaybackInfo playbackInfo;
	
	private boolean isStereo;
	private boolean is360;
		
	private VideoButton skipButton;
	
	private MediaPlayer.OnCompletionListener completionListener;
	
	private IStreamSource streamSource;
	
	/**
	 * Detects stalls by comparing the playhead between ticks, and fires the buffering
	 * started/stopped/timeout events.
	 */
	private void HandleBufferingDetection(float timeDelta, int lastPlayhead, int currentPlayhead){
		if(!isStarted){
			return;
		}
		
		// A tick counts as stalled when the playhead did not move and is not at the prepared
		// duration, so resting at the end of the video is not buffering. With a threshold of 15,
		// the 16th stalled tick starts buffering, and from then on each stalled tick adds its
		// delta to bufferingTime.
		if(lastPlayhead == currentPlayhead && currentPlayhead != preparedDuration){
			stalledTicks++;
			
			if(stalledTicks > bufferingCountThreshold){
				if(!isBuffering){
					isBuffering = true;
					BrivalixSDK.Log.i("Buffering started");
					bufferingStartedEvent.Fire();
				}
				bufferingTime += timeDelta;
				
				// The timeout fires on every stalled tick once the limit is exceeded, not just
				// once, until the playhead moves again.
				if(bufferingTime > BrivalixSDK.GetCurrentConfiguration().GetMaxBufferingTime()){
					bufferingTimeoutEvent.Fire();
				}
			}
		} else {
			// Any movement resets the stall count and, if buffering was active, clears the
			// accumulated time before firing the stopped event.
			stalledTicks = 0;
			if(isBuffering){
				isBuffering = false;
				bufferingTime = 0;
				BrivalixSDK.Log.i("Buffering stopped");
				bufferingStoppedEvent.Fire();
			}
		}
	}
	
	/**
	 * Matches whole dot-separated tokens only: a URL ending in ad.stereo360.mp4 is both stereo and
	 * 360, ad.360.mp4 is 360 only, and ad360.mp4 is neither.
	 */
	private boolean ParseURLFor360(String url){
		String[] chunks = url.split("\\.");
		for(String s : chunks){
			if(s.equals("360") || s.equals("stereo360")){
				return true;
			}
		}
		
		return false;
	}
	
	private boolean ParseURLForStereo(String url){
		String[] chunks = url.split("\\.");
		for(String s : chunks){
			if(s.equals("stereo") || s.equals("stereo360")){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Marks the ad load as failed and releases anything waiting in WaitForPrepare.
	 */
	final void StopAdLoadOnError(){
		BrivalixSDK.Log.e("Ad load failed due to error");
		isReadyForPlayback = false;
		adLoadFailed = true;
		
		// Releasing both latches lets WaitForPrepare return instead of waiting for a signal that
		// will not come; adLoadFailed then keeps it from marking the player ready.
		preparedLatch.countDown();
		if(bufferedLatch != null){
			bufferedLatch.countDown();
		}
	}
	
	/**
	 * Can the current ad be skipped? Depends on whether it's linear or not, and what the skip rules are. 
	 */
	public boolean CanSkipCurrentAd(){
		 int offset = GetSkipOffset();
		 // Example: with a skip offset of 5000 ms, skipping is allowed once the playhead reaches
		 // 5000 ms; an offset of -1 never allows it.
		 return offset >= 0 && mediaPlayhead >= offset;
	}
	
	public void CheckAndFireViewEvent(){
		
	}
	
	/**
	 * Destroy the underlying media player and its resources.
	 */
	public void DestroyMediaPlayer(){
		// The stream source is only torn down together with an existing player; afterwards the
		// player is null, so a repeat call does nothing.
		if(mediaPlayer != null){
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			if(streamSource != null){
				streamSource.DestroyStream();
				streamSource = null;
			}
		}
	}

	/**
	 * How far the current ad has been buffered, from 0 to 1.
	 */
	public float GetBufferSize() {
		return bufferSize;
	}

	public String GetCurrentMediaURL(){
		return currentMediaUrl;
	}
	
	public boolean GetIs360(){
		return is360;
	}
	
	/**
	 * Is the current ad video buffering?
	 */
	public boolean GetIsBuffering(){
		return isBuffering;
	}
	
	/**
	 * Has the current media file been prepared to play back yet?
	 */
	public boolean GetIsReadyForPlayback() {
		return isReadyForPlayback;
	}

	public boolean GetIsStereo(){
		return isStereo;
	}
	
	public int GetMediaDuration(){
		return mediaDuration;
	}
	
	/**
	 * The current media player instance being used for ad playback.
	 */
	public MediaPlayer GetMediaPlayer(){
		return mediaPlayer;
	}
	
	/**
	 * Current playback position in the ad video, in milliseconds.
	 */
	public int GetMediaPlayhead(){
		return mediaPlayhead;
	}
	
	/**
	 * The current ad video normalized playback offset.
	 */
	public float GetNormalizedOffset() {
		return normalizedOffset;
	}
	
	
	/**
	 * When the current ad creative allows skipping, how long from the start should the ad run before allowing it? This is an absolute value,
	 * to convert it to a normalized position from 0 to 1 you can divide by the media duration.
	 * @return milliseconds offset, or -1 if no skip button can be shown.
	 */
	public int GetSkipOffset(){
		
		// A null creative also fails instanceof, so this returns -1 before any ad is loaded.
		if(!((creative) instanceof Linear)){
			return -1;
		}
		
		// A skip-button extension overrides the creative's own skip offset; for example, 2.5
		// seconds becomes 2500 ms.
		if(skipButton != null){
			return (int)(skipButton.offsetSeconds * 1000);
		}
		
		Linear linear = (Linear)creative;
		return linear.hasSkipOffset == false ? -1 : linear.skipOffsetMs;
	}
	
	/**
	 * Load an ad from a VAST response. If there is no ad found the exception is thrown.
	 * @param response A parsed VAST response.
	 * @throws VASTException No ad found or other error decoding the XML/loading the ad.
	 */
	public void LoadVastResponse(VASTResponse response, Context context) throws VASTException {
		
		// Resetting isStarted lets PlayVastResponse start this new ad.
		isStarted = false;
		
		vastResponse = response;
		Linear linear = response.GetCreative();
		if(linear == null){
			throw new VASTException("No creative found", null);
		}
		
		creative = linear;
		
		// Fresh latches for each load; both must exist before the stream source can fire its
		// events.
		preparedLatch = new CountDownLatch(1);
		bufferedLatch = new CountDownLatch(1);
		
		String mediaUrl = linear.GetVideoURL();
		
		streamSource = StreamSourceFactory.GetStreamSourceFromURI(mediaUrl);
		// One-shot listeners: buffering ready releases WaitForPrepare's first wait, and buffering
		// failure aborts the load through StopAdLoadOnError.
		streamSource.GetBufferingReadyEvent().Add(new IEventListener() {
			
			@Override
			public void OnEvent(Object... args) {
				bufferedLatch.countDown();
			}
			
			@Override
			public boolean GetIsOneShot() {
				return true;
			}
		});
		streamSource.GetBufferingFailedEvent().Add(new IEventListener() {
			
			@Override
			public void OnEvent(Object... args) {
				StopAdLoadOnError();
			}
			
			@Override
			public boolean GetIsOneShot() {
				return true;
			}
		});
		
		// Buffering begins here, before the MediaPlayer exists; WaitForPrepare calls prepareAsync
		// only after buffering is ready.
		streamSource.PrepareStream();
		
		skipButton = (VideoButton) response.FindExtension(VideoButton.SKIP_BUTTON);
		
		// Detect stereo/360 video from dot-separated tokens in the media URL.
		isStereo = ParseURLForStereo(mediaUrl);
		is360 = ParseURLFor360(mediaUrl);
		
		playbackInfo = new AdPlaybackInfo();
		playbackInfo.mediaUrl = mediaUrl;
		playbackInfo.playheadMillis = 0;
		
		// Prepared, completion and error listeners are attached now; the info listener is added in
		// onPrepared and the buffering-update listener after a successful WaitForPrepare.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		
		BrivalixSDK.Log.i("Ad video URL:" + mediaUrl);
		
		try {
			// The player reads from the stream source's URI, not from the raw media URL.
			mediaPlayer.setDataSource(streamSource.GetURI());
			currentMediaUrl = mediaUrl;
			// Starts the media load timer that BackgroundAdRequest stops after preparation; it is
			// only started once the data source has been accepted.
			BrivalixSDK.Ads.GetCurrentTransactionDetails().mediaLoadTimer = new Stopwatch();
		} catch (IllegalArgumentException e) {
			throw new VASTException("Invalid media file", e);
		} catch (SecurityException e) {
			throw new VASTException("Invalid media file", e);
		} catch (IllegalStateException e) {
			throw new VASTException("Invalid media file", e);
		} catch (IOException e) {
			throw new VASTException("Invalid media file", e);
		}
	}
	
	@Override
	public void OnCreate(Scene scene) {
		super.OnCreate(scene);
	}
	
	@Override
	public void OnTick(float timeDelta){
		if(!isStarted || isCompleted){
			return;
		}
		
		// The previous playhead must be read before it is overwritten, because stall detection
		// compares the two.
		int lastPlayhead = playbackInfo.playheadMillis;
		mediaPlayhead = mediaPlayer.getCurrentPosition();
		playbackInfo.playheadMillis = mediaPlayhead;
		// Example: 15000 ms into a 30000 ms video gives 0.5.
		normalizedOffset = (float)mediaPlayhead / mediaDuration;
		CheckAndFireViewEvent();
		vastResponse.UpdateTrackingTime(playbackInfo);
		
		HandleBufferingDetection(timeDelta, lastPlayhead, mediaPlayhead);
	}
	
	/**
	 * Starts ad playback. Has no effect if already started.
	 */
	public void PlayVastResponse(){
		if(!isStarted){
			isStarted = true;
		} else {
			return;
		}
		
		BrivalixSDK.Log.v("STREAM URI:" + streamSource.GetURI());
		mediaPlayer.setVolume(1, 1);
		
		// The playhead resets so the first tick compares against zero; the duration is read after
		// start and feeds normalizedOffset.
		mediaPlayhead = 0;
		playbackInfo.playheadMillis = 0;
		mediaPlayer.start();
		mediaDuration = mediaPlayer.getDuration();
		BrivalixSDK.Log.v("Creative duration:" + mediaDuration);
	}
	
	public void SetOnCompletionListener(MediaPlayer.OnCompletionListener listener){
		this.completionListener = listener;
	}
	
	/**
	 * Blocks until the stream is buffered and the media player has prepared the media file,
	 * or the ad fails to load or buffer.
	 */
	public void WaitForPrepare(){
		BrivalixSDK.Log.v("LoadingDebug:Starting wait for prepare");
		try {
			// Wait for the stream to be buffered, then we start preparing the MediaPlayer
			bufferedLatch.await();
			BrivalixSDK.Log.v("LoadingDebug:Buffered");
			
			// If buffering failed, StopAdLoadOnError has already released preparedLatch, so the
			// wait below returns at once and adLoadFailed blocks readiness.
			mediaPlayer.prepareAsync();
			preparedLatch.await();
			BrivalixSDK.Log.v("LoadingDebug:Prepared");
			
			if(!adLoadFailed){
				mediaPlayer.setOnBufferingUpdateListener(this);
				isReadyForPlayback = true;
				// Nulling the latch keeps a later error from counting down a spent latch; on
				// failure or interruption readiness stays false, which the caller must check.
				bufferedLatch = null;
			}
		} catch (InterruptedException e) {
			isReadyForPlayback = false;
		}
	}
	
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		BrivalixSDK.Log.i("onBuffering:" + percent);
		// MediaPlayer reports 0 to 100; for example, 45 becomes 0.45.
		bufferSize = percent / 100f;
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Muting and setting isCompleted stop further tick processing before the complete tracking
		// event and the external listener run.
		mediaPlayer.setVolume(0, 0);
		isCompleted = true;
		vastResponse.FireCompleteEvent(playbackInfo);
		if(completionListener != null){
			completionListener.onCompletion(mp);
		}
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		BrivalixSDK.Log.e("Error loading media file");
		StopAdLoadOnError();
		// Returning true marks the error as handled, which in Android's MediaPlayer keeps
		// onCompletion from being called afterwards.
		return true;
	}
	
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		
		switch(what){
		// Impression and view-start tracking fire when the first video frame renders, not when
		// playback is requested.
		case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
			vastResponse.FireImpressionEvent(playbackInfo);
			vastResponse.FireViewStartEvent(playbackInfo);
			break;
		}
		
		return false;
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		// Stored before the latch is released so the waiting thread sees it; stall detection uses
		// it to tell the end of the video from buffering.
		preparedDuration = mediaPlayer.getDuration();
		playbackInfo.lengthMillis = (int) preparedDuration;
		mediaPlayer.setOnInfoListener(this);
		preparedLatch.countDown();
	}

}
