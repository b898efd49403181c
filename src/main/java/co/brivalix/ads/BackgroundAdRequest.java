/*
 * Loads an ad on a low-priority background thread. It fetches a VAST response with retries and
 * hands it to a VASTAdPlayer, which starts buffering the video. Meanwhile it fetches the 3D scene
 * from cache or network, then blocks until the player is prepared. Its stopwatches live on the
 * SDK's current transaction details, which VASTAdPlayer also writes. On success it fires a
 * load-diagnostic analytics event and notifies the optional listener. Every failure path ends in
 * OnAdFailedToLoad instead, so the listener is only called on success.
 */
package co.brivalix.ads;

import android.content.Context;

import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.sceneformat.SceneFile;
import co.brivalix.utilities.Stopwatch;
import co.brivalix.vast.VASTException;
import co.brivalix.vast.VASTRequest;
import co.brivalix.vast.VASTResponse;
import co.brivalix.vast.extensions.BrivalixSceneExtension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Handles off-UI thread ad loading. Load blocks until an ad response and corresponding
 * scene file has been loaded. A request can optionally subscribe to a listener for callback.
 */
public class BackgroundAdRequest extends Thread {
	
	/**
	 * Retry budget for VAST failures with code 300 or 303; with 10 the request is attempted at
	 * most 11 times.
	 */
	public static final int maxRetries = 10;
	
	private String placementId;
	private String sceneUrl;
	private String url;
	private Context context;
	/**
	 * Written by the loading thread and read by others through IsPreloadDone, hence volatile.
	 */
	private volatile Boolean preloadDone = false;
	private IPreloadAdFinishedListener listener;
	/**
	 * Number of VAST retries made, reported in the diagnostic event.
	 */
	private int vastRetries = 0;
	
	/**
	 * Retrieved 3D scene file handle.
	 */
	public SceneFile sceneFile;
	/**
	 * Reference to the video decoder.
	 */
	public VASTAdPlayer adPlayer;
	
	public VASTResponse vastResponse;
	
	/**
	 * Create a new ad preload thread. It must eventually be started.
	 * @param url URL to load VAST from
	 */
	public BackgroundAdRequest(String url, String sceneUrl,
			String placementId, Context context, IPreloadAdFinishedListener listener){
		this.context = context;
		this.url = url;
		this.sceneUrl = sceneUrl;
		this.listener = listener;
		this.placementId = placementId;
	}
	
	private void GetVastResponse() throws VASTException {
		List<String> wrapperIds = new ArrayList<String>();
		GetVastResponse(wrapperIds, maxRetries);
	}
	
	/**
	 * Recursive retry: each failure with code 300 or 303 adds the current transaction's ad id to
	 * wrapperIds, passes the list to the next request and recurses with one fewer try. Starting at
	 * 10, calls run with tries 10 down to 0, and the failure at 0 is rethrown, as is any other
	 * code.
	 */
	private void GetVastResponse(List<String> wrapperIds, int tries) throws VASTException {
		if(wrapperIds == null){
			wrapperIds = new ArrayList<String>();
		}
		try {
        	vastResponse = VASTRequest.RequestFromInternet(url, placementId, wrapperIds);
    	} catch(VASTRequest.NoAdException ex){
    		BrivalixSDK.Log.e("No ad, reason:" + ex.errorCode);
    		
    		if((ex.errorCode == 303 || ex.errorCode == 300) && tries > 0){
    			vastRetries++;
    			wrapperIds.add(BrivalixSDK.Ads.GetCurrentTransactionDetails().adId);
    			GetVastResponse(wrapperIds, tries - 1);
    		} else {
    			throw ex;
    		}
    	}
	}
	
	public Boolean IsPreloadDone(){
		return preloadDone;
	}
	
