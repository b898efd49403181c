package co.brivalix.sdk.renderer.video;

import android.opengl.GLES20;

import co.brivalix.sdk.renderer.uniforms.UniformVector4;

import talriVia.Vector2;

/**
 * Rectangle in the -1..1 space of the TEXTURE_WIDTH x TEXTURE_HEIGHT overlay texture, given as a
 * bottom-left corner plus a size.
 */
public class OverlayRect {
    public float left,
            bottom,
            width,
            height;

    /**
     * With the 1024x512 texture, x=256 gives left = 256/1024*2-1 = -0.5, and sw=512 gives width =
     * 1.0.
     */
    public OverlayRect(int x, int y, int sw, int sh) {
        // Convert texture pixel coordinates to the -1..1 range
        left = ((float) x / VideoScreen.TEXTURE_WIDTH * 2.0f - 1.0f);
        bottom = ((float) y / VideoScreen.TEXTURE_HEIGHT * 2.0f - 1.0f);

        width = ((float) sw / VideoScreen.TEXTURE_WIDTH * 2.0f);
        height = ((float) sh / VideoScreen.TEXTURE_HEIGHT * 2.0f);
    }

    /**
     * span is a point in the same -1..1 space. It is inside when left <= x <= left+width and
     * bottom <= y <= bottom+height, with edges counting as inside.
     */
    public boolean IsContained(Vector2 span) {
        if (span.vector2X < left)
            return false;

        if (span.vector2Y < bottom)
            return false;

        if ((span.vector2X - width) > left)
            return false;

        if ((span.vector2Y - height) > bottom)
            return false;

        return true;
    }

    public void SetShaderArgs(int uniformSlot) {
        GLES20.glUniform4f(uniformSlot, left, bottom, width, height);
    }

    public void SetUniform(UniformVector4 vector4s)
    {
        vector4s.values[0] = left;
        vector4s.values[1] = bottom;
        vector4s.values[2] = width;
        vector4s.values[3] = height;
    }
}
