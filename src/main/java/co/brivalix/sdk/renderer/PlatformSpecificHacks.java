/*
 * Detects once whether the GL renderer string names an Adreno GPU, and exposes the result through
 * GetIsAdreno.
 */
package co.brivalix.sdk.renderer;

import android.opengl.GLES20;

import co.brivalix.sdk.BrivalixSDK;

public class PlatformSpecificHacks {

    private static boolean isAdreno = false;
    private static boolean initialized = false;

    private PlatformSpecificHacks(){}

    public static boolean GetIsAdreno() {
        return isAdreno;
    }

    public static void Init() {
        if(initialized) return;

        // Needs a current GL context. If the string comes back null, isAdreno stays false but
        // initialized is still set, so later Init calls do not retry.
        String renderer = GLES20.glGetString(GLES20.GL_RENDERER);

        if(renderer != null) {
            BrivalixSDK.Log.i("GPU::"+renderer);

            // Lowercasing first makes the substring match case-insensitive.
            isAdreno = renderer.toLowerCase().contains("adreno");
        }

        initialized = true;
    }
}
