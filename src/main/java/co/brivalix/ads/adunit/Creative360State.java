/*
 * Plays the ad video through a 360 player object added to the ad unit's scene and hides every
 * other scene object once that player fades in. Each frame end copies the latest video frame into
 * the texture. Each tick checks how much playtime is left so the endcard textures can be swapped
 * in before the video ends, and every fade-out of the player hands control to the ad unit's
 * endcard.
 */
package co.brivalix.ads.adunit;

import android.media.MediaPlayer;

import co.brivalix.ads.AdUnit;
import co.brivalix.ads.BackgroundAdRequest;
import co.brivalix.ads.VASTAdPlayer;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.renderer.Scene;
import co.brivalix.sdk.renderer.SceneObject;
import co.brivalix.sdk.renderer.Texture;
import co.brivalix.sdk.renderer.video.EQVideoPlayer;
import co.brivalix.sdk.renderer.video.VideoTexture;
import co.brivalix.utilities.IEventListener;

public class Creative360State extends AdUnitState implements MediaPlayer.OnCompletionListener {
	//Fields
	private boolean endcardSwapped = false;
	private VideoTexture videoTexture;
	private EQVideoPlayer videoPlayer;

	
	//Constructor
	public Creative360State(AdUnit adUnit) {
		super(adUnit);
		
		try{
			BackgroundAdRequest adRequest = adUnit.GetAdRequest();

			videoTexture = new VideoTexture(adRequest.adPlayer.GetMediaPlayer(), false);
			adRequest.adPlayer.SetOnCompletionListener(this);
		}catch (Throwable th) {
			th.printStackTrace();
		}
	}
	
	
	/**
	 * Sets visibility on every scene object except the excluded one; passing null reaches every
	 * object, which is how the tick makes them all visible again.
	 */
	final void DisableRenderingForNon360Elements(Scene scene, SceneObject excluded, boolean enabled) {
		for (SceneObject obj : scene.objects) {
			if (!obj.equals(excluded)) {
				obj.visible = enabled;
			}
		}
	}
	
	
	//Public Methods
	@Override public void OnFrameEnd(){
		videoTexture.UpdateCopyAndMip();
	}
	@Override public void OnStateBegin(){
		try{
			this.videoPlayer = new EQVideoPlayer(adUnit);

			videoPlayer.SetIsVideoStereo(adUnit.GetAdRequest().adPlayer.GetIsStereo());
			
			final EQVideoPlayer player = videoPlayer;
			final Scene scene = adUnit.GetScene();
			
			scene.CreateObject(this.videoPlayer);
			
	        // One-shot listener: the first fade-in hides everything except the player, so only the
	        // 360 video shows.
	        player.onFadeIn.Add(new IEventListener() {
				@Override public void OnEvent(final Object[] args) {
					DisableRenderingForNon360Elements(scene, player, false);
				}
				@Override public boolean GetIsOneShot() {
					return true;
				}
			});
			
			// Not one-shot, so every fade-out of the player triggers the endcard again.
			player.onFadeOut.Add(new IEventListener() {
				@Override public void OnEvent(final Object[] args) {
					adUnit.DoEndcard();
				}
				@Override public boolean GetIsOneShot() {
					return false;
				}
			});
			
			
			Texture splash = Texture.FromAsset(BrivalixSDK.GetAdContext(), "BrivalixSplash.png");
			
	        // The video targets show the splash texture and the ad is paused before the player is
	        // given the live video texture.
	        adUnit.ReplaceAllVideoTextureTargets(splash);
	        adUnit.PauseAd();
	        
	        this.videoPlayer.SetVideoTexture(this.videoTexture);
		}catch(Throwable th){
			th.printStackTrace();
		}
	}
	@Override public void OnStateEnd(){
	}
	@Override public void OnTick(float deltaTime){
		// The flag makes the swap run only once; for example, a duration of 30000 with the
		// playhead at 24600 leaves 5400, which passes the check.
		if(this.endcardSwapped == false){
			VASTAdPlayer adPlayer = this.adUnit.GetAdRequest().adPlayer;
			
			// Switch to the endcard once 5.5 seconds or less of the video remain
			if(adPlayer.GetMediaDuration() - adPlayer.GetMediaPlayhead() <= 5500){
				this.endcardSwapped = true;
				
				// The player is unwrapped and all objects are made visible again before the
				// endcard textures replace the video.
				this.videoPlayer.Unwrap();
				this.DisableRenderingForNon360Elements(this.adUnit.GetScene(), null, true);
				this.adUnit.SwapTexturesToEndcard();
			}
		}
	}
	
	@Override public void onCompletion(MediaPlayer mp) {
		adUnit.RunOnAdUnitThread(new Runnable() {
			@Override public void run() {
			}
		});
	}
}
