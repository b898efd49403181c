/*
 * Fades a black fullscreen overlay by animating its alpha. FadeIn or FadeOut starts a timed
 * transition, Update advances it each frame and calls the optional callback once at the end, and
 * Draw renders the quad with the current alpha.
 */
package co.brivalix.sdk.renderer;

import android.opengl.GLES20;

import co.brivalix.sdk.IOnFadeFinished;

/**
 * Draws a fullscreen quad with increasing or decreasing alpha.
 */
public class FadeController {
    private Mesh quad;
    private Shader shader;
    private RasterizerState rasterizerState;
    private int colorUniformLocation;

    private Boolean active = false;
    private Boolean fadingIn = false;
    private float alpha;

    private float elapsed;
    private float fadeDuration;
    private IOnFadeFinished onFadeFinished;

    public FadeController() {
        SetupResources();
        alpha = 0f;
    }

    public FadeController(float initialAlpha) {
        SetupResources();
        alpha = initialAlpha;
    }

    private void SetupResources() {
        quad = FullscreenQuad.GenerateFullscreenQuad();
        shader = Shader.GetShader("screen_fade");
        colorUniformLocation = shader.GetUniformLocation("u_color");

        rasterizerState = RasterizerStateFactory.GetOverlayTransparent();
    }

    public void Draw() {
        if (alpha <= 0f) return; // Do not draw when zero alpha
        rasterizerState.SetAsActiveState();
        shader.Bind();
        // The overlay colour is always black; only its alpha changes.
        GLES20.glUniform4f(colorUniformLocation, 0f, 0f, 0f, alpha);
        quad.Draw();
    }

    public void FadeIn(float duration, IOnFadeFinished onFinished) {
        // A start request made while a fade is running is ignored, callback included.
        if (!active) {
            onFadeFinished = onFinished;

            active = true;
            fadingIn = true;
            // Fading in takes the overlay from opaque (1) to clear (0); FadeOut runs the other
            // way.
            alpha = 1f;
            elapsed = 0f;
            fadeDuration = duration;
        }
    }

    public void FadeOut(float duration, IOnFadeFinished onFinished) {
        if (!active) {
            onFadeFinished = onFinished;

            active = true;
            fadingIn = false;
            alpha = 0f;
            elapsed = 0f;
            fadeDuration = duration;
        }
    }

    public void Update(float deltaTime) {
        if (active) {
            elapsed += deltaTime;
            // A zero duration finishes on the first Update.
            if (elapsed >= fadeDuration) {
                // fading process ended
                alpha = fadingIn ? 0f : 1f;
                // The callback runs while active is still true, so a FadeIn or FadeOut started
                // from inside it is ignored.
                if (onFadeFinished != null) {
                    onFadeFinished.OnFadeFinished();
                    onFadeFinished = null;
                }

                active = false;
                fadingIn = false;
            } else {
                // fading process running
                float alphaRatio = elapsed / fadeDuration;
                // With duration 2 and elapsed 0.5 the ratio is 0.25, giving alpha 0.75 when fading
                // in and 0.25 when fading out.
                alpha = fadingIn ? (1f - alphaRatio) : alphaRatio;
            }
        }
    }
}
