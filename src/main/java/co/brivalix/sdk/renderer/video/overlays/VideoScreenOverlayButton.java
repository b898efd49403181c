/*
 * A button overlay that presses after the user gazes at it long enough or hits Enter while the
 * cursor is over it, and draws as a textured quad. The constructor builds the button material,
 * caches its uniforms and texture slots, and registers the Enter handler. The base class's gaze
 * callbacks run the timer: begin plays the animated texture, update fills progress and presses
 * once, and end rewinds everything so a later gaze can press again. SetAnimatedButtonTexture must
 * run before any gaze callback, because those callbacks use animatedTexture without a null check.
 */
package co.brivalix.sdk.renderer.video.overlays;

import co.brivalix.input.IButtonStateHandler;
import co.brivalix.input.InputManager;
import co.brivalix.sdk.renderer.AnimatedTexture;
import co.brivalix.sdk.renderer.Material;
import co.brivalix.sdk.renderer.MaterialTextureSlot;
import co.brivalix.sdk.renderer.Mesh;
import co.brivalix.sdk.renderer.Scene;
import co.brivalix.sdk.renderer.Shader;
import co.brivalix.sdk.renderer.uniforms.UniformFloat;
import co.brivalix.sdk.renderer.uniforms.UniformVector4;
import co.brivalix.sdk.renderer.video.VideoScreenOverlay;

import talriVia.Vector2;

public abstract class VideoScreenOverlayButton extends VideoScreenOverlay{
	public IVideoScreenOverlayButtonPressed pressedListener;
	private boolean pressed = false;
	/**
	 * Fraction of the gaze timer filled; it climbs past 1 while the gaze continues and only
	 * OnGazeEnd resets it.
	 */
	private float gazeProgress = 0.f;
	protected float gazeRate = 0.5f;
	private Mesh quad;
	private Material material;
	public UniformFloat alphaUniform;
	private UniformVector4 positionUniform;
	protected MaterialTextureSlot backgroundSlot;
	protected MaterialTextureSlot iconSlot;
	
	public VideoScreenOverlayButton(Scene scene,float gazeDuration)
	{
		super(scene);
		SetGazeDuration(gazeDuration);
		Shader shader = Shader.GetShader("doubleImageButton");
		quad = GetOverlayQuad();
		material = Material.CreateMaterialFromShader(shader,"Button",null);
		material.rasterizerState = null;
		alphaUniform = (UniformFloat) material.FindUniform("u_alpha");
		positionUniform = (UniformVector4) material.FindUniform("u_xyPos_zw_Scale");
		backgroundSlot = material.FindTexture("t_background");
		iconSlot = material.FindTexture("t_icon");
		// Enter presses only count while the cursor is inside the button, and they ignore the
		// pressed flag, so each Enter fires the listener.
		this.scene.inputManager.RegisterNamedEvent(new IButtonStateHandler() {
			
			@Override
			public void OnButton(int button) {
				if (GetIsCursorContained())
				{
					OnPress();
				}
	
			}
		}, InputManager.NAV_ENTER);
	}

	final void OnPress()
	{
		// Setting pressed stops OnGazeUpdate from firing again during the same gaze.
		pressed = true;
		if (pressedListener != null)
			pressedListener.OnVideoScreenOverlayButtonPressed();
	}

	@Override 
	 public void Draw() {
			if (enabled)
			{
				// The uniform is set from the base-class bounds before binding, so the quad draws
				// at the overlay's current position and scale.
				bounds.SetUniform(positionUniform);
				material.Bind();
				quad.Draw();
			}
	}
	

	@Override 
	 protected void OnGazeBegin() {
		animatedTexture.Play();
	}

	@Override 
	 protected void OnGazeEnd() {
		animatedTexture.SetPlayhead(0.f);
		animatedTexture.Stop();
		gazeProgress = 0.f;
		pressed = false;
	}

	@Override 
	 protected void OnGazeUpdate(float timeDiff) {
		// Example: a gaze duration of 2 gives a rate of 0.5, so four updates of 0.5 s bring
		// progress to exactly 1 and trigger one press.
		gazeProgress += gazeRate*timeDiff;
		
		if (gazeProgress >= 1.f)
		{
			if (!pressed)
			{
				OnPress();
			}
		}
	}
	
	protected AnimatedTexture animatedTexture;
	
	public void SetAnimatedButtonTexture(AnimatedTexture texture)
	{
		animatedTexture = texture;
		backgroundSlot.texture = animatedTexture;
	}
	
	public void SetGazeDuration(float time)
	{
		// A time of 0 gives an infinite rate, so the first gaze update presses; a negative time
		// never lets progress reach 1.
		gazeRate = 1.f/time;
	}

	@Override
	public void Update(float delta, Vector2 cursor) {
		if (animatedTexture!=null)
			animatedTexture.OnTick(delta);	
	}
}
