/*
 * Caches the texture slots and the scale-offset uniform of the current material. SetMaterial must
 * run before SetOverlayTexture or SetVideoTexture, because the slots are null until then. PreDraw
 * writes u_scale_offset before each draw, choosing from the stereo flag and
 * GlobalShaderUniforms.frameIndex.
 */
package co.brivalix.sdk.renderer.video;

import co.brivalix.sdk.renderer.GlobalShaderUniforms;
import co.brivalix.sdk.renderer.Material;
import co.brivalix.sdk.renderer.MaterialTextureSlot;
import co.brivalix.sdk.renderer.MeshRenderer;
import co.brivalix.sdk.renderer.Texture;
import co.brivalix.sdk.renderer.uniforms.UniformVector4;

/**
 * MeshRenderer for the ScreenShader material: the movie in u_tex1, the overlay texture in u_tex,
 * and u_scale_offset picking each eye's half of a stereo movie before each draw.
 */
public class VideoScreenRenderer extends MeshRenderer {
    private MaterialTextureSlot overlayTextureSlot;
    private MaterialTextureSlot videoTextureSlot;
    private UniformVector4 scaleOffsetUniform;
    private boolean stereo = false;

    @Override
    protected void PreDraw() {
        // A stereo texture holds one half per eye, as in EQVideoPlayer; a mono texture is whole.
        if (stereo) {
            // Only the second and fourth components change: scale 0.5 on one axis, with offset 0
            // for frame index 0 and 0.5 for any other index.
            if (GlobalShaderUniforms.frameIndex == 0) {
                scaleOffsetUniform.Set(1, 0.5f, 0, 0.0f);
            } else {
                scaleOffsetUniform.Set(1, 0.5f, 0, 0.5f);
            }
        } else {
            // Mono uses scale 1 and offset 0, so the whole texture is sampled for every frame
            // index.
            scaleOffsetUniform.Set(1, 1, 0, 0);
        }
    }

    @Override
    public void SetMaterial(Material m)
    {
        // Handles are re-fetched on every material change.
        overlayTextureSlot = m.FindTexture("u_tex");
        videoTextureSlot = m.FindTexture("u_tex1");
        scaleOffsetUniform = (UniformVector4)m.FindUniform("u_scale_offset");

        super.SetMaterial(m);
    }

    public void SetIsVideoStereo(boolean isStereo)
    {
        this.stereo = isStereo;
    }

    public void SetOverlayTexture(VideoScreenOverlayTexture texture)
    {
        overlayTextureSlot.texture = texture;
    }

    public void SetVideoTexture(Texture source)
    {
        videoTextureSlot.texture = source;
    }
}
