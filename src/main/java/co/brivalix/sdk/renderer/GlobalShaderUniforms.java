/*
 * Static matrices shared by shader code. SetViewProjection stores the given view and projection by
 * reference and recomputes viewProjection as projection multiplied by view. model, inverseView and
 * frameIndex are not touched here.
 */
package co.brivalix.sdk.renderer;

import talriVia.Matrix4x4;

public class GlobalShaderUniforms {
    public static Matrix4x4 model;
    public static Matrix4x4 view = new Matrix4x4();
    public static Matrix4x4 inverseView;
    public static Matrix4x4 projection = new Matrix4x4();
    public static Matrix4x4 viewProjection =  new Matrix4x4();

    public static int frameIndex;

    public static void SetViewProjection(Matrix4x4 newViewMatrix, Matrix4x4 newProjectionMatrix) {
        view = newViewMatrix;
        projection = newProjectionMatrix;

        // Common matrix precomputations
        viewProjection = Matrix4x4.Multiply(projection, view);
    }
}
