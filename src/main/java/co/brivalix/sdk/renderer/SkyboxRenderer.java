package co.brivalix.sdk.renderer;

// draws the skybox; currently draws nothing
public class SkyboxRenderer
{
    /**
     * Draws nothing; Scene still calls this after all objects each frame.
     */
    public void Draw(Camera camera)
    {
        
    }
}
