package co.brivalix.sdk;

import android.content.Context;

import co.brivalix.sdk.renderer.SceneObject;
import co.brivalix.utilities.Event;

import java.util.List;

/**
 * Implemented by the class that BrivalixSDK.FindVRPlatform loads by name. Its first public
 * constructor must take no arguments.
 */
public interface IVRPlatform {
	public boolean ValidatePlatformActivity(Context appContext);
	public EVRPlatform GetPlatformType();
	public List<SceneObject> GetPlatformSpecificSceneObjects();
	public boolean GetHasHeadsetRemovalEvent();
	public Event GetHeadsetRemovalEvent();
	public void OpenPlatformActivity(Context appContext);
}
