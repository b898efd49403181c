/*
 * Draws a 360-degree video on a fullscreen quad through a fading shader material, and drives the
 * fade and the ad's playback from per-frame ticks. The constructor looks up the shader uniforms
 * once. Draw refreshes the inverse view-projection, the camera position and the per-eye texture
 * scale/offset before each render. OnTick counts down a start delay, unpauses the ad once, then
 * ramps alpha up, or down after Unwrap, firing onFadeIn or onFadeOut when a ramp finishes.
 */
package co.brivalix.sdk.renderer.video;

import co.brivalix.ads.AdUnit;
import co.brivalix.sdk.renderer.FullscreenQuad;
import co.brivalix.sdk.renderer.GlobalShaderUniforms;
import co.brivalix.sdk.renderer.Material;
import co.brivalix.sdk.renderer.MaterialTextureSlot;
import co.brivalix.sdk.renderer.Mesh;
import co.brivalix.sdk.renderer.MeshRenderer;
import co.brivalix.sdk.renderer.RasterizerStateFactory;
import co.brivalix.sdk.renderer.SceneObject;
import co.brivalix.sdk.renderer.Shader;
import co.brivalix.sdk.renderer.Texture;
import co.brivalix.sdk.renderer.uniforms.UniformFloat;
import co.brivalix.sdk.renderer.uniforms.UniformMatrix4x4;
import co.brivalix.sdk.renderer.uniforms.UniformVector3;
import co.brivalix.sdk.renderer.uniforms.UniformVector4;
import co.brivalix.utilities.Event;

import talriVia.Matrix4x4;
import talriVia.Vector3;

public class EQVideoPlayer extends SceneObject {
    private UniformFloat alphaUniform;
    private UniformVector4 scaleOffsetUniform;
    private UniformVector3 camPosUniform;
    private UniformMatrix4x4 inverseViewProjUniform;
    private MaterialTextureSlot videoTextureSlot;
    private Material material;
    private Mesh quad;

    private final AdUnit adUnit;

    private MeshRenderer meshRenderer;

    private boolean fadeInDone = false;
    /**
     * Seconds to wait before the ad is unpaused and the fade-in begins; OnTick subtracts deltaTime
     * from it.
     */
    private float startDelay = 4f;
    private boolean stereo = true;
    private boolean adUnpaused = false;
    private boolean fadingOut = false;

    public Event onFadeIn, onFadeOut;

    public EQVideoPlayer(AdUnit adUnit)
    {
        this.adUnit = adUnit;

        material = Material.CreateMaterialFromShader(
                Shader.GetShader("360VideoFade"),
                "360Video",
                RasterizerStateFactory.GetOverlayTransparent());
        // The casts rely on the 360VideoFade shader declaring these uniforms with these types; a
        // mismatch throws ClassCastException here.
        alphaUniform = (UniformFloat) material.FindUniform("u_alpha");
        camPosUniform = (UniformVector3) material.FindUniform("u_camPos");
        scaleOffsetUniform = (UniformVector4) material.FindUniform("u_scale_offset");
        inverseViewProjUniform = (UniformMatrix4x4) material.FindUniform("u_inverseViewProjection");
        videoTextureSlot = material.FindTexture("u_tex1");
        // Alpha starts at zero so nothing shows until the fade-in runs after the start delay.
        alphaUniform.value = 0;


        onFadeIn = new Event();
        onFadeOut = new Event();

        quad = FullscreenQuad.GenerateFullscreenQuad();
        meshRenderer = new MeshRenderer();
        meshRenderer.SetMaterial(material);
        meshRenderer.mesh = quad;
        SetRenderer(meshRenderer);
    }

    @Override
    public void Draw()
    {
        // Calculate the inverse view projection matrix
        Matrix4x4 invViewProjMatrix =  Matrix4x4.Invert(GlobalShaderUniforms.viewProjection);
        inverseViewProjUniform.values = invViewProjMatrix.elements;

        // Set the camera position
        Vector3 localCamPos = GetParentScene().camera.position;
        camPosUniform.Set(localCamPos);

        // Set the offset which depends on what eye we are rendering to.
        if (stereo) {
            // Frame 0 gets offset 0 and any other frame index gets offset 0.5, so with a stereo
            // texture each eye samples its own half; mono uses full scale and no offset.
            if (GlobalShaderUniforms.frameIndex == 0) {
                scaleOffsetUniform.Set(1, 0.5f, 0, 0.0f);
            } else {
                scaleOffsetUniform.Set(1, 0.5f, 0, 0.5f);
            }
        } else {
            scaleOffsetUniform.Set(1, 1, 0, 0);
        }

        // Uniforms are written before the base draw so the material renders with this frame's
        // values.
        super.Draw();
    }

    @Override
    public void OnTick(float deltaTime)
    {
        // Wait for a start delay
        if(startDelay > 0f)
        {
            // With the default 4 s delay and 1/60 s ticks, about 240 ticks pass before the else
            // branch runs.
            startDelay -= deltaTime;
        }
        else
        {
            // Unpause the ad once the start delay has passed
            if (!adUnpaused) {
                // adUnpaused keeps UnpauseAd to a single call however many ticks follow.
                adUnit.UnpauseAd();
                adUnpaused = true;
            }

            // Fade on the alpha uniform; a fade-out takes over from a fade-in still running
            if(!fadeInDone && !fadingOut) {
                // At about 1/3 per second, alpha climbs from 0 to the 1.1 clamp in roughly 3.3
                // seconds.
                alphaUniform.value += 0.3333f * deltaTime;
                if (alphaUniform.value > 1.1f)
                {
                    alphaUniform.value = 1.1f; // Clamp slightly above fully opaque
                    fadeInDone = true;
                    if(onFadeIn != null)
                        onFadeIn.Fire();
                }
            }

            if(fadingOut) {
                // Fade-out uses the same rate, so from 1.1 it reaches zero in about 3.3 seconds;
                // onFadeOut fires on the tick where alpha first drops to or below zero.
                alphaUniform.value -= 0.3333f * deltaTime;
                if(alphaUniform.value <= 0)
                {
                    fadingOut = false;
                    if(onFadeOut != null)
                    {
                        onFadeOut.Fire();
                    }
                }
            }


        }
    }

    // Set if the video texture is a stereo texture holding one half per eye
    public void SetIsVideoStereo(boolean isStereo)
    {
        this.stereo = isStereo;
    }

    // Set the video texture. May be a stereoscopic or mono texture.
    public void SetVideoTexture(Texture texture)
    {
        videoTextureSlot.texture = texture;
    }

    // Start fading out
    public void Unwrap()
    {
        fadingOut = true;
    }
}
