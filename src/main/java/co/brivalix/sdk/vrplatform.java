/*
 * IVRPlatform implementation that reports no headset-removal event and adds no scene objects. It
 * opens BrivalixActivity and checks that the package manager can resolve it.
 */
package co.brivalix.sdk;

import android.content.Context;
import android.content.Intent;

import co.brivalix.sdk.renderer.SceneObject;
import co.brivalix.utilities.Event;

import java.util.ArrayList;
import java.util.List;

public class vrplatform implements IVRPlatform
{
    public static final String PLATFORM_NAME = "Cardboard";

    @Override
    public boolean GetHasHeadsetRemovalEvent()
    {
        return false;
    }

    @Override
    public Event GetHeadsetRemovalEvent()
    {
        // Null, matching GetHasHeadsetRemovalEvent returning false.
        return null;
    }

    @Override
    public List<SceneObject> GetPlatformSpecificSceneObjects()
    {
        // A new empty list on each call, so a caller may add to it without affecting later calls.
        return new ArrayList<SceneObject>();
    }

    @Override
    public EVRPlatform GetPlatformType()
    {
        return EVRPlatform.Cardboard;
    }

    @Override
    public void OpenPlatformActivity(Context context)
    {
       BrivalixActivity.StartActivity(context);
    }

    @Override
    public boolean ValidatePlatformActivity(Context context)
    {
        Intent intent = new Intent(context, BrivalixActivity.class);

        // True only if BrivalixActivity resolves through the package manager.
        return intent.resolveActivityInfo(context.getPackageManager(), 0) != null;
    }
}
