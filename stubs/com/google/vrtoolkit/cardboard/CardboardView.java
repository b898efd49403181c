// Stand-in for the Cardboard SDK's stereo view (not served). Once a renderer is set and the
// activity runs, a render thread of its own calls onSurfaceCreated, onSurfaceChanged, then
// onDrawFrame with both eyes and onFinishFrame about 60 times a second, until the activity pauses.
package com.google.vrtoolkit.cardboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import javax.microedition.khronos.egl.EGLConfig;

public class CardboardView extends View {
    private static final long FRAME_MS = 16;

    public interface Renderer {
        void onDrawFrame(HeadTransform headTransform, Eye leftEye, Eye rightEye);
        void onFinishFrame(Viewport viewport);
        void onSurfaceChanged(int width, int height);
        void onSurfaceCreated(EGLConfig config);
        void onRendererShutdown();
    }

    private Renderer renderer;
    private Thread renderThread;
    private volatile boolean running;

    public CardboardView(Context context) {
        super(context);
    }

    public CardboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    /**
     * Ignored here, whereas the real view applies lens distortion correction when enabled, so
     * frames from this stub are never corrected.
     */
    public void setDistortionCorrectionEnabled(boolean enabled) {
    }

    public void setAlignmentMarkerEnabled(boolean enabled) {
    }

    public void setSettingsButtonEnabled(boolean enabled) {
    }

    /**
     * Ignored here, whereas the real view draws a single full-screen view when VR mode is off;
     * this stub always renders both eyes.
     */
    public void setVRModeEnabled(boolean enabled) {
    }

    synchronized void onResume() {
        if (renderer == null || running) return;
        running = true;
        renderThread = new Thread(this::renderLoop, "CardboardRenderThread");
        renderThread.start();
    }

    void onPause() {
        Thread thread;
        synchronized (this) {
            running = false;
            thread = renderThread;
            renderThread = null;
        }
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void renderLoop() {
        int width = Math.max(getWidth(), 2);
        int height = Math.max(getHeight(), 1);
        Viewport full = new Viewport(0, 0, width, height);
        Eye left = new Eye(new Viewport(0, 0, width / 2, height));
        Eye right = new Eye(new Viewport(width / 2, 0, width / 2, height));
        HeadTransform head = new HeadTransform();
        // Passes a null config, whereas the real view hands over the surface's EGLConfig.
        renderer.onSurfaceCreated(null);
        renderer.onSurfaceChanged(width, height);
        while (running) {
            renderer.onDrawFrame(head, left, right);
            renderer.onFinishFrame(full);
            try {
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException e) {
                break;
            }
        }
        renderer.onRendererShutdown();
    }
}
