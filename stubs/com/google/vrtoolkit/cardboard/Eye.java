// Stand-in for the Cardboard SDK's eye (not served): an identity eye view and a real perspective
// projection over its viewport.
package com.google.vrtoolkit.cardboard;

import android.opengl.Matrix;

public class Eye {
    /**
     * Fixed at 90 degrees, whereas the real Eye takes its field of view from the headset's
     * parameters.
     */
    private static final float FIELD_OF_VIEW = 90f;
    private final Viewport viewport;
    private final float[] eyeView = new float[16];

    public Eye(Viewport viewport) {
        this.viewport = viewport;
        Matrix.setIdentityM(eyeView, 0);
    }

    public Viewport getViewport() {
        return viewport;
    }

    public float[] getEyeView() {
        return eyeView;
    }

    public float[] getPerspective(float zNear, float zFar) {
        float[] perspective = new float[16];
        float aspect = viewport.width / (float) Math.max(viewport.height, 1);
        Matrix.perspectiveM(perspective, 0, FIELD_OF_VIEW, aspect, zNear, zFar);
        return perspective;
    }
}
