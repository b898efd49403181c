/*
 * Builds GLSL ES source for the video-copy, fade and on-screen control shaders and packs each into
 * a ShaderPackage under one of the public name constants. Each private Add method fills a new
 * package, and GetCoreShaders calls all seven in a fixed order. Several packages reuse
 * defaultVertexSource to place a quad in clip space from one vec4 uniform, while copy video, fade
 * and volume bar bring their own vertex stages. Nothing here compiles the strings, so a renamed
 * uniform or attribute must also be renamed wherever it is set.
 */
package co.brivalix.shaders;

import java.util.ArrayList;
import java.util.List;

public class CoreShaders {
	
	/**
	 * These strings become ShaderPackage.name, the only identifier a package carries, so two
	 * packages sharing one would be indistinguishable.
	 */
	public static final String copyVideoName = "copy_video";
	public static final String screenFadeName = "screen_fade";
	public static final String volumeBarName = "volumeBar";
	public static final String videoOverlayName = "videoOverlay";
	public static final String videoOverlayBarName = "videoOverlayBar";
	public static final String videoPlayBarName = "videoPlayBar";
	public static final String doubleImageButtonName = "doubleImageButton";
	
	/**
	 * Flips v to 1 - v, then scales the quad by u_xyPos_zw_Scale.zw and offsets it by .xy with no
	 * matrix, so results are clip-space units: x = 1 with scale 0.5 and offset 0.2 lands at 0.7.
	 */
	private static final String defaultVertexSource =
			"attribute vec3 a_position;\r\n" + 
			"attribute vec2 a_uv0;\r\n" + 
			"\r\n" + 
			"varying vec2 v_uv;\r\n" + 
			"\r\n" + 
			"uniform vec4 u_xyPos_zw_Scale;\r\n" + 
			"\r\n" + 
			"void main() \r\n" + 
			"{\r\n" + 
			"  v_uv = vec2(a_uv0.x,(1.0 - a_uv0.y) );\r\n" + 
			"\r\n" + 
			"  vec3 pos = a_position;\r\n" + 
			"\r\n" + 
			"  pos.xy *= u_xyPos_zw_Scale.zw;\r\n" + 
			"  pos.xy += u_xyPos_zw_Scale.xy;\r\n" + 
			"\r\n" +
			"  gl_Position = vec4(pos,1.0);\r\n" + 
			"}"; 
	
	private static ShaderPackage AddCopyVideo()
	{
		ShaderPackage sp = new ShaderPackage();
		
		sp.name = copyVideoName;
		// Flips v and then transforms (u, v, 0, 1) by texM, so texM decides which region of the
		// video frame is read; positions pass through unchanged.
		sp.vertexSource = 
			"attribute vec3 a_position;\r\n" + 
			"attribute vec2 a_uv0;\r\n" + 
			"\r\n" + 
			"uniform highp mat4 texM;\r\n" + 
			"\r\n" + 
			"varying vec2 v_uv0;\r\n" +
			"\r\n" +
			"void main() \r\n" + 
			"{\r\n" +
 			"	vec2 uv = vec2(a_uv0.x, 1.0 - a_uv0.y);\r\n" + 
			"	v_uv0 = vec2(texM * vec4(uv,0.0,1.0));\r\n" +
 			" 	gl_Position = vec4(a_position,1.0);\r\n"+ 
			"}";
		
		// u_tex is a samplerExternalOES, hence the required extension line, and u_fade scales all
		// four channels, alpha included.
		sp.fragmentSource = 
			"#extension GL_OES_EGL_image_external : require\r\n" + 
			"precision mediump float;\r\n" +	
			"uniform samplerExternalOES u_tex;\r\n" + 
			"uniform float u_fade;\r\n" +
			"precision mediump float;\r\n" + 
			
			"varying vec2 v_uv0;\r\n" + 
			"\r\n" + 
			"void main()\r\n" + 
			"{\r\n" + 
			"  gl_FragColor = u_fade * texture2D( u_tex, v_uv0 );\r\n" + 
			"}";
						
		return sp;
	}
	
