/*
 * Holds the SDK's process-wide static state and runs start-up in two stages. Init runs on the
 * caller's thread: it starts the SDK worker thread once, loads the VR platform by reflection and
 * prepares local storage, then queues a background task on that thread. Init_Background checks the
 * manifest and loads a configuration from the server, the local cache or the built-in default. It
 * then creates session data, the ad, analytics and scene-cache components and a cookie store,
 * marks the SDK initialized and calls back. Components read the shared configuration through
 * GetCurrentConfiguration and learn of replacements through registered listeners.
 */
package co.brivalix.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import co.brivalix.ads.AdComponent;
import co.brivalix.ads.LocalSceneCache;
import co.brivalix.analytics.AnalyticsComponent;
import co.brivalix.analytics.SessionData;
import co.brivalix.analytics.SessionStartEvent;
import co.brivalix.errorhandling.ErrorReceiver;
import co.brivalix.errorhandling.MessageLog;
import co.brivalix.errorhandling.SDKException;
import co.brivalix.localstore.BrivalixDirectory;
import co.brivalix.sdk.renderer.PlatformSpecificHacks;
import co.brivalix.sdk.renderer.Shader;
import co.brivalix.sdkthread.BackgroundInitTask;
import co.brivalix.sdkthread.SDKThread;
import co.brivalix.sdkthread.SDKThreadCommand;
import co.brivalix.vast.VASTCookieStore;
import co.brivalix.vast.VASTException;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public final class BrivalixSDK {
	public static final String SDK_VERSION = "0.9";

	/**
	 * OnNewConfig notifies these in registration order; AddOnConfigChangedListener skips a
	 * listener that is already present.
	 */
	private static List<IOnConfigChangedListener> configChangedListeners = new LinkedList<>();
	/**
	 * Starts as the empty config; Init_Background replaces it, and an invalid app ID leaves it
	 * null.
	 */
	private static SDKConfig currentConfig = SDKConfig.GetEmptyConfig();
	private static SessionData sessionData;
	private static String sessionId;
	private static String appId;
	/**
	 * Becomes true only at the end of a successful Init_Background.
	 */
	private static boolean isInit = false;

	public static AnalyticsComponent Analytics;
	public static AdComponent Ads;
	public static LocalSceneCache SceneCache;
	/**
	 * Log and ErrorReceiver are built at class load with the empty config, not with any config
	 * loaded later.
	 */
	public static MessageLog Log = new MessageLog(currentConfig);
	public static ErrorReceiver ErrorReceiver = new ErrorReceiver(currentConfig);
	private static SDKThread sdkThread;
	private static Context appContext;
	/**
	 * Set by BrivalixActivity when it is created, and null until then.
	 */
	private static Context adContext;

    private static IVRPlatform vrPlatform;


	private static UnityInterface unityInterface;

	public static void AddOnConfigChangedListener(IOnConfigChangedListener listener){
		if(!configChangedListeners.contains(listener)) configChangedListeners.add(listener);
	}

	/**
	 * Precondition: Init has run at least once, because sdkThread is created there.
	 */
	public static void ExecuteSDKThreadCommand(SDKThreadCommand command){
		sdkThread.RunOnSDKThread(command);
	}


	/**
	 * Loads co.brivalix.sdk.vrplatform by name and calls its first public constructor with no
	 * arguments. Every reflection failure is rethrown as a VASTException.
	 */
	private static void FindVRPlatform() throws VASTException
    {
        try {
            Class<?> classObj = Class.forName("co.brivalix.sdk.vrplatform");
            Constructor<?> constructor = classObj.getConstructors()[0];
            Object instance = constructor.newInstance();
            vrPlatform = (IVRPlatform)instance;

        }
        catch (ClassNotFoundException e) {
            throw new VASTException("Could not find VR platform class", e);
        } catch (InstantiationException e) {
            throw new VASTException("Could not find VR platform class", e);
        } catch (IllegalAccessException e) {
            throw new VASTException("Could not find VR platform class", e);
        } catch (IllegalArgumentException e) {
            throw new VASTException("Could not find VR platform class", e);
        } catch (InvocationTargetException e) {
            throw new VASTException("Could not find VR platform class", e);
        } catch (SecurityException e){
			throw new VASTException("Could not find VR platform class", e);
		}
    }
	public static Context GetAdContext(){
		return adContext;
	}
	/**
	 * Falls back to the Unity player's current activity when Init was given no context, and keeps
	 * the value once it is non-null.
	 */
	public static Context GetAppContext(){
		if(appContext == null)
			appContext = UnityPlayer.currentActivity;
		return appContext;
	}
	public static String GetAppID() {return appId;}
	public static SDKConfig GetCurrentConfiguration(){return currentConfig;}
	public static boolean GetIsInit() {return isInit;}
	public static SessionData GetSessionData() {return sessionData;}
	public static String GetSessionID() {return sessionId;}
	/**
	 * Returns 0 before initialization, because sessionData is created only in Init_Background.
	 */
	public static int GetSessionTime(){
		if(!isInit) return 0;
		return sessionData.GetSessionTime();
	}
	public static UnityInterface GetUnityInterface(){return unityInterface;}
	public static IVRPlatform GetVRPlatform(){return vrPlatform;}

	public static void HandleError(SDKException e){
		HandleError(e, true);
	}
	/**
	 * Every error goes to the ErrorReceiver. An error is also shown through the Unity interface
	 * only if its class is exactly VASTException, not a subclass, displayLocal is set and the
	 * interface exists.
	 */
	public static void HandleError(SDKException e, boolean displayLocal){
		ErrorReceiver.ProcessError(e);
		if(e.getClass() == VASTException.class && displayLocal && unityInterface != null)
			unityInterface.OnAdError(e.getMessage());
	}

	public static void Init(final String appId, final ISDKInitCallbacks callbacks, Context context){
		appContext = context;
		Init(appId, callbacks);
	}

	/**
	 * Order matters here. FindVRPlatform must set vrPlatform before the background task runs
	 * ValidateManifestSetup, which calls into it. A repeated call after success reports success
	 * again.
	 */
	public static void Init(final String appId, final ISDKInitCallbacks callbacks) {


		if (isInit) {

			Log.w("SDK already initialized");
			if (callbacks != null)
				callbacks.OnSuccess();//Already inited? success!
			return;
		}

		// A failed debug-ID check only logs; neither callback runs.
		if(!DebugSettings.GetAreDebugSettingsValidForID(appId)){
			Log.e("Attempting to use debug build with non-test app id.");
			Log.e("SDK Initialization failed");
			return;
		}

		// The worker thread is created once and reused by later Init calls, including retries
		// after a failure.
		if(sdkThread == null){
			sdkThread = new SDKThread();
			sdkThread.start();
		}
		PlatformSpecificHacks.Init();
		try {
			FindVRPlatform();
		} catch (VASTException e) {
			HandleError(e);
			if (callbacks != null) callbacks.OnFailure(e.getMessage());
			return;
		}
		BrivalixDirectory.Init(GetAppContext());

		// Init returns as soon as this task is queued, before start-up has finished.
		ExecuteSDKThreadCommand(new BackgroundInitTask(appId, callbacks));

	}
	public static void InitShaders(Activity context){
		Shader.Init(context);
	}
	public static void Init_Background(String _appId, ISDKInitCallbacks callbacks) {




		// An empty app ID only logs a warning; no callback runs.
		if (_appId.length() <= 0){
			Log.w("Invalid App ID");
			return;
		}

		if(!ValidateManifestSetup(GetAppContext())){
			Log.e("Init failed due to error in manifest");
			if (callbacks != null) callbacks.OnFailure("Init failed due to error in manifest");
			return;
		}
		else Log.i("Manifeset OK");
		// appId is stored only after the manifest check passes.
		appId = _appId;
		//Get the config


		SDKException initException = null;
		// Example: if the server fetch throws an SDKException other than InvalidAppIDException,
		// the cached config is tried and then the default. The failure is kept in initException
		// and reported only once Analytics exists, near the end.
		try {
			currentConfig = SDKConfig.GetConfigFromServer(appId);
		} catch (SDKConfig.InvalidAppIDException e) {

			// For a rejected app ID, the default production config and a temporary
			// AnalyticsComponent exist only long enough for HandleError to report the error. Both
			// are then cleared, so currentConfig is null afterwards and isInit stays false.
			if (callbacks != null) callbacks.OnFailure("Invalid application ID");
			try {
				currentConfig = SDKConfig.GetDefaultProductionConfiguration();
			} catch (SDKConfig.SDKConfigException e1) {
				return;
			}
			Analytics = new AnalyticsComponent();
			HandleError(e);
			Analytics = null;
			currentConfig = null;
			return;
		} catch (SDKException e) {
			initException = e;
			try {
				currentConfig = SDKConfig.ReadConfigFromCache();
				if (currentConfig == null)
					currentConfig = SDKConfig.GetDefaultProductionConfiguration();
			} catch (SDKConfig.SDKConfigException e1) {
				Log.e("Unable to load configuration from local store");
				if(initException != null) initException.printStackTrace();
				if (callbacks != null) callbacks.OnFailure("Unable to load configuration");
				return;
			}
			Log.w("Unable to load configuration from server");
		}
		// Covers a fetch or fallback that returns null without throwing.
		if (currentConfig == null) {
			Log.w("Unable to load configuration");
			if (callbacks != null) callbacks.OnFailure("Unable to load configuration");
			return;
		}



		//Create Unity interface

		unityInterface = new UnityInterface();

		//Create and set session data
		sessionId = UUID.randomUUID().toString();
		sessionData = new SessionData(sessionId, new Date());


		SceneCache = new LocalSceneCache();
		Ads = new AdComponent();
		Analytics = new AnalyticsComponent();

		// Installs a process-wide cookie handler backed by VASTCookieStore; passing null as the
		// policy gives CookieManager its default policy of accepting cookies only from the
		// original server.
		VASTCookieStore cs = new VASTCookieStore();
		CookieManager cm = new CookieManager(cs, null);
		CookieHandler.setDefault(cm);

		if(initException != null) HandleError(initException);
		// We're Okay!
		isInit = true;
		Log.w("Vendor SDK Initialized");
		Analytics.FireEvent(new SessionStartEvent());
		Ads.HandlePendingAdInfoError();

		if (callbacks != null)
			callbacks.OnSuccess();
	}

	/**
	 * The new config is stored before any listener runs, so each listener reads it through
	 * GetCurrentConfiguration.
	 */
	public static void OnNewConfig(SDKConfig newConfig) {
		//Set the new config
		currentConfig = newConfig;

		//Notifies all listeners that the config has changed

		for(IOnConfigChangedListener listener : configChangedListeners){
			listener.OnConfigChanged();
		}

	}

	public static void OnSessionEnd() {

	}

	public static void RemoveOnConfigChangedListener(IOnConfigChangedListener listener){
		configChangedListeners.remove(listener);
	}
	public static void SetAdContext(Context ctx){
		adContext = ctx;
	}
	/**
	 * Needs vrPlatform to be set. A missing platform activity returns false at once; otherwise
	 * BrivalixService must resolve through the package manager as a default-match service.
	 */
	private static boolean ValidateManifestSetup(Context ctx) {
		boolean retval = true;

        if(!vrPlatform.ValidatePlatformActivity(ctx))  {
	        Log.e("Vendor activity not declared in manifest");
	        return false;
        }
		Intent service = new Intent(ctx, BrivalixService.class);
		List<ResolveInfo> services =
				ctx.getPackageManager().queryIntentServices(service, PackageManager.MATCH_DEFAULT_ONLY);
		if(!(services.size() > 0))
		{
			Log.e("Vendor service not declared in manifest");
			retval = false;
		}

		return retval;
	}
}
