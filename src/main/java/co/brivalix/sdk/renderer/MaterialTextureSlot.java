/*
 * Ties a sampler uniform name to a fixed texture unit and a texture that can be swapped. Bind
 * binds the texture to that unit, or clears the unit's 2D binding when no texture is set.
 */
package co.brivalix.sdk.renderer;

import android.opengl.GLES20;

public class MaterialTextureSlot {
    public String uniformName;

    public Texture texture;
    private int unit;

    public MaterialTextureSlot(String uniformName, int unit, Texture texture) {
        this.unit = unit;
        this.texture = texture;
        this.uniformName = uniformName;
    }

    public void Bind() {
        if(texture != null)
            texture.Bind(unit);
        else { // Unbind if no texture
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
    }
}