	private static ShaderPackage AddDoubleImageButton()
	{
		ShaderPackage sp = new ShaderPackage();
		
		sp.name = doubleImageButtonName;
		sp.vertexSource = defaultVertexSource;
		
		// Mixes by icon alpha a: back*(1 - a) + icon*a, so a = 1 shows only the icon and a = 0.5
		// an even mix; u_alpha then scales only the final alpha.
		sp.fragmentSource = 			
			"precision mediump float;\n" + 
			"\n" + 
			"uniform sampler2D t_background;\n" + 
			"uniform sampler2D t_icon;\n" + 
			"uniform float u_alpha;\n" +
			"\n" + 
			"varying vec2 v_uv;\n" + 
			"\n" + 
			"void main() \n" + 
			"{\n" + 
			"  vec4 backColor = texture2D(t_background, v_uv);\n" + 
			"  vec4 iconColor = texture2D(t_icon, v_uv);\n" + 
			"\n" + 
			"  vec4 outColor = (backColor * (1.0 - iconColor.a)) + (iconColor * iconColor.a);\n" +
			"\n" + 
			"\n" +
			"  outColor.a *= u_alpha;\n" +
			"  gl_FragColor = outColor;\n" + 
			"}";
		
		return sp;
	}
	
	private static ShaderPackage AddFadeShader()
	{
		ShaderPackage sp = new ShaderPackage();
		
		sp.name = screenFadeName;
		// Positions are not transformed, so the quad must already be in clip space; every fragment
		// gets the single u_color.
		sp.vertexSource = 
			"attribute vec3 a_position;\r\n" + 
			"\r\n" + 
			"void main() \r\n" + 
			"{\r\n" + 
			"  gl_Position = vec4(a_position,1.0);\r\n" + 
			"}";
		
		sp.fragmentSource = 
			"precision mediump float;\r\n" + 
			"uniform vec4 u_color;\r\n" +
			"\r\n" + 
			"void main() \r\n" + 
			"{\r\n" + 
			"  gl_FragColor = u_color;\r\n" + 
			"}";
		
		return sp;
	}
	
	private static ShaderPackage AddPlayBar()
	{
		ShaderPackage sp = new ShaderPackage();
		
		sp.name = videoPlayBarName;
		sp.vertexSource = defaultVertexSource;
		
		// The progress test comes first, so the buffer band only shows between u_progress and
		// u_buffer. With 0.4 and 0.7: x = 0.398 is within 0.005 of the edge and white, x = 0.2 is
		// u_color_progress darkened up to half as v rises with alpha 0.7 + v, x = 0.5 is gray at
		// alpha 0.6, x = 0.8 is u_color_base.
		sp.fragmentSource = 
				"precision mediump float;\r\n" + 
				"\r\n" + 
				"uniform vec4 u_color_base;\r\n" + 
				"uniform vec4 u_color_progress;\r\n" + 
				"uniform float u_progress;\r\n" +
				"uniform float u_buffer;\r\n" +
				"\r\n" + 
				"varying vec2 v_uv;\r\n" + 
				"\r\n" + 
				"void main() \r\n" + 
				"{\r\n" + 
				"  vec4 outColor;\r\n" +
				"  if(v_uv.x < u_progress)\r\n" +
				"  {\r\n" +
				"    float d = u_progress - v_uv.x;\r\n" +
				"	    if(d < 0.005)\r\n" +
				"	    {\r\n" +
				"	    	outColor = vec4(1.0,1.0,1.0,1.0);\r\n" +
				"	    }\r\n" +
				"	  else\r\n" +
				"	  {\r\n" +
				"	  	outColor = u_color_progress;	\r\n" +
				"	  	outColor.xyz *= 1.0 - (0.5 * v_uv.y);\r\n" +
				"	  	outColor.a = 0.7 + v_uv.y;\r\n" +
				"	  	}\r\n" +
				"  }\r\n" +
				"  else if(v_uv.x < u_buffer)\r\n" +
				"  {\r\n" +
				"  outColor = vec4(0.8,0.8,0.8,0.6);\r\n" +
				"  }\r\n" +
				"  else\r\n" +
				"  {\r\n" +
				"    outColor = u_color_base;\r\n" +
				"  }\r\n" +
				"  \r\n" +
				"  gl_FragColor = outColor;\r\n" +
				"}";
		
		return sp;
	}
	
