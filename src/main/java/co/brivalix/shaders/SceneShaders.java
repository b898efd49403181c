/*
 * Builds the scene-material shader packages: each private Add method fills a new ShaderPackage
 * with GLSL ES source and a name constant, and GetSceneShaders collects all seven in a fixed
 * order. Most vertex stages transform by u_MVP and flip v. The ScreenLitBasic fragment source is
 * assembled at call time from PlatformSpecificHacks.GetIsAdreno, so its text can differ between
 * devices. The two screen shaders share a vertex stage and differ in the movie sampler type and an
 * extra u_fade multiply.
 */
package co.brivalix.shaders;

import co.brivalix.sdk.renderer.PlatformSpecificHacks;

import java.util.ArrayList;
import java.util.List;

public class SceneShaders {
	
	public static final String diffuseName = "Diffuse"; 
	public static final String cutoutName = "Cutout";
	public static final String screenShaderName = "ScreenShader";
	public static final String screenShaderExtName = "ScreenShaderEXT";
	public static final String screenLitBasicName = "ScreenLitBasic";
	public static final String selfIlumName = "SelfIlum";
	public static final String transparentName = "Tranparent";
		
	private static ShaderPackage AddCutout() {

		ShaderPackage sp = new ShaderPackage();

		// Flips v, then scales by u_tex_os.zw and offsets by u_tex_os.xy to select a
		// sub-rectangle: zw = (0.5, 0.5) and xy = (0.5, 0) map the full uv range onto the quarter
		// starting at u = 0.5.
		sp.vertexSource = "attribute vec3 a_position;\r\n"
				+ "attribute vec2 a_uv0;\r\n" + "\r\n"
				+ "uniform mat4 u_MVP;\r\n" + "\r\n"
				+ "uniform sampler2D u_tex;\r\n" + "uniform vec4 u_tex_os;\r\n"
				+ "\r\n" + "varying vec2 v_uv;\r\n" + "\r\n" + "void main() \r\n"
				+ "{\r\n" + "  v_uv = vec2(a_uv0.x,(1.0 - a_uv0.y) );\r\n"
				+ "  v_uv = v_uv * u_tex_os.zw;\r\n"
				+ "  v_uv = v_uv + u_tex_os.xy;\r\n"
				+ "  gl_Position = u_MVP * vec4(a_position,1.0);\r\n" + "}";

		// Fragments with alpha below 0.25 are discarded, writing neither color nor depth; alpha
		// 0.3 is drawn as sampled.
		sp.fragmentSource = "precision mediump float;\r\n"
				+ "uniform sampler2D u_tex;\r\n" + "varying vec2 v_uv;\r\n"
				+ "\r\n" + "void main() \r\n" + "{\r\n"
				+ "  vec4 texColor = texture2D(u_tex, v_uv);\r\n"
				+ "  if(texColor.a < 0.25)\r\n" + "  {\r\n" + "  discard;\r\n"
				+ "  }\r\n" + "  gl_FragColor = texColor;\r\n" + "}";
		sp.name = cutoutName;

		return sp;
	}
	
	private static ShaderPackage AddDiffuse()
	{
	ShaderPackage sp = new ShaderPackage();
		
		sp.vertexSource = 
			"attribute vec3 a_position;\r\n" + 
			"attribute vec2 a_uv0;\r\n" + 
			"\r\n" + 
			"uniform mat4 u_MVP;\r\n" + 
			"\r\n" + 
			"//uniform sampler2D u_tex;\r\n" + 
			"uniform vec4 u_tex_os;\r\n" +
			"\r\n" + 
			"varying vec2 v_uv;\r\n" + 
			"\r\n" + 
			"void main() \r\n" + 
			"{\r\n" + 
			"  v_uv = vec2(a_uv0.x,(1.0 - a_uv0.y) );\r\n" +
			"  //v_uv = v_uv * u_tex_os.zw;\r\n" +
			"  //v_uv = v_uv + u_tex_os.xy;\r\n" +
			"  gl_Position = u_MVP * vec4(a_position,1.0);\r\n" + 
			"}";
		
		// The sampler is named _MainTex rather than u_tex, so the texture must be bound under that
		// name.
		sp.fragmentSource = 
			"precision mediump float;\r\n" +
			"uniform sampler2D _MainTex;\r\n" + 
			"varying vec2 v_uv;\r\n" + 
			"\r\n" + 
			"void main() \r\n" + 
			"{\r\n" + 
			"  vec4 texColor = texture2D(_MainTex, v_uv);\r\n" +
			"  gl_FragColor = texColor;\r\n" + 
			"}";				
		sp.name = diffuseName;
		
		return sp;
	}
	
