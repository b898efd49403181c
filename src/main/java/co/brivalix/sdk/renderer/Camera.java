/*
 * A scene camera whose view matrix UpdateViewMatrix builds from position and lookAtTarget. In
 * debug builds, OnTick also moves the camera on the X/Z plane from input axes. OnTick does not
 * rebuild the matrix, so UpdateViewMatrix must run after movement for it to take effect.
 */
package co.brivalix.sdk.renderer;

import co.brivalix.sdk.DebugSettings;

import talriVia.Matrix4x4;
import talriVia.Vector3;

/**
 * lookAtTarget is the point that UpdateViewMatrix aims the camera at.
 */
public class Camera extends SceneObject {

    private static final float moveSpeed = 5.0f;

    public Vector3 lookAtTarget;
    private Matrix4x4 viewMatrix = new Matrix4x4();
    public Matrix4x4 GetViewMatrix() { return viewMatrix; }

    @Override
    public void OnCreate(Scene parentScene) {
        super.OnCreate(parentScene);
    }

    @Override
    public void OnTick(float deltaTime) {
        if(DebugSettings.GetIsDebugBuild()) {

            Vector3 axisState = new Vector3();
            axisState.vector3X = deltaTime * moveSpeed * parentScene.inputManager.GetAxisState(0);
            axisState.vector3Y = 0.0f;
            axisState.vector3Z = deltaTime * moveSpeed * parentScene.inputManager.GetAxisState(1);

            // Target and position shift by the same offset, so the view direction stays the same.
            // Axis 0 drives X and axis 1 drives Z, at 5 units per second.
            lookAtTarget = Vector3.Add(lookAtTarget, axisState);
            position = Vector3.Add(position, axisState);
        }
    }

    /**
     * Solve and update the view matrix based on position and lookAtTarget variables.
     */
    public void UpdateViewMatrix() {
        Vector3 up = new Vector3(0f, 1f, 0f);
        viewMatrix = Matrix4x4.LookAt(position, lookAtTarget, up);
    }
}
