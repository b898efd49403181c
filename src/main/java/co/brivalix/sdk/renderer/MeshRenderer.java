/*
 * Draws one mesh with one material for a scene object, calling the overridable PreDraw hook before
 * binding the material with the given MVP matrix. SetMaterial notifies subclasses through
 * OnMaterialChanged. Draw does nothing until both mesh and material are set.
 */
package co.brivalix.sdk.renderer;

import talriVia.Matrix4x4;
import talriVia.Vector4;

public class MeshRenderer {
    public Mesh mesh;
    protected Material material;

    protected SceneObject owner;

    public Vector4 color;

    public void AttachTo(SceneObject owner) {
        this.owner = owner;
    }

    protected void PreDraw() {
    }

    public void Draw(Matrix4x4 mvp) {
        if(mesh == null || material == null) return;

        PreDraw();
        material.BindWithMVP(mvp);
        mesh.Draw();
    }

    public Material GetMaterial() { return material; }
    protected void OnMaterialChanged(Material newMaterial) {

    }
    public void SetMaterial(Material mat) {
        material = mat;
        OnMaterialChanged(mat);
    }
}
