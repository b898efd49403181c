/*
 * Static helpers around glGetError for GL debugging: one discards the pending error flag, the
 * other logs it under an operation label.
 */
package co.brivalix.sdk.renderer;

import android.opengl.GLES20;

import co.brivalix.sdk.BrivalixSDK;

public class GLDB {

    private GLDB() {}

    // Reads and discards the current GL error flag
    public static void ClearError() {
        GLES20.glGetError();
    }

    public static void LogError(String op) {
        // Each call reads one error flag, which is logged as the label, a colon and the numeric GL
        // code.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            BrivalixSDK.Log.v(op + ":" + error);
        }
    }
}
