/*
 * Builds a material by asking a linked GL program for its active uniforms and wrapping each
 * supported one in a typed ShaderUniform. Samplers also get a MaterialTextureSlot on consecutive
 * texture units. Bind or BindWithMVP then activates the shader, binds each slot's texture, applies
 * the optional rasterizer state and uploads every uniform value. CompileUniforms, FindUniform and
 * FindTexture filter or search those lists by name.
 */
package co.brivalix.sdk.renderer;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import co.brivalix.sdk.renderer.uniforms.ShaderUniform;
import co.brivalix.sdk.renderer.uniforms.UniformFloat;
import co.brivalix.sdk.renderer.uniforms.UniformMatrix4x4;
import co.brivalix.sdk.renderer.uniforms.UniformTexture2D;
import co.brivalix.sdk.renderer.uniforms.UniformVector2;
import co.brivalix.sdk.renderer.uniforms.UniformVector3;
import co.brivalix.sdk.renderer.uniforms.UniformVector4;

import talriVia.Matrix4x4;
import talriVia.Vector4;

import java.util.ArrayList;
import java.util.List;

public class Material {
    public int renderQueue;

    public String name;

    // Generated properties
    public Shader shader;
    public RasterizerState rasterizerState;
    public int[] textureIds;

    public List<Integer> attributeLocations;

    public List<MaterialTextureSlot> textureSlots;
    public Vector4 tint;

    public ShaderUniform[] uniforms;

    public static Material CreateMaterialFromShader(Shader shader, String name, RasterizerState rasterizerState) {
        Material result = new Material();
        // Set properties
        result.name = name;
        result.rasterizerState = rasterizerState;
        result.shader = shader;

        // Discover active program uniforms
        int program = shader.GetProgram();

        // glGetProgramiv writes the active uniform count into this one-element array.
        int[] length = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_ACTIVE_UNIFORMS, length, 0);
        int activeCount = length[0];

        int[] uniformSize = new int[1];
        int[] uniformType = new int[1];

        // Material properties
        List<ShaderUniform> uniformList = new ArrayList<>();
        List<MaterialTextureSlot> textureSlotList = new ArrayList<>();

        int textureIndex = 0;

        // Indices run from 0 to activeCount-1, and each glGetActiveUniform call overwrites
        // uniformSize and uniformType.
        for (int i = 0; i < activeCount; ++i) {

            String uniformName = GLES20.glGetActiveUniform(program, i, uniformSize, 0, uniformType, 0);
            // Names in ShaderUniform.defaultUniformNames are skipped, so they get neither a
            // uniform object nor a texture slot.
            if(ShaderUniform.defaultUniformNames.contains(uniformName)) continue;

            // Create a uniform matching the reported type

            ShaderUniform newUniform = null;
            // Types without a case here, such as integer or mat3 uniforms, leave newUniform null
            // and are dropped.
            switch (uniformType[0]) {
                case GLES20.GL_FLOAT:
                    UniformFloat uniformFloat = new UniformFloat();
                    uniformFloat.value = 0;

                    newUniform = uniformFloat;
                    break;
                case GLES20.GL_FLOAT_VEC2:
                    UniformVector2 uniformVector2 = new UniformVector2();
                    uniformVector2.values = new float[2];

                    newUniform = uniformVector2;
                    break;
                case GLES20.GL_FLOAT_VEC3:
                    UniformVector3 uniformVector3 = new UniformVector3();
                    uniformVector3.values = new float[3];

                    newUniform = uniformVector3;
                    break;
                case GLES20.GL_FLOAT_VEC4:
                    UniformVector4 uniformVector4 = new UniformVector4();
                    uniformVector4.values = new float[4];

                    newUniform = uniformVector4;
                    break;
                case GLES20.GL_FLOAT_MAT4:
                    UniformMatrix4x4 uniformMatrix4x4 = new UniformMatrix4x4();
                    uniformMatrix4x4.values = new float[16];
                    newUniform = uniformMatrix4x4;
                    break;

                // Textures
                case GLES20.GL_SAMPLER_2D:
                case GLES11Ext.GL_SAMPLER_EXTERNAL_OES:
                    UniformTexture2D uniformTexture2D = new UniformTexture2D();
                    // Units are assigned in discovery order: the first sampler gets unit 0, the
                    // next unit 1. The uniform's value points the sampler at that same unit.
                    uniformTexture2D.value = textureIndex;
                    // The slot starts with no texture, so until one is assigned its Bind puts
                    // texture 0 on that unit.
                    textureSlotList.add(new MaterialTextureSlot(uniformName, textureIndex, null));

                    textureIndex++;

                    newUniform = uniformTexture2D;
                    break;
            }

            if (newUniform != null) {
                // The location is looked up by name rather than taken from i, because in GL
                // active-uniform indices and uniform locations are separate numberings.
                newUniform.Init(uniformName, GLES20.glGetUniformLocation(program, uniformName));
                uniformList.add(newUniform);
                newUniform.material = result;
            }
        }

        result.uniforms = uniformList.toArray(new ShaderUniform[uniformList.size()]);
        result.textureSlots = textureSlotList;

        return result;
    }

    public void Bind() {
        // The shader must be bound first, because the glUniform calls made by uniform.Bind apply
        // to the current program.
        shader.Bind();

        // Bind state
        for(MaterialTextureSlot tS : textureSlots)
            tS.Bind();

        // A null rasterizer state leaves whatever GL state was set before.
        if (rasterizerState != null) rasterizerState.SetAsActiveState();

        // Bind uniform values to GL
        for(ShaderUniform uniform : uniforms)
            uniform.Bind();
    }

    public void BindWithMVP(Matrix4x4 mvp) {
        // Same steps as Bind, except the shader also receives the elements of the
        // model-view-projection matrix.
        shader.BindWithMVP(mvp.elements);

        // Bind state
        for(MaterialTextureSlot tS : textureSlots)
            tS.Bind();

        if (rasterizerState != null) rasterizerState.SetAsActiveState();

        // Bind uniform values to GL
        for(ShaderUniform uniform : uniforms)
            uniform.Bind();
    }

    /**
     * Keeps only the uniforms whose location can be found in the shader.
     */
    public void CompileUniforms() {
        List<ShaderUniform> validUniforms = new ArrayList<>();
        for (ShaderUniform uniform : uniforms) {
            // Kept uniforms stay in their original order, and the rejected ones no longer take
            // part in later Bind calls.
            if(uniform.FindLocation(shader)) {
                validUniforms.add(uniform);
            }
        }
        uniforms = validUniforms.toArray(new ShaderUniform[validUniforms.size()]);
    }

    public MaterialTextureSlot FindTexture(String uniformName) {
        // Linear search that returns the first slot with a matching name, or null if none matches;
        // FindUniform works the same way over uniforms.
        for(MaterialTextureSlot slot : textureSlots) {
            if(slot.uniformName.equals(uniformName)) {
                return slot;
            }
        }
        return null;
    }

    public ShaderUniform FindUniform(String uniformName) {
        for (ShaderUniform uniform : uniforms) {
            if(uniform.name.equals(uniformName)) {
                return uniform;
            }
        }
        return null;
    }
}