	private static ShaderPackage AddVideoOverlay()
	{
		ShaderPackage sp = new ShaderPackage();
		
		sp.name = videoOverlayName;
		sp.vertexSource = defaultVertexSource;
		
		// Tints the texture per channel by u_color, then scales only alpha by u_alpha, fading
		// without changing the tint.
		sp.fragmentSource = 
			"precision mediump float;\r\n" + 
			"\r\n" + 
			"uniform sampler2D u_tex;\r\n" + 
			"uniform float u_alpha;\r\n" +
			"uniform vec4 u_color;\r\n" +
			"\r\n" + 
			"varying vec2 v_uv;\r\n" + 
			"\r\n" + 
			"void main() \r\n" + 
			"{\r\n" + 
			"  vec4 texColor = texture2D(u_tex, v_uv);\r\n" + 
			"  texColor *= u_color;\r\n" +
			"  texColor.a *= u_alpha;\r\n" +
			"  gl_FragColor = texColor;\r\n" + 
			"}";
		
		return sp;
	}
	
	private static ShaderPackage AddVideoOverlayBar()
	{
		ShaderPackage sp = new ShaderPackage();
		
		sp.name = videoOverlayBarName;
		sp.vertexSource = defaultVertexSource;
		
		// The split uniform here is named progress, not u_progress as in the play bar, so code
		// setting it must use this name.
		sp.fragmentSource =
			"precision mediump float;\r\n" +
			"\r\n" +
			"uniform sampler2D u_tex;\r\n" +
			"uniform float u_alpha;\r\n" +
			"\r\n" +
			"uniform vec4 u_color_base;\r\n" +
			"uniform vec4 u_color_progress;\r\n" +
			"uniform float progress;\r\n" +
			"\r\n" +
			"varying vec2 v_uv;\r\n" +
			"\r\n" +
			"void main() \r\n" +
			"{\r\n" +
			"  vec4 texColor = texture2D(u_tex, v_uv);\r\n" +
			"  if(v_uv.x < progress)\r\n" +
			"  {\r\n" +
			"  texColor *= u_color_progress;\r\n" +
			"  }\r\n" +
			"  else\r\n" +
			"  {\r\n" +
			"    texColor *= u_color_base;\r\n" +
			"  }\r\n" +
			"  texColor.a *= u_alpha;\r\n" +
			"  gl_FragColor = texColor;\r\n" +
			"}";

		
		return sp;
	}
	
	private static ShaderPackage AddVolumeBar()
	{
		ShaderPackage sp = new ShaderPackage();
		
		sp.name = volumeBarName;
		// Uses its own u_MVP and maps v into a strip one sixteenth tall starting at u_volOffset:
		// with u_volOffset = 0.25, v spans 0.25 to 0.3125.
		sp.vertexSource = 
				"attribute vec3 a_position;\r\n" +
				"attribute vec2 a_uv0;\r\n" +
				"\r\n" +
				"uniform mat4 u_MVP;\r\n" +
				"uniform sampler2D u_tex1;\r\n" +
				"uniform float u_volOffset;\r\n" +
				"\r\n" +
				"varying vec2 v_uv;\r\n" +
				"\r\n" +
				"void main() \r\n" +
				"{\r\n" +
				"  v_uv = vec2(a_uv0.x, u_volOffset + ((1.0 - a_uv0.y) * 0.0625));\r\n" +
				"  gl_Position = u_MVP * vec4(a_position,1.0);\r\n" +
				"}";
		
		
		sp.fragmentSource =
			"precision mediump float;\r\n" +
			"uniform sampler2D u_tex;\r\n" +
			"varying vec2 v_uv;\r\n" +
			"\r\n" +
			"void main() \r\n" +
			"{\r\n" +
			"  vec4 texColor = texture2D(u_tex, v_uv);\r\n" +
			"  gl_FragColor = texColor;\r\n" +
			"}";
		
		
		return sp;
	}	
	
	/**
	 * Each call returns a new list of seven newly built packages, so callers may change them
	 * without affecting other callers.
	 */
	public static List<ShaderPackage> GetCoreShaders()
	{
		List<ShaderPackage> list = new ArrayList<ShaderPackage>();
				
		list.add(AddCopyVideo());
		list.add(AddFadeShader());
		list.add(AddVolumeBar());
		list.add(AddVideoOverlay());
		list.add(AddVideoOverlayBar());	
		list.add(AddPlayBar());	
		list.add(AddDoubleImageButton());
		
		return list;
	}
	
}
