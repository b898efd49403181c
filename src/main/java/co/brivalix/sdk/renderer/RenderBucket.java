package co.brivalix.sdk.renderer;

import java.util.List;

// groups mesh renderers for rendering
public class RenderBucket
{
    // properties of this bucket
    public int layer;
    /**
     * The list is not created here and starts null.
     */
    public List<MeshRenderer> renderers;
}
