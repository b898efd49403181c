/*
 * Scene object whose Draw and OnTick do nothing; enabled stays false.
 */
package co.brivalix.sdk;

import co.brivalix.sdk.renderer.SceneObject;

public class VolumeListener extends SceneObject
{
    private boolean enabled = false;

    @Override
    public void Draw()
    {
        if (!enabled)
        {

        }
    }

    @Override
    public void OnTick(float timeDelta)
    {
    }
}
