/*
 * Draws a bar the full texture width and the given height, at the overlay origin, with the
 * videoPlayBar shader. The track and progress colours are set once in the constructor. Each Update
 * copies the ad player's normalized offset and buffer size into u_progress and u_buffer. Draw
 * writes the bounds, binds the material and draws the shared quad.
 */
package co.brivalix.sdk.renderer.video.overlays;

import android.media.MediaPlayer;

import co.brivalix.ads.VASTAdPlayer;
import co.brivalix.sdk.renderer.Material;
import co.brivalix.sdk.renderer.Scene;
import co.brivalix.sdk.renderer.Shader;
import co.brivalix.sdk.renderer.uniforms.UniformFloat;
import co.brivalix.sdk.renderer.uniforms.UniformVector4;
import co.brivalix.sdk.renderer.video.OverlayRect;
import co.brivalix.sdk.renderer.video.VideoScreen;
import co.brivalix.sdk.renderer.video.VideoScreenOverlay;

import talriVia.Vector2;
import talriVia.Vector4;

/**
 * Bar along the bottom of the screen showing how far the video has played and buffered.
 */
public class ProgressBarOverlay extends VideoScreenOverlay {
	private final VASTAdPlayer adPlayer;
	private Material material;
	private UniformVector4 positionUniform;
	private UniformFloat progressUniform;
	private UniformFloat bufferUniform;

	public ProgressBarOverlay(MediaPlayer mediaPlayer, VASTAdPlayer adPlayer, Scene scene, int height, Vector4 trackColor, Vector4 progressColor)
	{
		super(scene);
		this.adPlayer = adPlayer;
		// TEXTURE_WIDTH as the width makes the bar span the whole overlay texture.
		bounds = new OverlayRect(0, 0, VideoScreen.TEXTURE_WIDTH, height);
		material = Material.CreateMaterialFromShader(Shader.GetShader("videoPlayBar"), "ProgressBar", null);
		positionUniform = (UniformVector4) material.FindUniform("u_xyPos_zw_Scale");
		progressUniform = (UniformFloat) material.FindUniform("u_progress");
		bufferUniform = (UniformFloat) material.FindUniform("u_buffer");
		((UniformVector4) material.FindUniform("u_color_base")).Set(trackColor);
		((UniformVector4) material.FindUniform("u_color_progress")).Set(progressColor);
		// Enabled from the start, unlike the buttons, which enable themselves from player state.
		enabled = true;
	}

	@Override
	public void Draw() {
		bounds.SetUniform(positionUniform);
		material.Bind();
		GetOverlayQuad().Draw();
	}

	@Override
	public void Update(float deltaTime, Vector2 cursorCoord) {
		// Both values are read again every frame, so the bar follows seeking and buffering without
		// any event.
		progressUniform.value = adPlayer.GetNormalizedOffset();
		bufferUniform.value = adPlayer.GetBufferSize();
	}
}
