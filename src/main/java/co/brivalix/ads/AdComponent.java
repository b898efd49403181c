/*
 * Drives one ad load-and-show cycle for the SDK. The constructor blocks on a helper thread that
 * fetches the advertising ID, and falls back to placeholder info if that fails or does not finish.
 * LoadAd validates the placement and starts a BackgroundAdRequest, which reports back through
 * OnPreloadAdFinished or OnAdFailedToLoad. ShowAd opens the platform activity, and OnAdFinished
 * stores the result, fires analytics and notifies the Unity interface and any listener. The
 * isAdLoading and isAdReady flags gate which calls are accepted.
 */
package co.brivalix.ads;

import co.brivalix.analytics.AdvertisingIdClient;
import co.brivalix.analytics.AnalyticsEvent;
import co.brivalix.analytics.DataBlob;
import co.brivalix.errorhandling.SDKException;
import co.brivalix.localstore.VideoCache;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.SDKConfig;
import co.brivalix.utilities.AutoResetEvent;
import co.brivalix.vast.VASTException;

import java.util.HashMap;
import java.util.Map;

public class AdComponent implements IPreloadAdFinishedListener{

	/**
	 * Callbacks that mirror the ones sent to the Unity interface; each is invoked just after the
	 * matching Unity call.
	 */
	public interface IAdEventListener{
		public void OnAdReady();
		public void OnAdFinished(AdViewResult result);
		public void OnAdError(String message);
	}

	/**
	 * Created by LoadAd and read by the AdUnit constructor; cleared on finish or load failure.
	 */
	public BackgroundAdRequest Preload; 
	private AdTransactionDetails transactionDetails;
	private int lastResultValue;
	private AdViewResult lastViewResult;	

	private boolean isAdLoading = false;
	private boolean isAdReady = false;
	/**
	 * Error from the advertising-ID lookup, held until HandlePendingAdInfoError reports it; it may
	 * be written from the gatherID thread.
	 */
	Exception pendingError = null;

	private IAdEventListener eventListener = null;
	AdvertisingIdClient.AdInfo trackingInfo;
	
	private VideoCache videoCache;

	//asynchronously initialized stuff
	public AdComponent(){
		//attempt to get the ad tracking id
		final AutoResetEvent gotAdID = new AutoResetEvent(false, 1000);
		// On any exception the thread records the error and installs fallback info before
		// signalling, so the waiter never sees a failed lookup as still running.
		Thread gatherID = new Thread(new Runnable() {
			public void run() {
				try {
					trackingInfo = AdvertisingIdClient.getAdvertisingIdInfo(BrivalixSDK.GetAppContext());
				} catch (Exception e) {
					pendingError = e;
					BrivalixSDK.Log.w("Failed to collect android advertising info");					
					trackingInfo = AdvertisingIdClient.AdInfo.GetFallbackInfo();
				}				
				gotAdID.set();				
			}
		});		
		gatherID.start();

		try {			
			// Interruption is ignored; the null check below handles any wait that ends before
			// trackingInfo is assigned.
			gotAdID.waitOne();
		} catch (InterruptedException e) {
		}
		// A null here means the wait returned first, so the fallback is used and a timeout error
		// is queued. The helper thread may still assign trackingInfo later.
		if(trackingInfo == null){
			BrivalixSDK.Log.w("Failed to collect android advertising info");
			pendingError = new SDKException("Get Advertising ID timed out, using null ID");
			trackingInfo = AdvertisingIdClient.AdInfo.GetFallbackInfo();
		}
		else {
			BrivalixSDK.Log.w("Android advertising ID:" + trackingInfo.getId());
		}
		
		//initialize the video cache
		videoCache = new VideoCache();
	}

	/**
	 * Accepts only three dash-separated groups of exactly four digits: "1234-5678-9012" passes,
	 * while "1234-567-89012" fails the length check on "567".
	 */
	private boolean ValidatePlacementFormat(String placementID){
		// four-four-four digit acceptable range
		String[] split = placementID.split("-");
		if (split.length != 3){
			return false;
		}
		for (String i : split){
			if (i.length() != 4){
				return false;
			}
			for (int j = 0; j < 4; j++){
				// Character.isDigit accepts any Unicode decimal digit, not only ASCII 0-9.
				if (!Character.isDigit(i.charAt(j))){
					return false;
				}
			}
		}
		return true;
	}

	//Getters / setters
	public AdViewResult ConsumeLastAdViewResult(){
		// Returns the stored result without clearing it; it stays until LoadAd nulls it or
		// OnAdFinished replaces it.
		return lastViewResult;

	}
	
	/**
	 * Encodes the result as byte 0 (1 if payable, else 0) and byte 1 (the result's value cast to a
	 * byte). Returns null when there is no result.
	 */
	public byte[] ConsumeLastAdViewResultAsBinary(){
		AdViewResult res = ConsumeLastAdViewResult();
		if(res == null)
			return null;
		byte[] data = new byte[2];
		data[0] = (byte) (res.WasPayable ? 1 : 0);
		data[1] = (byte) (res.Result.value);
		return data;
	}

	public AdTransactionDetails GetCurrentTransactionDetails(){
		return transactionDetails;
	}

	public boolean GetIsAdLoading(){		
		return isAdLoading;
	}
	public boolean GetIsAdReady(){
		return this.isAdReady;
	}

	public int GetLastAdResultValue(){
		return lastResultValue;
	}

	public AdvertisingIdClient.AdInfo GetTrackingInfo(){
		return trackingInfo;
	}
	
