/*
 * Runs one ad playback session inside an activity. The constructor takes the preloaded request
 * from the SDK's ad component. CreateAdUnitScene, on the GL thread, builds the scene, collects the
 * video texture slots, picks a 360 or flat creative state, prepares an optional endcard state and
 * starts playback. Update, DrawEye and OnFrameEnd advance the scene, the fade and the current
 * state each frame, and other threads can queue work that runs at the start of the next Update.
 * ExitAdUnit records a result and fades out, and OnFadeFinished then reports it, fires closeEvent
 * and finishes the activity; ForceCloseAdUnit ends the same way without fading.
 */
package co.brivalix.ads;

import android.app.Activity;
import android.opengl.GLES20;
import android.opengl.GLES30;

import co.brivalix.ads.adunit.AdUnitState;
import co.brivalix.ads.adunit.Creative360State;
import co.brivalix.ads.adunit.CreativeState;
import co.brivalix.ads.adunit.EndcardState;
import co.brivalix.input.InputManager;
import co.brivalix.sdk.IOnFadeFinished;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.UnityInterface;
import co.brivalix.sdk.renderer.FadeController;
import co.brivalix.sdk.renderer.FullscreenQuad;
import co.brivalix.sdk.renderer.MaterialTextureSlot;
import co.brivalix.sdk.renderer.Mesh;
import co.brivalix.sdk.renderer.MeshRenderer;
import co.brivalix.sdk.renderer.Scene;
import co.brivalix.sdk.renderer.SceneObject;
import co.brivalix.sdk.renderer.Shader;
import co.brivalix.sdk.renderer.Texture;
import co.brivalix.sdk.renderer.uniforms.ShaderUniformFactory;
import co.brivalix.sdk.renderer.video.VideoScreen;
import co.brivalix.sdk.renderer.video.VideoScreenOverlay;
import co.brivalix.sdk.renderer.video.VideoScreenOverlayTexture;
import co.brivalix.sdk.renderer.video.VideoScreenRenderer;
import co.brivalix.utilities.Event;
import co.brivalix.utilities.IEventListener;
import co.brivalix.vast.VASTException;
import co.brivalix.vast.extensions.BillableEvent;
import co.brivalix.vast.extensions.BrivalixEndcard;

import talriVia.Vector4;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;

public class AdUnit implements IOnFadeFinished{
	public static final boolean enabled = true;

	private boolean isFinished = false;
	private boolean isPaused = false;

	/**
	 * These are fired by onPause, onResume, the two close paths and DestroyAdUnitResources, in
	 * that order.
	 */
	public Event pauseEvent;
	public Event resumeEvent;
	public Event closeEvent;
	public Event destroyEvent;

	private Activity activity;
	private BackgroundAdRequest adRequest;

	private InputManager inputManager;

	private FadeController fadeController;
	private AdUnitState adUnitState;
	/**
	 * Kept apart from adUnitState so DoEndcard can switch to it. It is null when the response has
	 * no endcard extension.
	 */
	private EndcardState endcardState;

	private Scene scene;

	private VideoScreenOverlayTexture overlayTexture;
	/**
	 * Collected once in CreateAdUnitScene and repointed by ReplaceAllVideoTextureTargets.
	 */
	private List<MaterialTextureSlot> videoTargets;
	/**
	 * Set by ExitAdUnit or SetViewResultForStoreReturn and delivered once by OnFadeFinished.
	 */
	private AdViewResult viewResult;

	//actions queued here are run at the start of the next update
	//can be utilized by states 
	private Queue<Runnable> pendingActions;

	/**
	 * Requires an SDK with a ready ad and takes the request from BrivalixSDK.Ads.Preload; otherwise
	 * it throws VASTException.
	 */
	public AdUnit(Activity unitActivity, InputManager input) throws VASTException{		
		if(BrivalixSDK.Ads == null){
			throw new VASTException("Trying to create ad unit when SDK is not ready", null);
		}

		if(!BrivalixSDK.Ads.GetIsAdReady()){
			throw new VASTException("Trying to create ad unit when ad is not ready", null);
		}

		//ensure the ad isnt going to go stale
		BrivalixSDK.Ads.StopAdFromBecomingStale();

		pauseEvent = new Event();
		resumeEvent = new Event();
		closeEvent = new Event();
		destroyEvent = new Event();

		pendingActions = new ArrayDeque<Runnable>();

		activity = unitActivity;
		// The same request object that the SDK's Preload field still refers to.
		adRequest = BrivalixSDK.Ads.Preload;
		inputManager = input;		

		// A one-shot listener: a buffering timeout exits with AD_ERROR through the normal fade-out
		// path.
		adRequest.adPlayer.bufferingTimeoutEvent.Add(new IEventListener() {
			@Override
			public boolean GetIsOneShot() {
				return true;
			}

			@Override
			public void OnEvent(Object[] params) {
				ExitAdUnit(EAdViewResult.AD_ERROR, "Video playback stalled");
			}
		});

	}

