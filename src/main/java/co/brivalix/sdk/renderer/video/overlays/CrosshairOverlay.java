/*
 * Draws a 12 by 12 white quad at full alpha with the videoOverlay shader. Update moves the bounds
 * so the quad is centred on the cursor coordinate. Draw writes the bounds into u_xyPos_zw_Scale,
 * binds the material and draws the shared overlay quad. A null cursor leaves the dot where it last
 * was.
 */
package co.brivalix.sdk.renderer.video.overlays;

import co.brivalix.sdk.renderer.Material;
import co.brivalix.sdk.renderer.Scene;
import co.brivalix.sdk.renderer.Shader;
import co.brivalix.sdk.renderer.uniforms.UniformFloat;
import co.brivalix.sdk.renderer.uniforms.UniformVector4;
import co.brivalix.sdk.renderer.video.OverlayRect;
import co.brivalix.sdk.renderer.video.VideoScreenOverlay;

import talriVia.Vector2;

/**
 * A small dot in the overlay texture that follows the gaze point. VideoScreen shows it while the
 * gaze is on the screen.
 */
public class CrosshairOverlay extends VideoScreenOverlay {
	private static final int SIZE = 12;
	private Material material;
	private UniformVector4 positionUniform;

	public CrosshairOverlay(Scene scene)
	{
		super(scene);
		bounds = new OverlayRect(0, 0, SIZE, SIZE);
		material = Material.CreateMaterialFromShader(Shader.GetShader("videoOverlay"), "Crosshair", null);
		positionUniform = (UniformVector4) material.FindUniform("u_xyPos_zw_Scale");
		((UniformFloat) material.FindUniform("u_alpha")).value = 1.f;
		((UniformVector4) material.FindUniform("u_color")).Set(1.f, 1.f, 1.f, 1.f);
	}

	@Override
	public void Draw() {
		// The bounds are written on every draw because Update may have moved them since the last
		// frame.
		bounds.SetUniform(positionUniform);
		material.Bind();
		GetOverlayQuad().Draw();
	}

	@Override
	public void Update(float deltaTime, Vector2 cursorCoord) {
		// Centred on the gaze point, in the overlay's -1..1 space.
		if (cursorCoord != null) {
			// Half the size is subtracted on each axis; with width 12 and a cursor x of 100, left
			// becomes 94.
			bounds.left = cursorCoord.vector2X - bounds.width / 2.f;
			bounds.bottom = cursorCoord.vector2Y - bounds.height / 2.f;
		}
	}
}
