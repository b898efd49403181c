package co.brivalix.sdk.renderer;

import android.opengl.GLES20;

/**
 * Identity comparison: two distinct states with equal settings still both bind, and editing the
 * active state's fields has no effect on GL until ResetState or another state is bound.
 */
public class RasterizerState
{
    // constants for renderlayer ordering
    public final static int LAYER_SKYBOX = 0;
    public final static int LAYER_TRANSPARENT = 100;

    // stores the currently active rasterizer state
    // state will be ignored if changing to the same state
    private static RasterizerState mActiveState = null;

    //======================[settings]===========================//
    // render layer
    public int renderLayer = LAYER_SKYBOX;

    // cull settings
    public boolean cullFaces;
    public int faceCullMode;

    // depth settings
    public boolean depthTest;
    public int depthTestFunction;

    // depth write settings
    public boolean depthWrite;

    // blend settings
    public boolean blendEnabled;
    public int blendMode;
    public int blendSrc;
    public int blendDest;

    //==================[static methods]==========================//
    // reset the active state
    public static void ResetState()
    {
        // Forces the next SetAsActiveState to bind, even for the same object; Scene calls this at
        // the start of each frame.
        mActiveState = null;
    }

    //====================[member methods]========================//
    // makes this the active state for the renderer
    public void SetAsActiveState()
    {
        // Binding is skipped when this exact object is already active.
        if(mActiveState != this)
        {
            Bind();
            mActiveState = this;
        }
    }

    private void Bind()
    {
        // set culling according to config
        if(cullFaces)
        {
            GLES20.glEnable(GLES20.GL_CULL_FACE);
            GLES20.glCullFace(faceCullMode);
        }
        else
        {
            GLES20.glDisable(GLES20.GL_CULL_FACE);
        }

        // set the depth mask and depth function
        GLES20.glDepthMask(depthWrite);
        if(depthTest)
        {
            GLES20.glDepthFunc(depthTestFunction);
        }

        // enable or disable depth test
        if(depthTest)
        {
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        }
        else
        {
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        }

        // set blend mode
        if(blendEnabled)
        {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendEquation(blendMode);

            GLES20.glBlendFunc(blendSrc, blendDest);
        }
        else
        {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }
}
