/*
 * Draws a fixed textured overlay showing the HMDRemoval image on the video screen. The constructor
 * builds a material from the videoOverlay shader and sets its alpha, color and texture uniforms.
 * It also keeps the position uniform, which Draw fills from bounds on every frame.
 */
package co.brivalix.endcard;

import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.renderer.Material;
import co.brivalix.sdk.renderer.Mesh;
import co.brivalix.sdk.renderer.Scene;
import co.brivalix.sdk.renderer.Shader;
import co.brivalix.sdk.renderer.Texture;
import co.brivalix.sdk.renderer.uniforms.ShaderUniform;
import co.brivalix.sdk.renderer.uniforms.UniformFloat;
import co.brivalix.sdk.renderer.uniforms.UniformVector4;
import co.brivalix.sdk.renderer.video.OverlayRect;
import co.brivalix.sdk.renderer.video.VideoScreenOverlay;

import talriVia.Vector2;

public class EndcardHeadsetRemoval
	extends VideoScreenOverlay {

	/**
	 * Field initializers run after super(scene) returns, so GetOverlayQuad is called on a fully
	 * built superclass.
	 */
	private Mesh quad = this.GetOverlayQuad();
	private Material material;
	private UniformVector4 positionUniform;
	
	public EndcardHeadsetRemoval(Scene scene) {
		super(scene);
		
		Shader shader = Shader.GetShader("videoOverlay");
		this.material = Material.CreateMaterialFromShader(shader, "HMD Removal", null);
		
		for(ShaderUniform uni : this.material.uniforms)
		{
			BrivalixSDK.Log.v("Found uniform:" + uni.name + "::" + uni.getClass().toString());
		}
		
		OverlayRect rect = new OverlayRect(312,206,400,100);
		((UniformFloat)this.material.FindUniform("u_alpha")).value = 1.0f;
		((UniformVector4)this.material.FindUniform("u_color")).Set(1.0f, 1.0f, 1.0f, 1.0f);
		this.material.FindTexture("u_tex").texture = Texture.FromAsset(BrivalixSDK.GetAdContext(), "HMDRemoval.png");
		this.positionUniform = (UniformVector4) material.FindUniform("u_xyPos_zw_Scale");
		this.bounds = rect;
		this.enabled = true;
	}

	@Override
	public void Update(float deltaTime, Vector2 cursorCoord) {
	}

	@Override
	public void Draw() {
		// Bounds are copied into the position uniform before Bind on every draw.
		this.bounds.SetUniform(this.positionUniform);
		this.material.Bind();
		quad.Draw();
	}
}