	public VideoCache GetVideoCache(){
		return videoCache;
	}
	
	public void HandlePendingAdInfoError(){
		// SDKExceptions, such as the timeout one, are reported as they are; any other error is
		// wrapped and passed with false.
		if(pendingError != null){
			if(pendingError instanceof SDKException){
				BrivalixSDK.HandleError((SDKException)pendingError);
			}
			else {
				BrivalixSDK.HandleError(new SDKException("Error fetching advertiser ID", pendingError), false);
			}
		}
	}

	//preload the ad
	public void LoadAd(String placementID){
		// Trimming first means surrounding whitespace is allowed. The checks run as format, init,
		// then already-loading, and each failure only logs and returns, leaving state untouched.
		placementID = placementID.trim();
		if (!ValidatePlacementFormat(placementID)){
			BrivalixSDK.Log.e("Invalid placement ID");
			return;
		}
		if (!BrivalixSDK.GetIsInit()){
			BrivalixSDK.Log.e("SDK not initialized");
			return;
		}		
		if(isAdLoading){
			BrivalixSDK.Log.w("Ad already loading");
			return;
		}

		// isAdLoading is set before the request thread starts, so a second LoadAd during preload
		// is rejected.
		isAdLoading = true;
		lastViewResult = null;
		transactionDetails = new AdTransactionDetails(placementID);

		SDKConfig sdkConfig = BrivalixSDK.GetCurrentConfiguration();
		Preload = new BackgroundAdRequest(sdkConfig.GetAdServerUrl(),
				sdkConfig.GetSceneFileUrl(), placementID,
				BrivalixSDK.GetAppContext(), this);
		Preload.setPriority(Thread.MIN_PRIORITY);
		// Returns without waiting for the request; the outcome arrives later through the listener
		// callbacks on this object.
		Preload.start(); //may want a waitone here
		
		// The attempt event fires as soon as the request starts, whatever its outcome.
		VASTAnalyticsEvent event = new VASTAnalyticsEvent("AdAttempt", null);
		event.dependencies.add("Device");
		BrivalixSDK.Analytics.FireEvent(event);
	}

	
	public void OnAdFailedToLoad(BackgroundAdRequest req, VASTException error){
		// Resets to idle so LoadAd can run again. Unity is notified before the listener.
		BrivalixSDK.Log.e("Ad failed to load");
		isAdReady = false;
		isAdLoading = false;
		Preload = null;	
		BrivalixSDK.GetUnityInterface().OnAdError("Ad failed to load");
		if(eventListener != null){
			eventListener.OnAdError("Ad failed to load");
		}
		transactionDetails = null;
	}
	
	public void OnAdFinished(AdViewResult result){
		// Called by AdUnit when it closes. Returns to idle and stores the result so the Consume
		// methods can read it.
		this.isAdReady = false;
		this.isAdLoading = false;
		Preload = null;		
		this.lastViewResult = result;
		
		// Two analytics events are sent: a blob-based one carrying the result and optional
		// message, and a VAST one carrying the reason.
		AnalyticsEvent event = new AnalyticsEvent();
		event.type = "AdViewFinished";		
		DataBlob reasonBlob = new DataBlob();
		reasonBlob.type = "AdViewFinished";
		reasonBlob.values.put("Reasoan", result.Result.toString());	
		if(result.Message != null){
			reasonBlob.values.put("Message", result.Message);	
		}
		event.blobs.add(reasonBlob);			
		BrivalixSDK.Analytics.FireEvent(event);
		
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("Reason", result.Result.toString());
		VASTAnalyticsEvent adEvent = new VASTAnalyticsEvent("AdViewFinished", data);
		BrivalixSDK.Analytics.FireEvent(adEvent);
		
		//clear the transaction details
		transactionDetails = null;
		BrivalixSDK.GetUnityInterface().OnAdFinished(result);
		if(eventListener != null){
			// The listener receives the same result that was just stored.
			eventListener.OnAdFinished(this.ConsumeLastAdViewResult());
		}
	}

	@Override
	public void OnPreloadAdFinished(BackgroundAdRequest req) {
		// Preload is kept, because the AdUnit constructor takes the request from it.
		isAdReady = true;
		isAdLoading = false;
		BrivalixSDK.GetUnityInterface().OnAdReady();
		if(eventListener != null){
			eventListener.OnAdReady();
		}
	}
	
	//other stuff
	public void SetAdEventListener(IAdEventListener listener){
		// Replaces any previous listener; null disables listener callbacks.
		this.eventListener = listener;
	}
	
	public void ShowAd(){
		// Only acts when the SDK is initialised and an ad is ready. Shared renderer caches are
		// cleared before the platform activity opens.
		if(!BrivalixSDK.GetIsInit()){
			BrivalixSDK.Log.e("SDK not initialized");
			return;
		}
		if(!isAdReady){
			BrivalixSDK.Log.w("Ad not ready");
			return;
		}
		BrivalixSDK.GetSessionData().OnAdViewListener();
		
		AnalyticsEvent event = new AnalyticsEvent();
		event.type = "AdView";	
		BrivalixSDK.Analytics.FireEvent(event);
		
		AdUnit.PreAdDestroy();
		BrivalixSDK.GetVRPlatform().OpenPlatformActivity(BrivalixSDK.GetAppContext());
	}
	
	public void StopAdFromBecomingStale(){
		// AdUnit calls this once it has taken Preload, so a later ShowAd logs "Ad not ready"
		// instead of opening a second view.
		isAdReady = false;
		isAdLoading = false;
	}
}
