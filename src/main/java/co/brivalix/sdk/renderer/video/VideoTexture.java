/*
 * Makes the video frames of a MediaPlayer usable as a texture. The constructor creates a GL
 * texture name, sets it up as an external OES texture with linear filtering, wraps it in a
 * SurfaceTexture and a Surface, and gives that Surface to the player. It must run on the thread
 * that holds the current GL context. Each frame, UpdateCopyAndMip brings in the newest frame. Bind
 * then binds either the raw OES texture or the mipped copy.
 */
package co.brivalix.sdk.renderer.video;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.view.Surface;

import co.brivalix.sdk.renderer.Texture;

import static android.opengl.GLES20.*;

/**
 * The video frames of a MediaPlayer as a texture. It owns the external OES texture, the
 * SurfaceTexture and the Surface that it hands the player. When mipmapped, frames are copied into
 * an OESMippedTexture, which is then what binds.
 */
public class VideoTexture extends Texture {
    private final SurfaceTexture surfaceTexture;
    private final Surface surface;
    private final OESMippedTexture mippedCopy;

    public VideoTexture(MediaPlayer mediaPlayer, boolean mipmapped) {
        // glGenTextures writes a single texture name into ids, and it becomes the glId inherited
        // from Texture.
        int[] ids = new int[1];
        glGenTextures(1, ids, 0);
        this.glId = ids[0];
        glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, glId);
        glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        // Restores binding 0, so later OES calls made by other code cannot change this texture's
        // parameters.
        glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

        surfaceTexture = new SurfaceTexture(glId);
        surface = new Surface(surfaceTexture);
        // From here on the player decodes into this Surface, which replaces any surface it had
        // before.
        mediaPlayer.setSurface(surface);

        if (mipmapped) {
            mippedCopy = new OESMippedTexture();
            // In this mode UpdateCopyAndMip never calls updateTexImage itself and leaves each
            // update to mippedCopy.
            mippedCopy.SetSurfaceTexture(surfaceTexture, this);
        } else {
            mippedCopy = null;
        }
    }

    @Override
    public void Bind(int unit) {
        // When mipmapped, the OES texture is never bound directly.
        if (mippedCopy != null) {
            mippedCopy.Bind(unit);
            return;
        }
        // Unit n maps to GL_TEXTURE0 + n; for example, unit 1 selects GL_TEXTURE1.
        glActiveTexture(GL_TEXTURE0 + unit);
        glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, glId);
    }

    /**
     * Latches the newest video frame; when mipmapped, also copies it and rebuilds the mip chain.
     * Must run on the thread owning the GL context.
     */
    public void UpdateCopyAndMip() {
        if (mippedCopy != null) {
            mippedCopy.UpdateCopyAndMip(false);
        } else {
            surfaceTexture.updateTexImage();
        }
    }
}
