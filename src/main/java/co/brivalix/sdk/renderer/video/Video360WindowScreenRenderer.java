/*
 * Mesh renderer that, before each draw, feeds a 360-video shader the current viewport, the camera
 * position and the inverse view-projection matrix. SetMaterial looks up these uniforms and the
 * video texture slot, so it must run before PreDraw or SetVideoTexture.
 */
package co.brivalix.sdk.renderer.video;

import android.opengl.GLES20;

import co.brivalix.sdk.renderer.GlobalShaderUniforms;
import co.brivalix.sdk.renderer.Material;
import co.brivalix.sdk.renderer.MaterialTextureSlot;
import co.brivalix.sdk.renderer.MeshRenderer;
import co.brivalix.sdk.renderer.Texture;
import co.brivalix.sdk.renderer.uniforms.UniformMatrix4x4;
import co.brivalix.sdk.renderer.uniforms.UniformVector3;
import co.brivalix.sdk.renderer.uniforms.UniformVector4;

import talriVia.Matrix4x4;
import talriVia.Vector3;

public class Video360WindowScreenRenderer extends MeshRenderer {
    private UniformVector3 camPosUniform;
    private MaterialTextureSlot videoTextureSlot;
    private UniformVector4 viewportUniform;
    private UniformMatrix4x4 invViewProjUniform;

    @Override
    protected void PreDraw() {
        int[] viewPortArgs = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewPortArgs, 0);
        // Viewport x and y are doubled, while width and height pass through unchanged to the
        // u_viewport uniform.
        viewPortArgs[0] *= 2;
        viewPortArgs[1] *= 2;

        for(int i = 0; i < 4; i++)
            viewportUniform.values[i] = viewPortArgs[i];

        // Calculate the inverse view projection matrix
        Matrix4x4 invViewProjMatrix =  Matrix4x4.Invert(GlobalShaderUniforms.viewProjection);

        // Set the camera position
        Vector3 localCamPos = owner.GetParentScene().camera.position;
        // Only camPosUniform is checked; when it exists, the inverse view-projection uniform is
        // assumed to exist as well.
        if(camPosUniform != null) {
            camPosUniform.Set(localCamPos);
            invViewProjUniform.values = invViewProjMatrix.elements;
        }
    }

    @Override
    public void SetMaterial(Material m)
    {
        camPosUniform = (UniformVector3)m.FindUniform("u_camPos");
        videoTextureSlot = m.FindTexture("u_tex1");
        invViewProjUniform = (UniformMatrix4x4)m.FindUniform("u_inverseViewProjection");
        viewportUniform = (UniformVector4)m.FindUniform("u_viewport");

        // The lookups come before the base call, so the cached uniforms always belong to the
        // material being set.
        super.SetMaterial(m);
    }

    public void SetVideoTexture(Texture source)
    {
        videoTextureSlot.texture = source;
    }
}