	private void ClearBlack(){		
		GLES30.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);		
		GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);		
	}

	/**
	 * Checks each object's material for both slot names, so an object with both adds two entries.
	 * Objects without a renderer or material are skipped.
	 */
	private List<MaterialTextureSlot> FindAllVideoTargets(Scene sc){
		List<MaterialTextureSlot> targets = new ArrayList<MaterialTextureSlot>();
		for(SceneObject obj : sc.objects){
			MeshRenderer renderer = obj.renderer;
			if(renderer == null || renderer.GetMaterial() == null){
				continue;
			}

			MaterialTextureSlot movieSlot = renderer.GetMaterial().FindTexture("u_tex1");
			if(movieSlot != null){
				targets.add(movieSlot);
			}

			MaterialTextureSlot videoSlot = renderer.GetMaterial().FindTexture("t_videoTexture");
			if(videoSlot != null){
				targets.add(videoSlot);
			}
		}
		return targets;
	}

	/**
	 * Payable only when the VAST response has a billable event and that event has occurred.
	 */
	private boolean IsAdCurrentlyPayable(){	
		BillableEvent ev = adRequest.vastResponse.GetBillableEvent();
		if(ev != null){
			return ev.GetBillableEventHasOccurred();
		}
		return false;
	}

	/**
	 * Called by AdComponent.ShowAd before the activity opens, so no textures, quads or shaders
	 * cached from earlier remain.
	 */
	public static void PreAdDestroy(){
		Texture.ClearTextureCache();
		FullscreenQuad.DestroyResources();
		VideoScreenOverlay.DestroyQuad();
		Shader.DestroyShaderCache();
	}

	public void ChangeAdUnitState(AdUnitState state){
		// The old state ends before the new one begins; state must be non-null.
		if(adUnitState != null){
			adUnitState.OnStateEnd();
		}
		adUnitState = state;
		adUnitState.OnStateBegin();
	}

	public void ClearViewResultsForStoreReturn(){
		// With no result, OnFadeFinished skips reporting to the SDK.
		viewResult = null;
	}

	public void CreateAdUnitScene(){
		//this will need to be on opengl thread for the subsequent model pasring to succeed

		//init shader cache here
		Shader.Init(this.activity);

		GLES20.glClearColor(0, 0, 0, 1);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);	
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);	

		fadeController = new FadeController(1.0f);
		fadeController.FadeIn(2.0f, null);

		try {
			scene = adRequest.sceneFile.CreateScene();
		} catch (ShaderUniformFactory.UniformFactoryException e) {
			e.printStackTrace();
			BrivalixSDK.HandleError(e);
			ForceCloseAdUnit(new AdViewResult(false, EAdViewResult.AD_ERROR));
			return;
		}

		//clear temporary info
		adRequest.sceneFile = null;

		// The scene shares this unit's input manager.
		scene.inputManager = this.inputManager;
		scene.backgroundColour = new Vector4(0.0f, 0.0f, 0.0f, 1.0f);

		scene.CreateObject(adRequest.adPlayer);

		
		overlayTexture = new VideoScreenOverlayTexture();

		List<SceneObject> platform = BrivalixSDK.GetVRPlatform().GetPlatformSpecificSceneObjects();
		for(SceneObject obj : platform){
			scene.CreateObject(obj);
		}
	
		// Called after all objects, including platform ones, are added and before the video-slot
		// scan and state setup.
		scene.FinalizeLifetimeChanges();
		this.videoTargets = this.FindAllVideoTargets(scene);

		// The endcard state is built up front only when the response carries the extension;
		// otherwise DoEndcard finishes directly.
		BrivalixEndcard endcardinfo = (BrivalixEndcard) adRequest.vastResponse.FindExtension(BrivalixEndcard.TYPE_NAME);
		if(endcardinfo != null){
			BrivalixSDK.Log.i("Using endcard");
			endcardState = new EndcardState(this, endcardinfo);
		}
		else{
			BrivalixSDK.Log.i("Endcard not found");
		}

		AdUnitState initialState;
		// A 360 player gets Creative360State; any other gets CreativeState.
		if(adRequest.adPlayer.GetIs360()){
			initialState = new Creative360State(this);
		}
		else {
			initialState = new CreativeState(this);
		}

		// A throwable from the state's begin is printed and swallowed so setup carries on.
		try{
			this.ChangeAdUnitState(initialState);
		} catch (Throwable e){
			e.printStackTrace();
		}
		
		try{
			// The overlay is attached to both the screen's renderer and the screen object; any
			// throwable here is printed and setup continues to playback.
			VideoScreen vScreen = scene.FindObjectOfType(VideoScreen.class);
			if(vScreen == null){
				BrivalixSDK.Log.e("Invalid Scene, ad playback will fail");
			}
			VideoScreenRenderer vRender = (VideoScreenRenderer) vScreen.GetRenderer();
			if(vRender != null){
				vRender.SetOverlayTexture(overlayTexture);
			}
			vScreen.overlayTexture = overlayTexture;
		} catch(Throwable e){
			e.printStackTrace();
		}

		// Playback starts only once the scene and the initial state are in place.
		adRequest.adPlayer.PlayVastResponse();

		if(BrivalixSDK.GetVRPlatform().GetHasHeadsetRemovalEvent()){
			// Headset removal is only recorded as analytics, and the listener stays registered.
			BrivalixSDK.GetVRPlatform().GetHeadsetRemovalEvent().Add(new IEventListener() {			
				@Override
				public void OnEvent(Object[] params) {
					VASTAnalyticsEvent event = new VASTAnalyticsEvent("HeadsetRemoval");
					BrivalixSDK.Analytics.FireEvent(event);
				}

				@Override
				public boolean GetIsOneShot() {
					return false;
				}
			});
		}
	}

	public void DestroyAdUnitResources(){
		// destroyEvent fires first so listeners can release their resources before shared caches,
		// textures and meshes are destroyed. The default framebuffer 0 is bound at the end.
		destroyEvent.Fire();

		if(adRequest != null){
			adRequest.adPlayer.DestroyMediaPlayer();	
		}

		if(endcardState != null){
			endcardState.OnStateDestroyed();
			endcardState = null;
		}

		if(overlayTexture != null){
			overlayTexture.DestroyResources();
		}

		FullscreenQuad.DestroyResources();
		VideoScreenOverlay.DestroyQuad();
		Texture.ClearTextureCache();
		Texture.DestroyAllTextures();
		Shader.DestroyShaderCache();
		Mesh.DestroyAllMeshes();

		GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, 0 );
	}

	public void DoEndcard(){
		// With no endcard, the unit finishes with AD_FINISHED.
		if(endcardState != null){
			ChangeAdUnitState(endcardState);
		}
		else{
			ExitAdUnit(EAdViewResult.AD_FINISHED);
		}
	}

	public void DrawEye(float[] projection, float[] view, boolean isLeftEye, boolean mirror){
		int err = 0;
		// Pending GL errors are drained before and after rendering so that the logged ones belong
		// to this eye; eye index 0 is left and 1 is right.
		while((err = GLES20.glGetError()) != GLES20.GL_NO_ERROR){
			BrivalixSDK.Log.v("Cleared error at startof draw eye:" + isLeftEye +"::" + err);
		}
		if(!isFinished){
			scene.OnRender(projection, view, isLeftEye ? 0 : 1, mirror);
			if(fadeController != null){
				fadeController.Draw();
			}
			while((err = GLES20.glGetError()) != GLES20.GL_NO_ERROR){
				BrivalixSDK.Log.v("Cleared error at end of draw eye:" + isLeftEye +"::" + err);
			}
		}
		else{
			// Once finished, the eye is only cleared to black.
			ClearBlack();
		}
	}

	//begins the process of fading out and closing the video
	public void ExitAdUnit(EAdViewResult reason){
		ExitAdUnit(reason, null);
	}

	//begins the process of fading out and closing the video
	public void ExitAdUnit(EAdViewResult reason, String msg){
		// Payability is sampled at exit time. This needs fadeController, which exists only from
		// CreateAdUnitScene until the unit finishes.
		viewResult = new AdViewResult(IsAdCurrentlyPayable(), reason, msg);
		fadeController.FadeOut(1.5f, this);
	}

	//immidiately does this without fade out
	public void ForceCloseAdUnit(AdViewResult reason){
		// Same ending as OnFadeFinished, but it reports the given result directly;
		// overridePendingTransition(0, 0) suppresses the close animation.
		isFinished = true;
		fadeController = null;

		BrivalixSDK.Ads.OnAdFinished(reason);
		closeEvent.Fire();
		activity.finish();
		activity.overridePendingTransition(0,  0);
	}

	public BackgroundAdRequest GetAdRequest(){
		return adRequest;
	}

	public Activity GetAdUnitActivity(){
		return activity;
	}

	public List<MaterialTextureSlot> GetAllVideoTextureTargets(){
		return videoTargets;
	}

	public Scene GetScene(){
		return scene;
	}

	public VideoScreenOverlayTexture GetVideoScreenOverlayTexture(){
		return overlayTexture;
	}

	@Override
	public void OnFadeFinished(){
		// Callback from FadeOut. isFinished stops further updates and drawing, and the result is
		// delivered once and then cleared.
		isFinished = true;
		fadeController = null;
		if(viewResult != null){
			BrivalixSDK.Ads.OnAdFinished(viewResult);
			viewResult = null;
		}				
		closeEvent.Fire();
		activity.finish();
		activity.overridePendingTransition(0,  0);
	}

	public void OnFrameEnd(){
		// State frame-end hooks run only while unfinished.
		if(!isFinished){
			if(adUnitState != null){
				adUnitState.OnFrameEnd();
			}
		}
	}

	public void PauseAd(){
		// The isPaused guard means repeated calls pause the media player only once.
		if(!isPaused){
			isPaused = true;
			if(adRequest != null){
				adRequest.adPlayer.GetMediaPlayer().pause();
			}
		}
	}

	//for endcard state
	public void ReplaceAllVideoTextureTargets(Texture tex){
		// Every collected slot now shows tex.
		for(MaterialTextureSlot slot : videoTargets){
			slot.texture = tex;			
		}		
	}

	//can be used by a state to execute actions on the opengl thread
	public void RunOnAdUnitThread(Runnable action){
		// Callers may be on other threads; Update drains the queue under the same lock.
		synchronized (pendingActions){
			pendingActions.add(action);
		}
	}

	public void SetViewResultForStoreReturn(EAdViewResult reason){
		// A store return is counted as payable whatever the billable event says.
		viewResult = new AdViewResult(true, reason);
	}

	public void SwapTexturesToEndcard(){
		if(endcardState != null){
			endcardState.PresetTextures();
		}
	}

	public void UnpauseAd(){
		// Restarts the media player only if PauseAd paused it.
		if(isPaused){
			isPaused = false;
			if(adRequest != null){			
				adRequest.adPlayer.GetMediaPlayer().start();
			}
		}
	}

	public void Update(){
		int err = 0;
		// The order is: drain GL errors, run queued actions, tick the scene, and then, only while
		// fadeController exists, advance the fade, the state and the overlay. An action that
		// queues another runs it in the same drain, since the lock is reentrant and the loop
		// rechecks isEmpty.
		while((err = GLES20.glGetError()) != GLES20.GL_NO_ERROR){	
			BrivalixSDK.Log.v("Cleared error at start of update" + err);
		}
		if(!isFinished){
			synchronized (pendingActions){
				while(!pendingActions.isEmpty()){
					pendingActions.poll().run();
				}
			}
			if(scene != null){
				scene.OnTick();
			}
			if(fadeController != null){
				fadeController.Update(scene.GetDeltaT());
				if(adUnitState != null){
					adUnitState.OnTick(scene.GetDeltaT());
				}
				overlayTexture.UpdateScreenContents();
				while((err = GLES20.glGetError()) != GLES20.GL_NO_ERROR){	
					BrivalixSDK.Log.v("Cleared error at end of update:" + err);
				}
			}
		}
	}	

	public void onPause(){
		// Only while unfinished: fires pauseEvent, pauses the media, logs an AdTermination
		// analytics event and calls UnityInterface.OnQuit.
		if(!isFinished){
			pauseEvent.Fire();
			PauseAd();
			HashMap<String, Object> blob = new HashMap<String, Object>();
			blob.put("reason", "Application Paused");
			BrivalixSDK.Analytics.FireEvent(new VASTAnalyticsEvent("AdTermination", blob));
			
			UnityInterface.OnQuit();
		}
	}
	
	public void onResume(){
		// Only while unfinished, so a resume after close does nothing.
		if(!isFinished){
			resumeEvent.Fire();
			UnpauseAd();
		}
	}


}