	private static ShaderPackage AddScreenLitBasic()
	{
		ShaderPackage sp = new ShaderPackage();
				
		// v_color samples u_tex1 at a fixed coordinate and LOD 16, so every vertex gets the same
		// color, used as a lighting term by the fragment stage.
		sp.vertexSource = 
				"attribute vec3 a_position;\r\n" + 
				"attribute vec2 a_uv0;\r\n" +
				"attribute vec3 a_normal;\r\n" +
				"\r\n" + 
				"uniform mat4 u_MVP;\r\n" + 
				"uniform sampler2D u_tex1;\r\n" +
				"\r\n" +
				"varying vec4 v_color;\r\n" +
				"varying vec2 v_uv;\r\n" + 
				"\r\n" + 
				"void main() \r\n" + 
				"{\r\n" + 
				"  v_color = texture2DLod(u_tex1,vec2(0.0,0.0),16.0);\r\n" +
				"  v_uv = vec2(a_uv0.x, 1.0 - a_uv0.y);\r\n" +
				"  gl_Position = u_MVP * vec4(a_position,1.0);\r\n" + 
				"}";
			
			sp.fragmentSource = 
				"precision mediump float;\r\n" +
				"uniform sampler2D u_tex;\r\n" +
				"varying vec4 v_color;\r\n" +
				"varying vec2 v_uv;\r\n" +
				"\r\n" + 
				"void main() \r\n" + 
				"{\r\n" + 
				"  vec4 scene = texture2D(u_tex, v_uv);\r\n";
				
				// When GetIsAdreno returns true the v_color term is left out and the scene is
				// scaled by a constant 0.1 gray with alpha 1; otherwise v_color = (0.5, 0.5, 0.5,
				// 0) raises the factor to 0.6 with alpha still 1.
				if(PlatformSpecificHacks.GetIsAdreno())
				{
					sp.fragmentSource += "  gl_FragColor = scene * (vec4(0.1,0.1,0.1,1.0));\r\n";
				}
				else
				{
					sp.fragmentSource += "  gl_FragColor = scene * (vec4(0.1,0.1,0.1,1.0) + v_color);\r\n";
				}
				
				sp.fragmentSource+=
				"}";
			sp.name = screenLitBasicName;
			
			return sp;
	}
	
	private static ShaderPackage AddSelfIlum()
	{
		ShaderPackage sp = new ShaderPackage();
		
		sp.vertexSource = "";
		sp.fragmentSource = "";
		sp.name = selfIlumName;
		
		return sp;
	}
	
	private static ShaderPackage AddTheaterScreen()
	{
		ShaderPackage sp = new ShaderPackage();
		
		// v_uv_raw keeps the flipped mesh uv, while v_uv is scaled by u_scale_offset.xy and offset
		// by .zw, the reverse of Cutout's u_tex_os layout: scale (0.5, 1) and offset (0.25, 0)
		// turn a_uv0 = (1, 1) into raw (1, 0) and v_uv (0.75, 0).
		sp.vertexSource =
			"attribute vec3 a_position;\r\n" + 
			"attribute vec2 a_uv0;\r\n" + 
			"attribute vec3 a_normal;\r\n" +
			"\r\n" + 
			"uniform mat4 u_MVP;\r\n" +
			"uniform vec4 u_scale_offset;\r\n" +
			"\r\n" + 
			"varying vec4 v_color;\r\n" +
			"varying vec2 v_uv;\r\n" +
			"varying vec2 v_uv_raw;\r\n" +
			"\r\n" + 
			"void main() \r\n" + 
			"{\r\n" +
			"  v_color = vec4(a_normal,1.0);\r\n" +
			"\r\n" +
			"  vec2 tUV = vec2(a_uv0.x, 1.0 - a_uv0.y);\r\n" +
			"  v_uv_raw = tUV;\r\n" +
			"\r\n" +
			"  tUV = tUV * u_scale_offset.xy;\r\n" +
			"  tUV += u_scale_offset.zw;\r\n" +
			"\r\n" +
			"  v_uv = tUV;\r\n" +
			"  gl_Position = u_MVP * vec4(a_position,1.0);\r\n" + 
			"}";
		
		// The overlay is read with the raw uv and its alpha a sets the mix movie*(1 - a) +
		// overlay*a, so a = 0.25 leaves 75% movie; here the movie uses an ordinary sampler2D.
		sp.fragmentSource=
			"#extension GL_OES_EGL_image_external : require\r\n" + 
			"precision mediump float;\r\n" +
			"uniform sampler2D u_tex;\r\n" +
			"uniform sampler2D u_tex1;\r\n" +
			"\r\n" + 
			"varying vec4 v_color;\r\n" +
			"varying vec2 v_uv;\r\n" +
			"varying vec2 v_uv_raw;\r\n" +
			"void main() \r\n" + 
			"{\r\n" + 
			"  vec4 movieColor = texture2D(u_tex1, v_uv);\r\n" +
			"  vec4 overlayColor = texture2D(u_tex, v_uv_raw);\r\n" +
			"\r\n" +
			"  float a = overlayColor.a;\r\n" +
			"\r\n" +
			"  movieColor *= (1.0 - a);\r\n" +
			"  overlayColor *= a;\r\n" +
			"\r\n" +
			"  gl_FragColor = (movieColor + overlayColor);\r\n" +
			"}";
		
		// Registered as ScreenShader; the name, not the method, is what the returned list exposes.
		sp.name = screenShaderName;
		
		return sp;
	}	
	
