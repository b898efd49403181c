/*
 * Exposes endcard actions to page script through a WebView JavaScript bridge. Script can forward
 * analytics events as JSON and choose install now, install later or exit. DownloadNow does not
 * leave at once: it arms a one-shot listener, either on the platform's headset removal event or on
 * an accelerometer-based CardboardRemovalListener. When the user takes the headset off, that
 * listener finishes the ad, opens the store and ends the process. Destroy unregisters whichever
 * listener was armed, and DownloadLater and Exit run it before leaving.
 */
package co.brivalix.endcard;

import android.os.Process;
import android.webkit.JavascriptInterface;

import co.brivalix.ads.AdUnit;
import co.brivalix.ads.AdViewResult;
import co.brivalix.ads.EAdViewResult;
import co.brivalix.ads.adunit.EndcardState;
import co.brivalix.analytics.AnalyticsEvent;
import co.brivalix.analytics.DataBlob;
import co.brivalix.errorhandling.SDKException;
import co.brivalix.sdk.EVRPlatform;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.utilities.IEventListener;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EndcardJavascriptCallbacks {
	AdUnit _adUnit;
	EndcardState _endcard;
	
	private final static int JS_API_VERSION = 1;
	private final static boolean BAILOUT=true;
	private EndcardIntentSender _intentSender;
	
	private boolean _hasShownRemoveDialog = false;
	private CardboardRemovalListener _cardboardRemovalListener;
	private IEventListener _headsetRemovalListener;
	
	public EndcardJavascriptCallbacks(final AdUnit adUnit, EndcardIntentSender intentSender, EndcardState endcard)
	{
		super();
		_adUnit = adUnit;
		_intentSender = intentSender;
		_endcard = endcard;
	}
	
	@JavascriptInterface
	public int GetAPIVersion()
	{
		return JS_API_VERSION;
	}
	
	@JavascriptInterface
	public void SendAnalyticsMessage(String remoteAnalyticsEventString)
	{
		// Expects JSON such as
		// {"Event":"Click","Dependencies":["Start"],"Datablobs":[{"type":"T","n":3}]}, where only
		// Event is required. Any JSONException, including one inside a blob, is reported through
		// HandleError, and then no event is fired.
		AnalyticsEvent analyticsEvent = new AnalyticsEvent();
		try
		{
			JSONObject analyticsEventDict = new JSONObject(remoteAnalyticsEventString);
			analyticsEvent.type = analyticsEventDict.getString("Event");
		
			JSONArray deps = analyticsEventDict.optJSONArray("Dependencies");
			if(deps != null)
			{
				for(int i = 0; i < deps.length(); i++)
				{
					String dep = deps.getString(i);
					analyticsEvent.dependencies.add(dep);
				}
			}
			
			JSONArray datablobs = analyticsEventDict.optJSONArray("Datablobs");
			if(datablobs != null)
				ExtractDatablobs(analyticsEvent, datablobs);
		
			BrivalixSDK.Analytics.FireEvent(analyticsEvent);
		}
		catch (JSONException e)
		{
			BrivalixSDK.HandleError(new SDKException("Error in Javascript SendAnalyticsMessage", e));
		}
	}
	
	private void ExtractDatablobs(AnalyticsEvent event, JSONArray datablobs) throws JSONException
	{
		for(int i = 0; i < datablobs.length(); i++)
		{
			JSONObject jsonDatablob = datablobs.getJSONObject(i);
			DataBlob blob = new DataBlob();
			Iterator<String> keyIt = jsonDatablob.keys();
			while(keyIt.hasNext())
			{
				String key = keyIt.next();
				if(key.equals("type"))
				{
					blob.type = jsonDatablob.getString(key);
					continue;
				}
				Object val = jsonDatablob.get(key);
				
				// Only string, integer, floating and boolean values are copied; nested objects,
				// arrays and JSON null are skipped.
				if(val instanceof String)
					blob.values.put(key, val);
				else if (val instanceof Integer || val instanceof Long)
					blob.values.put(key, val);
				else if (val instanceof Float || val instanceof Double)
					blob.values.put(key, val);
				else if (val instanceof Boolean)
					blob.values.put(key, val);
			}
			
			event.blobs.add(blob);
		}
	}

	public void Destroy()
	{
		if(_cardboardRemovalListener != null)
		{
			_cardboardRemovalListener.UnregisterSelf();
			_cardboardRemovalListener = null;
		}
		if(_headsetRemovalListener != null)
		{
			BrivalixSDK.GetVRPlatform().GetHeadsetRemovalEvent().Remove(_headsetRemovalListener);
			_headsetRemovalListener = null;
		}
	}
	
	@JavascriptInterface
	public void DownloadNow()
	{
		IEventListener listener;
		// Runs only on the first call, so repeat taps while waiting for removal do nothing.
		if(_hasShownRemoveDialog == false)
		{
			_hasShownRemoveDialog = true;
			_endcard.DisableEndcardTimer();
			_adUnit.SetViewResultForStoreReturn(EAdViewResult.AD_FINISHED);
			final AdUnit adUnit = _adUnit;
			listener = new IEventListener() {
				
				@Override
				public boolean GetIsOneShot() {
					return true;
				}
				
				@Override
				public void OnEvent(Object[] params) {
					// OnFadeFinished is posted to the ad unit's thread instead of running on the
					// thread that raised the resume event.
					adUnit.RunOnAdUnitThread(new Runnable() {
						
						@Override
						public void run() {
							adUnit.OnFadeFinished();
						}
					});
				}
			};
			_adUnit.resumeEvent.Add(listener);
			
			final EndcardIntentSender intentSender = _intentSender;
			listener = new IEventListener()
			{
	
				@Override
				public boolean GetIsOneShot() {
					return true;
				}
	
				@Override
				public void OnEvent(Object[] params)
				{
					// The ad is reported finished and the close event fired before the store opens
					// and the process is killed, since nothing runs after the kill.
					_adUnit.ClearViewResultsForStoreReturn();
					BrivalixSDK.Ads.OnAdFinished(new AdViewResult(true, EAdViewResult.AD_FINISHED));
					_endcard.FireEndcardClosedEvent(EndcardClosedEvent.EEndcardCloseReason.InstallNow);
					intentSender.SendInstallNow();
					// The process is ended once the user is sent to the store
					if(BrivalixSDK.GetVRPlatform().GetPlatformType() == EVRPlatform.Cardboard)
					{
						Process.killProcess(Process.myPid());
					}
					else
					{
						Process.killProcess(Process.myPid());
					}
				}
			};
			
			// Platforms with their own removal event use it; others fall back to the accelerometer
			// listener, which is created only once.
			if(BrivalixSDK.GetVRPlatform().GetHasHeadsetRemovalEvent())
			{
				BrivalixSDK.GetVRPlatform().GetHeadsetRemovalEvent().Add(listener);
				_headsetRemovalListener = listener;
			}
			else
			{
				if(_cardboardRemovalListener == null)
					_cardboardRemovalListener = new CardboardRemovalListener(BrivalixSDK.GetAdContext(), listener);
			}
		}
	}
	
	@JavascriptInterface
	public void DownloadLater()
	{
		_intentSender.SendInstallLater();
		_endcard.FireEndcardClosedEvent(EndcardClosedEvent.EEndcardCloseReason.InstallLater);
		this.Destroy();
		_adUnit.ExitAdUnit(EAdViewResult.AD_FINISHED);
	}
	
	@JavascriptInterface
	public void Exit()
	{
		// ExitBackout marks an exit after DownloadNow had already started waiting for removal.
		if(_hasShownRemoveDialog)
			_endcard.FireEndcardClosedEvent(EndcardClosedEvent.EEndcardCloseReason.ExitBackout);
		else
			_endcard.FireEndcardClosedEvent(EndcardClosedEvent.EEndcardCloseReason.Exit);
		// Destroy runs before exiting so that an armed removal listener cannot later fire the
		// install path.
		this.Destroy();
		_adUnit.ExitAdUnit(EAdViewResult.AD_FINISHED);
	}
}
