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
     * The point is in the same -1..1 space. It is inside when left <= x <= left+width and
     * bottom <= y <= bottom+height, with edges counting as inside.
     */
    public boolean IsContained(Vector2 point) {
        if (point.vector2X < left)
            return false;

        if (point.vector2Y < bottom)
            return false;

        if ((point.vector2X - width) > left)
            return false;

        if ((point.vector2Y - height) > bottom)
            return false;

        return true;
    }

    public void SetShaderArgs(int uniformSlot) {
        GLES20.glUniform4f(uniformSlot, left, bottom, width, height);
    }

    public void SetUniform(UniformVector4 uniform)
    {
        uniform.values[0] = left;
        uniform.values[1] = bottom;
        uniform.values[2] = width;
        uniform.values[3] = height;
    }
}