	private static ShaderPackage AddTheaterScreenEXT()
	{
		ShaderPackage sp = new ShaderPackage();
		
		sp.vertexSource =
			"attribute vec3 a_position;\r\n" + 
			"attribute vec2 a_uv0;\r\n" + 
			"attribute vec3 a_normal;\r\n" +
			"\r\n" + 
			"uniform mat4 u_MVP;\r\n" +
			"uniform vec4 u_scale_offset;\r\n" +
			"\r\n" + 
			"varying vec4 v_color;\r\n" +
			"varying vec2 v_uv;\r\n" +
			"varying vec2 v_uv_raw;\r\n" +
			"\r\n" + 
			"void main() \r\n" + 
			"{\r\n" +
			"  v_color = vec4(a_normal,1.0);\r\n" +
			"\r\n" +
			"  vec2 tUV = vec2(a_uv0.x, 1.0 - a_uv0.y);\r\n" +
			"  v_uv_raw = tUV;\r\n" +
			"\r\n" +
			"  tUV = tUV * u_scale_offset.xy;\r\n" +
			"  tUV += u_scale_offset.zw;\r\n" +
			"\r\n" +
			"  v_uv = tUV;\r\n" +
			"  gl_Position = u_MVP * vec4(a_position,1.0);\r\n" + 
			"}";
		
		// Same blend as ScreenShader, but the movie comes through samplerExternalOES and the sum,
		// alpha included, is multiplied by u_fade, so u_fade = 0 yields transparent black.
		sp.fragmentSource=
			"#extension GL_OES_EGL_image_external : require\r\n" + 
			"precision mediump float;\r\n" +
			"uniform sampler2D u_tex;\r\n" +
			"uniform samplerExternalOES u_tex1;\r\n" +
			"uniform float u_fade;\r\n" +
			"\r\n" + 
			"varying vec4 v_color;\r\n" +
			"varying vec2 v_uv;\r\n" +
			"varying vec2 v_uv_raw;\r\n" +
			"void main() \r\n" + 
			"{\r\n" + 
			"  vec4 movieColor = texture2D(u_tex1, v_uv);\r\n" +
			"  vec4 overlayColor = texture2D(u_tex, v_uv_raw);\r\n" +
			"\r\n" +
			"  float a = overlayColor.a;\r\n" +
			"\r\n" +
			"  movieColor *= (1.0 - a);\r\n" +
			"  overlayColor *= a;\r\n" +
			"\r\n" +
			"  gl_FragColor = (movieColor + overlayColor) * u_fade;\r\n" +
			"}";
		
		sp.name = screenShaderExtName;
		
		return sp;
	}	
	
	private static ShaderPackage AddTransparent()
	{
		ShaderPackage sp = new ShaderPackage();
		
		sp.vertexSource = "";
		sp.fragmentSource = "";
		sp.name = transparentName;
		
		return sp;
	}
	
	/**
	 * Builds a new list per call, so ScreenLitBasic is rebuilt and GetIsAdreno consulted again
	 * each time.
	 */
	public static List<ShaderPackage> GetSceneShaders()
	{
		List<ShaderPackage> list = new ArrayList<ShaderPackage>();
				
		list.add(AddDiffuse());
		list.add(AddCutout());
		list.add(AddTheaterScreen());
		list.add(AddTheaterScreenEXT());
		list.add(AddScreenLitBasic());
		list.add(AddTransparent());
		list.add(AddSelfIlum());
		return list;
	}
}
