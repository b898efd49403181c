/*
 * Shows a flat ad video on the scene's video screen, with skip, optional like and progress-bar
 * overlays drawn on the screen's overlay texture. Beginning the state clears old overlays, points
 * every video target at the video texture and matches the renderer's stereo setting to the ad
 * player. It then starts VAST playback. When the media completes, control passes to the endcard on
 * the ad unit's thread.
 */
package co.brivalix.ads.adunit;

import android.media.MediaPlayer;

import co.brivalix.ads.AdUnit;
import co.brivalix.ads.BackgroundAdRequest;
import co.brivalix.sdk.renderer.video.VideoScreen;
import co.brivalix.sdk.renderer.video.VideoScreenOverlayTexture;
import co.brivalix.sdk.renderer.video.VideoScreenRenderer;
import co.brivalix.sdk.renderer.video.VideoTexture;
import co.brivalix.sdk.renderer.video.overlays.LikeButtonOverlay;
import co.brivalix.sdk.renderer.video.overlays.ProgressBarOverlay;
import co.brivalix.sdk.renderer.video.overlays.SkipButtonOverlay;
import co.brivalix.vast.VASTResponse;
import co.brivalix.vast.extensions.VideoButton;

import talriVia.Vector4;

public class CreativeState extends AdUnitState implements MediaPlayer.OnCompletionListener {
	//Consts
	private static final float buttonSize = 2.5f;
	

	//Fields
	private VideoTexture videoTexture;
	private VASTResponse vastResponse;

	
	//Constructor
	public CreativeState(AdUnit adUnit) {
		super(adUnit);
		
		BackgroundAdRequest adRequest = adUnit.GetAdRequest();
		
		vastResponse = adRequest.vastResponse;
		// Registering this state as the completion listener is what drives the move to the
		// endcard.
		videoTexture = new VideoTexture(adRequest.adPlayer.GetMediaPlayer(), true);
		adRequest.adPlayer.SetOnCompletionListener(this);
	}
	
	
	//Public Methods
	@Override public void OnFrameEnd(){
		videoTexture.UpdateCopyAndMip();
	}
	@Override public void OnStateBegin(){
		VideoScreenOverlayTexture overlayTexture = adUnit.GetVideoScreenOverlayTexture();
		
		// Clears overlays left by an earlier state before the new ones are added.
		overlayTexture.RemoveAllOverlayElements();
		
		adUnit.ReplaceAllVideoTextureTargets(videoTexture);
		
        VideoScreen screen = scene.FindObjectOfType(VideoScreen.class);

        // With no VideoScreen or no renderer, the stereo flag is left unchanged.
        if(screen != null){
            VideoScreenRenderer renderer = (VideoScreenRenderer)screen.GetRenderer();

            if(renderer != null){
                renderer.SetIsVideoStereo(adUnit.GetAdRequest().adPlayer.GetIsStereo());
            }
        }
        
    	// A failure while building the overlays is printed and skipped, so playback below still
    	// starts.
    	try{
	    	VideoButton skipVideoButton       = (VideoButton) vastResponse.FindExtension(VideoButton.SKIP_BUTTON);
	    	VideoButton likeVideoButton       = (VideoButton) vastResponse.FindExtension(VideoButton.LIKE_BUTTON);
	
	        // The skip overlay is added even when the response has no skip extension, in which
	        // case a null button is passed.
	        overlayTexture.AddOverlayElement(new SkipButtonOverlay(adUnit, adUnit.GetAdRequest().adPlayer, adUnit.GetScene(), skipVideoButton, buttonSize));
	
	        if(likeVideoButton != null){
	        	overlayTexture.AddOverlayElement(new LikeButtonOverlay(adUnit, adUnit.GetAdRequest().adPlayer, adUnit.GetScene(), likeVideoButton, buttonSize));
	        }
	        
	        // RGBA components in the 0 to 1 range: a red bar over a half-transparent grey track.
	        Vector4 progressColor = new Vector4(0.9f, 0.15f, 0.15f, 1f);
	        Vector4 trackColor = new Vector4(0.65f, 0.65f, 0.65f, 0.5f);
			overlayTexture.AddOverlayElement(new ProgressBarOverlay(adUnit.GetAdRequest().adPlayer.GetMediaPlayer(), adUnit.GetAdRequest().adPlayer, adUnit.GetScene(), 8, trackColor, progressColor));
    	}catch(Throwable th){
    		th.printStackTrace();
    	}
		
        // Playback starts last, after the textures and overlays are in place.
        adUnit.GetAdRequest().adPlayer.PlayVastResponse();
	}
	@Override public void OnStateEnd(){
	}

	
	/**
	 * The endcard switch is posted to the ad unit's thread instead of running on the thread that
	 * delivers the completion callback.
	 */
	@Override public void onCompletion(MediaPlayer mp) {
		adUnit.RunOnAdUnitThread(new Runnable() {
			@Override public void run() {
				adUnit.DoEndcard();
			}
		});
	}
}
