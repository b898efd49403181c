/*
 * Base for the phases an AdUnit moves through; subclasses must supply begin and end hooks, while
 * the frame-end, tick and render callbacks default to doing nothing.
 */
package co.brivalix.ads.adunit;

import co.brivalix.ads.AdUnit;
import co.brivalix.sdk.renderer.Scene;

public abstract class AdUnitState {
	//Fields
	protected AdUnit adUnit;
	protected Scene scene;
	
	
	//Constructor
	public AdUnitState(AdUnit adUnit) {
		this.adUnit = adUnit;
		// The scene is read once here, so every state works on the scene the ad unit had when the
		// state was built.
		this.scene = adUnit.GetScene();
	}
	
	
	//Methods
	public abstract void OnStateBegin();
	public abstract void OnStateEnd();
	public void OnFrameEnd() {}
	public void OnTick(float deltaTime){}
	public void OnRender(float[] viewMatrix, float[] projectionMatrix, boolean runningOnOculus, boolean isVideoStereo){}
}
