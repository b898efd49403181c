package co.brivalix.sdk.renderer.video;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;

import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.renderer.FullscreenQuad;
import co.brivalix.sdk.renderer.GLDB;
import co.brivalix.sdk.renderer.Material;
import co.brivalix.sdk.renderer.MaterialTextureSlot;
import co.brivalix.sdk.renderer.Mesh;
import co.brivalix.sdk.renderer.Shader;
import co.brivalix.sdk.renderer.Texture;
import co.brivalix.sdk.renderer.uniforms.UniformFloat;
import co.brivalix.sdk.renderer.uniforms.UniformMatrix4x4;

import java.nio.ByteBuffer;

import static android.opengl.GLES20.*;

/**
 * Copies SurfaceTexture frames from an external OES texture into an owned 2048x1024 GL_TEXTURE_2D
 * through a framebuffer. External OES textures cannot hold mipmaps, so the copy is what makes
 * mipmapping possible.
 */
public class OESMippedTexture extends Texture implements SurfaceTexture.OnFrameAvailableListener {
    private Texture sourceTexture;
    private Mesh quad;
    private Material copyMaterial;
    private UniformMatrix4x4 texMatrixUniform;
    public UniformFloat fadeUniform;
    private int framebuffer;
    private MaterialTextureSlot textureSlot;
    private long lastTimestamp;
    private int width, height;
    private SurfaceTexture surfaceTexture;

    public OESMippedTexture() {
        GenerateResources();
    }

    private void CreateRenderTexture(int w, int h) {
        // Scratch vars to generate the texturer
        width = w;
        height = h;

        // Generate the resources
        int[] texAndFramebuffer = new int[2];
        glGenTextures(1, texAndFramebuffer, 0);
        glGenFramebuffers(1, texAndFramebuffer, 1);
        this.glId = texAndFramebuffer[0];
        this.framebuffer = texAndFramebuffer[1];

        // Clear it
        int backbufferLength = this.width * this.height * 4;
        ByteBuffer temp = ByteBuffer.allocate(backbufferLength);
        for(int p = 0; p < backbufferLength; p++)
            temp.put((byte)0x80);
        temp.position(0);

        // Setup normal texture
        glBindTexture(GL_TEXTURE_2D, glId);
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, temp);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        // The mipmapped min filter needs a generated chain before sampling. UpdateCopyAndMip
        // regenerates it after every copy.
        if(hasMipmaps)
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR);
        else
            glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glBindTexture(GL_TEXTURE_2D, 0);

        // Setup framebuffer
        glBindFramebuffer(GL_FRAMEBUFFER, framebuffer);
        // The framebuffer renders into level 0 of glId.
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, glId, 0);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
    }

    private void GenerateResources()
    {
        // Get the fullscreen quad and copy material
        quad = FullscreenQuad.GenerateFullscreenQuad();
        copyMaterial = Material.CreateMaterialFromShader(Shader.GetShader("copy_video"), "CopyOES", null);

        // Get the texture matrix uniform
        texMatrixUniform = (UniformMatrix4x4)copyMaterial.FindUniform("texM");
        fadeUniform = (UniformFloat)copyMaterial.FindUniform("u_fade");
        textureSlot = copyMaterial.FindTexture("u_tex");

        // Create the render texture that we will copy the data to
        hasMipmaps = true;
        this.CreateRenderTexture(2048, 1024);
    }


    /**
     * Detaches this listener from any previous SurfaceTexture. st must be non-null. source is the
     * texture later bound as GL_TEXTURE_EXTERNAL_OES for the copy.
     */
    public void SetSurfaceTexture(SurfaceTexture st, Texture source)
     {
        if (surfaceTexture != null) {
            surfaceTexture.setOnFrameAvailableListener(null);
        }
        surfaceTexture = st;
        surfaceTexture.setOnFrameAvailableListener(this);

        sourceTexture = source;
    }


    /**
     * Called when a frame is available.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Do nothing. Frames are polled in UpdateCopyAndMip instead
    }

    // Copies the GL_TEXTURE_EXTERNAL_OES to the internal texture. Then generates the mipmap
    public void UpdateCopyAndMip(boolean forceUpdate){
        GLDB.ClearError();

        // With no surface set, returns before touching any GL state.
        if (surfaceTexture == null)
            return;

        // Unbind the external texture before updating it
        glActiveTexture(GLES20.GL_TEXTURE0);
        glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

        // Latches the newest frame into the external texture. It must run on the thread owning the
        // GL context.
        surfaceTexture.updateTexImage();
        glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

        // See if the contents are different.
        long curTimestamp = surfaceTexture.getTimestamp();
        // An unchanged timestamp means no new frame, so the copy and mip pass are skipped unless
        // forceUpdate is set.
        if(lastTimestamp == curTimestamp && !forceUpdate)
            return;
        lastTimestamp = curTimestamp;
        BrivalixSDK.Log.v("Updating mip chain");

        // Kill the textures from whatever they used to be.
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, 0);
        glActiveTexture(GL_TEXTURE1);
        glBindTexture(GL_TEXTURE_2D, 0);

        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, sourceTexture.GetGLTexture());

        // Set the framebuffer
        glBindFramebuffer(GL_FRAMEBUFFER, framebuffer);

        // GLES 3.0 call: the previous contents are discarded because the whole target is redrawn
        // below.
        GLES30.glInvalidateFramebuffer(GL_FRAMEBUFFER, 1, new int[]{GL_COLOR_ATTACHMENT0}, 0);

        // Setup the state for copying the external_oes texture to the renderable texture
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
        glDisable(GL_DEPTH_TEST);
        glDisable(GL_SCISSOR_TEST);
        glDepthMask(false);
        glColorMask(true, true, true, true);
        // The viewport is left at the texture size when this returns. Callers must set their own
        // afterwards.
        glViewport(0, 0, width, height);

        // Update the texture matrix
        surfaceTexture.getTransformMatrix(texMatrixUniform.values);

        // Render the fullscreen texture
        textureSlot.texture = sourceTexture;
        copyMaterial.Bind();
        quad.Draw();

        // Turn off the external texture
        glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

        // Restore the depth mask, depth test and scissor test
        glDepthMask(true);
        glEnable(GL_DEPTH_TEST);
        glEnable(GL_SCISSOR_TEST);

        // Update the internal mipped texture
        if(hasMipmaps)
        {
            glBindTexture(GL_TEXTURE_2D, glId);
            // Rebuilds every mip level from the freshly copied level 0.
            glGenerateMipmap(GL_TEXTURE_2D);
            glBindTexture(GL_TEXTURE_2D, 0);
        }

        glBindFramebuffer(GL_FRAMEBUFFER, 0);

        GLDB.LogError("GL error in OES updateCopyMip");
    }
}