	public void PerformLoad() {
		AdTransactionDetails transaction = BrivalixSDK.Ads.GetCurrentTransactionDetails();
		
		 // The total timer covers everything, including the wait for video preparation further
		 // down.
		 transaction.totalLoadTimer = new Stopwatch();
		 android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
		
         try {
        	 transaction.vastLoadTimer = new Stopwatch();
        	 
        	 GetVastResponse();
        	 
        	 transaction.vastLoadTimer.Stop();
        	 
        	 // Creating and loading the player also starts the transaction's mediaLoadTimer, which
        	 // is stopped after WaitForPrepare; the scene below is fetched while the stream
        	 // buffers.
        	 adPlayer = new VASTAdPlayer();
        	 adPlayer.LoadVastResponse(vastResponse, context);
        	 
        	 transaction.sceneLoadTimer = new Stopwatch();
        	 
        	 BrivalixSceneExtension sceneInfo = vastResponse.GetSceneInfo();
        	 
        	 // Without a scene extension in the response, the constructor's scene URL and a fixed
        	 // cache name are used; the cache file name is always the id plus .isf.
        	 String sceneUri = sceneInfo == null ? sceneUrl : sceneInfo.text;
        	 String sceneId = sceneInfo == null ? "SceneCache" : sceneInfo.name;
        	 
        	 sceneFile = BrivalixSDK.SceneCache.GetSceneFileFromCacheThenInternet(sceneId + ".isf", sceneUri);

        	 transaction.sceneLoadTimer.Stop();
        	 
         } catch (VASTException ex) {
        	 ex.printStackTrace();
        	 BrivalixSDK.HandleError(ex);
        	 BrivalixSDK.Ads.OnAdFailedToLoad(this, ex);
        	 return;
		}
         
         // Blocks until buffering and preparation finish or fail; readiness must be checked
         // afterwards because failures only release the wait.
         adPlayer.WaitForPrepare();
         
         if(!adPlayer.GetIsReadyForPlayback()){
        	 VASTException ex = new VASTException("Ad Video failed to load", null);
        	 BrivalixSDK.Ads.OnAdFailedToLoad(this, ex);
        	 return;
         }
         
         transaction.mediaLoadTimer.Stop();
         
         // Marked done before analytics and the listener run, so callers polling IsPreloadDone see
         // it as soon as loading completes.
         preloadDone = true;
         transaction.totalLoadTimer.Stop();
         
         HashMap<String, Object> debugData = new HashMap<String, Object>();
         debugData.put("LoadtimeTotal", transaction.totalLoadTimer.GetDurationMs());
         debugData.put("LoadtimeVAST", transaction.vastLoadTimer.GetDurationMs());
         debugData.put("LoadtimeScene", transaction.sceneLoadTimer.GetDurationMs());
         debugData.put("LoadtimeMedia", transaction.mediaLoadTimer.GetDurationMs());
         debugData.put("WrapperDepth", vastResponse.GetWrapperCount());
         debugData.put("VASTRetries", vastRetries);
         
         debugData.put("WasLocalAdCacheHit", transaction.wasLocalAdCacheHit);
         debugData.put("LocalAdCacheSize", transaction.localAdCacheSize);
         debugData.put("MediaSize", transaction.mediaSize);
         
         VASTAnalyticsEvent event = new VASTAnalyticsEvent("AdLoadDiagnostic", debugData);
         BrivalixSDK.Analytics.FireEvent(event);
         
         if(listener != null){
        	 listener.OnPreloadAdFinished(this);
         }
	}
	
	@Override
	public void run() {
		 // Java-level priority, on top of the Android process priority set in PerformLoad.
		 Thread.currentThread().setPriority(MIN_PRIORITY);
		 
		 // Any unexpected throwable, including one from the listener, is reported as a load
		 // failure.
		 try {
			 PerformLoad();
		 } catch(Throwable ex){
			 ex.printStackTrace();
			 BrivalixSDK.Ads.OnAdFailedToLoad(this, new VASTException("Ad failed to load", ex));
		 }
	}

}
