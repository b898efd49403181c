/*
 * Offscreen texture that collects overlay elements and renders them into its own framebuffer at
 * VideoScreen's texture size. OnTick passes the gaze point to each overlay for hover tracking and
 * per-frame updates. UpdateScreenContents then draws the enabled overlays and rebuilds the mip
 * chain, so the texture can be sampled once bound. DestroyResources frees the GL objects.
 */
package co.brivalix.sdk.renderer.video;

import android.opengl.GLES20;

import co.brivalix.sdk.renderer.RasterizerStateFactory;
import co.brivalix.sdk.renderer.Texture;
import co.brivalix.sdk.renderer.video.overlays.CrosshairOverlay;

import talriVia.Vector2;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import static android.opengl.GLES20.*;

public class VideoScreenOverlayTexture extends Texture {
    private List<VideoScreenOverlay> overlays;
    private int textureId, framebuffer;

    public VideoScreenOverlayTexture()
    {
        framebuffer = textureId = 0;
        overlays = new ArrayList<>();
        GenerateResources(VideoScreen.TEXTURE_WIDTH, VideoScreen.TEXTURE_HEIGHT);
        // glGetError also resets the GL error flag, so an error from resource creation is cleared
        // here rather than surfacing in a later check.
        if(glGetError() != GL_NO_ERROR) {}
    }

    private void GenerateResources(int w, int h)
    {
        // Generate the color texture
        int[] genIds = new int[1];
        glGenTextures(1, genIds, 0);
        textureId = genIds[0];
        glBindTexture(GL_TEXTURE_2D, this.textureId);
        int backbufferLength = w * h * 4;
        // Zero-filled RGBA starts the texture fully transparent; at 1024 by 512 pixels this buffer
        // is 2 MiB.
        ByteBuffer temp = ByteBuffer.allocate(backbufferLength);
        for(int p = 0; p < backbufferLength; p++)
            temp.put((byte)0x00);
        temp.position(0);
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, w, h, 0, GL_RGBA, GL_UNSIGNED_BYTE, temp);
        // The mipmapped min filter needs a complete mip chain, which UpdateScreenContents builds
        // after each redraw.
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        glBindTexture(GL_TEXTURE_2D, 0);

        // Generate the framebuffer
        int[] framebufferIds = new int[1];
        glGenFramebuffers(1, framebufferIds, 0);
        framebuffer = framebufferIds[0];
        glBindFramebuffer(GL_FRAMEBUFFER, framebuffer);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, textureId, 0);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
    }

    // Add an overlay element that will be processed during update ticks
    public void AddOverlayElement(VideoScreenOverlay element)
    {
        overlays.add(element);
    }

    @Override
    public void Bind(int textureStage) {
        glActiveTexture(textureStage + GLES20.GL_TEXTURE0);
        glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
    }

    public void DestroyResources()
    {
        GLES20.glDeleteFramebuffers(1, new int[]{framebuffer}, 0);
        GLES20.glDeleteTextures(1, new int[] {textureId}, 0);
        // After this, Bind binds texture 0.
        framebuffer = textureId = 0;
    }

    public void OnTick(float deltaTime, Vector2 gazePoint)
    {
        // Delegate the update to all the overlay elements
        for(VideoScreenOverlay overlay : overlays)
        {
            // Disabled overlays get no gaze begin or end callbacks but still receive Update every
            // tick.
            if(overlay.enabled)
                overlay.UpdateGaze(deltaTime, gazePoint);

            // Adding or removing overlays from inside these callbacks changes the list during
            // iteration, which the ArrayList iterator rejects with
            // ConcurrentModificationException.
            overlay.Update(deltaTime, gazePoint);
        }
    }

    public void RemoveAllOverlayElements()
    {
        // Don't remove the crosshair.
        VideoScreenOverlay crosshairOverlay = null;
        for(VideoScreenOverlay overlay : overlays)
        {
            // Matches the exact CrosshairOverlay class only, not subclasses; if several match, the
            // last one found is kept.
            if(overlay.getClass().equals(CrosshairOverlay.class))
                crosshairOverlay = overlay;
        }

        overlays.clear();
        if(crosshairOverlay != null)
            overlays.add(crosshairOverlay);
    }

    // Remove a previously added element
    public void RemoveOverlayElement(VideoScreenOverlay element)
    {
        overlays.remove(element);
    }

    // Called after all update events
    public void UpdateScreenContents()
    {
        glBindFramebuffer(GL_FRAMEBUFFER, framebuffer);
        RasterizerStateFactory.GetSimpleTransparent().SetAsActiveState();
        glDisable(GL_SCISSOR_TEST);
        glColorMask(true, true, true, true);
        glClearColor(0, 0, 0, 0);
        // Clearing to transparent black keeps areas with no overlay see-through.
        glClear(GLES20.GL_COLOR_BUFFER_BIT);
        glViewport(0, 0, VideoScreen.TEXTURE_WIDTH, VideoScreen.TEXTURE_HEIGHT);

        // Delegate the draw to all the overlay elements
        for(VideoScreenOverlay overlay : overlays)
        {
            if(overlay.enabled)
                overlay.Draw();
        }

        // Rebind the normal framebuffer
        glBindFramebuffer(GL_FRAMEBUFFER, 0);

        // Generate mip chain from framebuffer
        glBindTexture(GL_TEXTURE_2D, textureId);
        // Runs after the overlays are drawn so the mip levels match the new base level.
        glGenerateMipmap(GL_TEXTURE_2D);
        glBindTexture(GL_TEXTURE_2D, 0);

    }
}
