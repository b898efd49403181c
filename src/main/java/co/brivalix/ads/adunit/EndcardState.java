/*
 * Shows an HTML endcard by rendering a web view into a texture that replaces the ad unit's video
 * targets, fading it in and forwarding screen taps to the page. Construction loads the endcard
 * URL, injects its JSON data and extra script, and registers javascript callbacks under the name
 * Endcard. OnStateBegin wires up the screen, fires an analytics event and arms a one-use closed
 * event. Each tick advances the fade, forces redraws on Oculus and counts down the endcard
 * duration. When the countdown runs out and the timer was not disabled, it sends a Timeout close
 * and exits the ad unit.
 */
package co.brivalix.ads.adunit;

import android.util.JsonReader;

import co.brivalix.ads.AdUnit;
import co.brivalix.ads.EAdViewResult;
import co.brivalix.ads.VASTAnalyticsEvent;
import co.brivalix.endcard.EndcardClosedEvent;
import co.brivalix.endcard.EndcardIntentSender;
import co.brivalix.endcard.EndcardJavascriptCallbacks;
import co.brivalix.sdk.EVRPlatform;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.TextureWebView;
import co.brivalix.sdk.renderer.WebTexture;
import co.brivalix.sdk.renderer.uniforms.UniformFloat;
import co.brivalix.sdk.renderer.video.OESMippedTexture;
import co.brivalix.sdk.renderer.video.VideoScreen;
import co.brivalix.sdk.renderer.video.VideoScreenOverlayTexture;
import co.brivalix.sdk.renderer.video.VideoScreenRenderer;
import co.brivalix.vast.VASTResponse;
import co.brivalix.vast.extensions.BrivalixEndcard;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EndcardState extends AdUnitState {
	//Consts
	private final static long forceDrawFrames = 3;
	/**
	 * Fade amount per second: at this rate the fade uniform goes from 0 to 1 in one second of
	 * clamped tick time.
	 */
	private final static float fadeRate = 1.f;
	
	
	//Fields
	private EndcardJavascriptCallbacks javascriptCallbacks;
	private BrivalixEndcard endcard;
	
	private EndcardClosedEvent closedEvent;

	TextureWebView webView;
	private WebTexture webTexture;
	private OESMippedTexture texture;

	
	
	private VideoScreen screen;
	private VideoScreen.IOnScreenClickListener clickListener;

	private boolean isOculus;
	private long frameCount = 0;
	/**
	 * Seconds left before the endcard times out, taken from the endcard's duration.
	 */
	private float remainingSeconds;
	/**
	 * Keeps the timeout branch from running more than once.
	 */
	private boolean timedOut = false;
	private VASTResponse vastResponse;
	UniformFloat fadeUniform;

	private boolean timerDisabled = false;

	/**
	 * True while the fade uniform is rising; it is also passed to UpdateCopyAndMip each frame.
	 */
	private boolean isFadingIn;

	
	//Constructor
	public EndcardState(final AdUnit adUnit, final BrivalixEndcard endcard) {
		super(adUnit);
		this.endcard = endcard;

		this.isOculus = BrivalixSDK.GetVRPlatform().GetPlatformType().equals(EVRPlatform.Oculus);
		
		this.vastResponse = adUnit.GetAdRequest().vastResponse;
		// The web view gets its own surface and texture, which the WebTexture and the
		// OESMippedTexture below read from.
		this.webView = TextureWebView.CreateWebView(adUnit.GetAdUnitActivity()).GetWebView();
		this.webView.GenerateSurfaceAndTexture();
		webTexture = new WebTexture(webView);
		
		
		EndcardIntentSender intentSender = new EndcardIntentSender(vastResponse.GetApplicationMetadata());

		javascriptCallbacks = new EndcardJavascriptCallbacks(adUnit, intentSender, EndcardState.this);
		this.webView.AddJavascriptCallbacks(javascriptCallbacks, "Endcard");

		// With no endcard, no page is loaded and remainingSeconds keeps its default of 0.
		if(endcard != null){
			this.remainingSeconds = endcard.duration;

			BrivalixSDK.Log.i("Opening URL:" + endcard.url);
			this.webView.LoadPage(endcard.url);
		}else{
			BrivalixSDK.Log.i("no endcard passed");
		}

		if(endcard != null && endcard.jsonData != null){
			// Quoted as a JSON string, so the data stays one string literal whatever it holds.
			String data = "window.EndcardData = JSON.parse(" + JSONObject.quote(endcard.jsonData) + ");";

			this.webView.ExecuteJavascript(data);
		}

		if(endcard != null && endcard.extraJs != null){
			this.webView.ExecuteJavascript(endcard.extraJs);
		}

		this.texture = new OESMippedTexture();
		fadeUniform = this.texture.fadeUniform;
		// Starts fully faded out; OnTick raises the value once the state begins fading in.
		fadeUniform.value = 0.f;
		this.texture.SetSurfaceTexture(this.webView.GetSurfaceTexture(), this.webTexture);
		this.texture.UpdateCopyAndMip(true);
	}
	
	
	
	//Private Methods
	private Map<String, Object> ConvertJSONToObjectMap(String json) {
		// Reads a flat JSON object into a map of booleans, nulls, doubles and strings, skipping
		// nested arrays or objects. A null input gives an empty map, and a parse error keeps
		// whatever was read before it; for example, {"a":1,"b":[2]} gives {a=1.0}.
		final Map<String, Object> returnMap = new HashMap<String, Object>();
		if(json == null){
			return returnMap;
		}
		
		ByteArrayInputStream in = new ByteArrayInputStream(json.getBytes());
		JsonReader reader = new JsonReader(new InputStreamReader(in));
		
		try {
			reader.beginObject();

			while (reader.hasNext()) {
				String name = reader.nextName();
				
				switch (reader.peek()) {
				case BOOLEAN:
					returnMap.put(name, reader.nextBoolean());
				break;
				case NULL:
					reader.nextNull();
					returnMap.put(name, null);
				break;
				case NUMBER:
					returnMap.put(name, reader.nextDouble());
				break;
				case STRING:
					returnMap.put(name, reader.nextString());
				break;
				default:
					reader.skipValue();
				break;
				}
			}
		} catch (IOException e) {
		}finally{
			try {
				reader.close();
			} catch (IOException e) {
			}
		}
		
		return returnMap;
	}
	
	
	
	
	//Public Methods
	public void DisableEndcardTimer() {
		timerDisabled = true;
	}

	/**
	 * Sends the close reason at most once per arming: the event is cleared after sending, so later
	 * calls do nothing until OnStateBegin creates a new one.
	 */
	public void FireEndcardClosedEvent(EndcardClosedEvent.EEndcardCloseReason reason) {
		if(closedEvent != null){
			closedEvent.Send(reason);
			
			closedEvent = null;
		}
	}

	/**
	 * Pulls the latest web frame before it is copied into the mipped texture.
	 */
	@Override public void OnFrameEnd(){
		if(this.webTexture != null){
			this.webTexture.UpdateTexture();
		}
		texture.UpdateCopyAndMip(isFadingIn);
	}
	@Override public void OnStateBegin(){
		VideoScreenOverlayTexture overlayTexture = adUnit.GetVideoScreenOverlayTexture();

		overlayTexture.RemoveAllOverlayElements();
		// Without a VideoScreen, no click forwarding or texture swap happens, but the analytics
		// event and the closed event are still set up.
		VideoScreen screen = this.scene.FindObjectOfType(VideoScreen.class);

		if(screen != null){
			this.screen = screen;

			// Forward screen UV coordinates to the 1280x720 web view
			this.clickListener = new VideoScreen.IOnScreenClickListener() {
				@Override public void OnClick(float u, float v) {
					// For example, a tap at u 0.5, v 0.25 goes to pixel (640, 180) of the page.
					webView.TapAt((int)(u * TextureWebView.WIDTH), (int)(v * TextureWebView.HEIGHT));
				}
				@Override public void OnMoved(float u, float v) {
					webView.MouseTo((int)(u * TextureWebView.WIDTH), (int)(v * TextureWebView.HEIGHT));
				}
			};
			this.screen.RegisterOnClickListener(this.clickListener);

			VideoScreenRenderer renderer = (VideoScreenRenderer) screen.GetRenderer();

			if (renderer != null) {
				// Stereo is turned off because the page is a single flat image, and the fade-in
				// starts here.
				renderer.SetVideoTexture(texture);
				renderer.SetIsVideoStereo(false);
				isFadingIn = true;
				adUnit.ReplaceAllVideoTextureTargets(texture);
			}
		}

		// The analytics payload is the endcard's JSON data, flattened by ConvertJSONToObjectMap.
		VASTAnalyticsEvent endCardEvent = new VASTAnalyticsEvent("EndcardShown",ConvertJSONToObjectMap(endcard.jsonData));
		
		BrivalixSDK.Analytics.FireEvent(endCardEvent); 
		
		// Armed here so a close can be reported once for this showing.
		this.closedEvent = new EndcardClosedEvent(endcard.url);
		
		// Calls the page's optional OnEndcardShown hook, or logs to the page console when the hook
		// is absent.
		this.webView.ExecuteJavascript("if(window.OnEndcardShown != null){window.OnEndcardShown();}else{console.log('No Callback');}");
	}

	
	/**
	 * After this the web view is null, so no further frame-end or tick may run on this state.
	 */
	public void OnStateDestroyed() {
		this.webView.destroy();
		this.webView = null;
		this.webTexture = null;
	}
	
	@Override public void OnStateEnd(){
		// Unhooks the click forwarding so taps stop reaching the page once the state ends.
		if(this.screen != null && this.clickListener != null){
			this.screen.RemoveOnClickListener(this.clickListener);
		}
	}
	
	@Override public void OnTick(float deltaTime){
		final float maxDeltaTime = 0.033f;
		// Caps each step at 33 ms so a long stall cannot jump the fade or the timer; for example,
		// a 0.5 s gap counts as 0.033.
		deltaTime = Math.min(deltaTime, maxDeltaTime);
		
		if (isFadingIn && fadeUniform.value < 1.f) {
			fadeUniform.value += deltaTime * fadeRate;
			
			// Clamps overshoot: 0.98 plus 0.033 would reach 1.013, so the value is set to 1 and
			// fading stops.
			if (fadeUniform.value >= 1.f) {
				fadeUniform.value = 1.f;
				isFadingIn = false;
			}
		}
		
		if(isOculus){
			frameCount++;

			// frameCount counts ticks, so ticks 3, 6 and 9 force a redraw.
			if(frameCount % forceDrawFrames == 0){
				this.webView.ForceDraw();
			}
		}

		if(timerDisabled == false){
			remainingSeconds -= deltaTime;
	
			// A timeout sends the Timeout reason, tears down the callbacks, then exits with
			// AD_FINISHED.
			if(remainingSeconds <= 0.f && timedOut == false){
				timedOut = true;
	
				FireEndcardClosedEvent(EndcardClosedEvent.EEndcardCloseReason.Timeout);
				
				this.javascriptCallbacks.Destroy();
	
				adUnit.ExitAdUnit(EAdViewResult.AD_FINISHED);
			}
		}
	}

	/**
	 * Repeats the texture part of OnStateBegin, putting the endcard texture on the screen renderer
	 * and all video targets and starting the fade, but without click forwarding, analytics or the
	 * closed event.
	 */
	public void PresetTextures() {
		VideoScreenOverlayTexture overlayTexture = adUnit.GetVideoScreenOverlayTexture();

		overlayTexture.RemoveAllOverlayElements();

		VideoScreen screen = scene.FindObjectOfType(VideoScreen.class);
		VideoScreenRenderer renderer = (VideoScreenRenderer) screen.GetRenderer();

		if (renderer != null) {
			renderer.SetVideoTexture(texture);
			renderer.SetIsVideoStereo(false);
			isFadingIn = true;
			adUnit.ReplaceAllVideoTextureTargets(texture);
		}
	}
}
