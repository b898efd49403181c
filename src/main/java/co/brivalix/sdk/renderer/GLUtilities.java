/*
 * Deletes a single GL texture by name, wrapping it in the array that glDeleteTextures expects.
 */
package co.brivalix.sdk.renderer;

import android.opengl.GLES20;

public class GLUtilities {
    public static void DestroyTexture(int t) {
        GLES20.glDeleteTextures(1, new int[] {t}, 0);
    }
}
