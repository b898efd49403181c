/*
 * Holds GLSL vertex and fragment sources in two static maps keyed by shader name and returns them
 * by name. The static initializer fills the maps once: first the hand-written 360-degree video
 * shaders, then every ShaderPackage from CoreShaders and SceneShaders. In each 360 variant the
 * vertex shader unprojects a clip-space point with u_inverseViewProjection and subtracts u_camPos
 * to get a view direction. The fragment shader turns that direction into equirectangular texture
 * coordinates. Callers fetch the vertex and fragment halves separately under the same name.
 */
package co.brivalix.shaders;

import java.util.HashMap;
import java.util.List;

public class BuiltInShaders {
  /**
   * A later put under an existing name replaces the earlier source, so the fill order in the
   * static block decides which source wins.
   */
  private static HashMap<String, String> vsMap = new HashMap<>();
  /**
   * Filled with the same keys as vsMap, so each name yields a matching pair.
   */
  private static HashMap<String, String> fsMap = new HashMap<>();

  /**
   * Registers the base pair under "360Video", drawn opaque because texture alpha is forced to 1.
   */
  private static void Add360() {
    // Positions go straight to gl_Position, so the mesh must already be in clip space.
    // Unprojecting (x, y, -1) gives a point on the near plane. Subtracting u_camPos and
    // normalising gives the direction through that pixel, which is interpolated per fragment.
    vsMap.put("360Video", "" +
      "uniform mat4 u_inverseViewProjection;\r\n" +
      "uniform vec3 u_camPos;\r\n" +
      "\r\n" +
      "attribute vec3 a_position;\r\n" +
      "attribute vec2 a_uv0;\r\n" +
      "\r\n" +
      "varying vec3 v_viewVector;\r\n" +
      "\r\n" +
      "void main() \r\n" +
      "{\r\n" +
      "  gl_Position = vec4(a_position,1.0);\r\n" +
      "  \r\n" +
      "  \tvec3 forward = vec3(a_position.xy,-1.0);\r\n" +
      "  \tvec4 view = u_inverseViewProjection * vec4(forward,1.0);\r\n" +
      "\tview /= view.w;\r\n" +
      "\t\r\n" +
      "\tvec3 v3 = vec3(view.x,view.y,view.z);\r\n" +
      "\tv3 = v3 - u_camPos;\r\n" +
      "\tv3 = normalize(v3);\r\n" +
      "\r\n" +
      "  v_viewVector = v3;\r\n" +
      "}");


    // GLSL ES fragment shaders have no default float precision, hence the highp line. For the
    // direction (0,0,1), atan(0,1)=0, so uv.x=0.5. v3.y=1 gives acos(1)=0, so uv.y=0, and v3.y=-1
    // gives uv.y=1. After clamping, u_scale_offset selects a sub-rectangle: with (1, 0.5, 0, 0.5),
    // uv.y from 0 to 1 becomes 0.5 to 1.
    fsMap.put("360Video", "" +
      "precision highp float;\r\n" +
      "\r\n" +
      "uniform sampler2D u_tex1;\r\n" +
      "\r\n" +
      "uniform float u_alpha;\r\n" +
      "uniform vec4 u_scale_offset;\r\n" +
      "\r\n" +
      "varying vec3 v_viewVector;\r\n" +
      "void main() \r\n" +
      "{\t\r\n" +
      "\t//compute uv from view vector\r\n" +
      "\tvec2 uv;\r\n" +
      "\t\r\n" +
      "\tfloat pi = 3.1415926;\r\n" +
      "\tfloat hpi = pi * 0.5;\r\n" +
      "\t\r\n" +
      "\tfloat sigma = 0.0;\r\n" +
      "\t\r\n" +
      "\tvec3 v3 = normalize(v_viewVector);\r\n" +
      "\t\r\n" +
      "\tif(abs(v3.x) < sigma)\r\n" +
      "\t{\r\n" +
      "\t\tv3.x = sigma;\r\n" +
      "\t}\r\n" +
      "\t\r\n" +
      "\tif(abs(v3.z) < sigma)\r\n" +
      "\t{\r\n" +
      "\t\tv3.z = sigma;\r\n" +
      "\t}\r\n" +
      "\t\r\n" +
      "\tuv.x = (atan(v3.x,v3.z)+ pi) / (2.0 * pi);\r\n" +
      "\tuv.y = (acos(v3.y)) / (pi);\r\n" +
      "\t\r\n" +
      "\t//uv.y = (v3.y + 1.0) * 0.5;\r\n" +
      "\t//uv.y = 1.0 - uv.y;\r\n" +
      "\t\r\n" +
      "\tuv = clamp(uv,0.0,1.0);\r\n" +
      "\t\r\n" +
      "\t//read texture from uv\r\n" +
      "  uv = uv * u_scale_offset.xy;\r\n" +
      "  uv += u_scale_offset.zw;\r\n" +
      "  \tvec4 texColor = texture2D(u_tex1, uv);\r\n" +
      "  texColor.a = 1.0;\r\n" +
      "  gl_FragColor = texColor;\r\n" +
      "}");
  }

  /**
   * Registers "360VideoFade", the translucent variant whose alpha comes from u_alpha.
   */
  private static void Add360Fade() {
    // Same as the base vertex shader, except that it unprojects at z = 1, the far plane in
    // normalised device coordinates.
    vsMap.put("360VideoFade", "" +
      "uniform mat4 u_inverseViewProjection;\r\n" +
      "uniform vec3 u_camPos;\r\n" +
      "\r\n" +
      "attribute vec3 a_position;\r\n" +
      "attribute vec2 a_uv0;\r\n" +
      "\r\n" +
      "varying vec3 v_viewVector;\r\n" +
      "\r\n" +
      "void main() \r\n" +
      "{\r\n" +
      "  gl_Position = vec4(a_position,1.0);\r\n" +
      "  \r\n" +
      "  \tvec3 forward = vec3(a_position.xy,1.0);\r\n" +
      "  \tvec4 view = u_inverseViewProjection * vec4(forward,1.0);\r\n" +
      "\tview /= view.w;\r\n" +
      "\t\r\n" +
      "\tvec3 v3 = vec3(view.x,view.y,view.z);\r\n" +
      "\tv3 = v3 - u_camPos;\r\n" +
      "\tv3 = normalize(v3);\r\n" +
      "\r\n" +
      "  v_viewVector = v3;\r\n" +
      "}");

    // Unlike the base fragment shader, uv.x is mirrored after scale and offset, so 0.25 becomes
    // 0.75, and the output alpha is u_alpha rather than 1.
    fsMap.put("360VideoFade", "" +
      "precision highp float;\r\n" +
      "\r\n" +
      "uniform sampler2D u_tex1;\r\n" +
      "\r\n" +
      "uniform float u_alpha;\r\n" +
      "uniform vec4 u_scale_offset;\r\n" +
      "\r\n" +
      "varying vec3 v_viewVector;\r\n" +
      "void main() \r\n" +
      "{\t\r\n" +
      "\t//compute uv from view vector\r\n" +
      "\tvec2 uv;\r\n" +
      "\t\r\n" +
      "\tfloat pi = 3.1415926;\r\n" +
      "\tfloat hpi = pi * 0.5;\r\n" +
      "\t\r\n" +
      "\tfloat sigma = 0.0;\r\n" +
      "\t\r\n" +
      "\tvec3 v3 = normalize(v_viewVector);\r\n" +
      "\t\r\n" +
      "\tif(abs(v3.x) < sigma)\r\n" +
      "\t{\r\n" +
      "\t\tv3.x = sigma;\r\n" +
      "\t}\r\n" +
      "\t\r\n" +
      "\tif(abs(v3.z) < sigma)\r\n" +
      "\t{\r\n" +
      "\t\tv3.z = sigma;\r\n" +
      "\t}\r\n" +
      "\t\r\n" +
      "\tuv.x = (atan(v3.x,v3.z)+ pi) / (2.0 * pi);\r\n" +
      "\tuv.y = (acos(v3.y)) / (pi);\r\n" +
      "\t\r\n" +
      "\t//uv.y = (v3.y + 1.0) * 0.5;\r\n" +
      "\t//uv.y = 1.0 - uv.y;\r\n" +
      "\t\r\n" +
      "\tuv = clamp(uv,0.0,1.0);\r\n" +
      "\t\r\n" +
      "\t//read texture from uv\r\n" +
      "  uv = uv * u_scale_offset.xy;\r\n" +
      "  uv += u_scale_offset.zw;\r\n" +
      "uv.x = 1.0 - uv.x; \r\n" +
      "  \tvec4 texColor = texture2D(u_tex1, uv);\r\n" +
      "  \r\n" +
      "  texColor.a = u_alpha;\r\n" +
      "  gl_FragColor = texColor;\r\n" +
      "}");
  }

  private static void Add360Melt() {
    vsMap.put("360VideoFade", "" +
            "uniform mat4 u_inverseViewProjection;\r\n" +
            "uniform vec3 u_camPos;\r\n" +
            "\r\n" +
            "attribute vec3 a_position;\r\n" +
            "attribute vec2 a_uv0;\r\n" +
            "\r\n" +
            "varying vec3 v_viewVector;\r\n" +
            "\r\n" +
            "void main() \r\n" +
            "{\r\n" +
            "  gl_Position = vec4(a_position,1.0);\r\n" +
            "  \r\n" +
            "  \tvec3 forward = vec3(a_position.xy,1.0);\r\n" +
            "  \tvec4 view = u_inverseViewProjection * vec4(forward,1.0);\r\n" +
            "\tview /= view.w;\r\n" +
            "\t\r\n" +
            "\tvec3 v3 = vec3(view.x,view.y,view.z);\r\n" +
            "\tv3 = v3 - u_camPos;\r\n" +
            "\tv3 = normalize(v3);\r\n" +
            "\r\n" +
            "  v_viewVector = v3;\r\n" +
            "}");

    fsMap.put("360VideoFade", "" +
            "precision highp float;\r\n" +
            "\r\n" +
            "uniform sampler2D u_tex1;\r\n" +
            "\r\n" +
            "uniform float u_alpha;\r\n" +
            "uniform vec4 u_scale_offset;\r\n" +
            "\r\n" +
            "varying vec3 v_viewVector;\r\n" +
            "void main() \r\n" +
            "{\t\r\n" +
            "\t//compute uv from view vector\r\n" +
            "\tvec2 uv;\r\n" +
            "\t\r\n" +
            "\tfloat pi = 3.1415926;\r\n" +
            "\tfloat hpi = pi * 0.5;\r\n" +
            "\t\r\n" +
            "\tfloat sigma = 0.0;\r\n" +
            "\t\r\n" +
            "\tvec3 v3 = normalize(v_viewVector);\r\n" +
            "\t\r\n" +
            "\tif(abs(v3.x) < sigma)\r\n" +
            "\t{\r\n" +
            "\t\tv3.x = sigma;\r\n" +
            "\t}\r\n" +
            "\t\r\n" +
            "\tif(abs(v3.z) < sigma)\r\n" +
            "\t{\r\n" +
            "\t\tv3.z = sigma;\r\n" +
            "\t}\r\n" +
            "\t\r\n" +
            "\tuv.x = (atan(v3.x,v3.z)+ pi) / (2.0 * pi);\r\n" +
            "\tuv.y = (acos(v3.y)) / (pi);\r\n" +
            "\t\r\n" +
            "\t//uv.y = (v3.y + 1.0) * 0.5;\r\n" +
            "\t//uv.y = 1.0 - uv.y;\r\n" +
            "\t\r\n" +
            "\tuv = clamp(uv,0.0,1.0);\r\n" +
            "\t\r\n" +
            "\t//read texture from uv\r\n" +
            "  uv = uv * u_scale_offset.xy;\r\n" +
            "  uv += u_scale_offset.zw;\r\n" +
            "  \tvec4 texColor = texture2D(u_tex1, uv);\r\n" +
            "  \r\n" +
            "  texColor.a = u_alpha;\r\n" +
            "  gl_FragColor = texColor;\r\n" +
            "}");
  }

  /**
   * Registers "360VideoWindow", where u_MVP places the geometry instead of taking it as clip
   * space, so the panorama shows only through the drawn shape.
   */
  private static void Add360Window() {
    // The MVP result serves as the clip position and, after division by w, as the device-space
    // point that is unprojected at z = 1.
    vsMap.put("360VideoWindow", "" +
      "uniform mat4 u_inverseViewProjection;\r\n" +
      "uniform vec3 u_camPos;\r\n" +
      "\r\n" +
      "attribute vec3 a_position;\r\n" +
      "attribute vec2 a_uv0;\r\n" +
      "\r\n" +
      "uniform mat4 u_MVP;\r\n" +
      "\r\n" +
      "varying vec3 v_viewVector;\r\n" +
      "\r\n" +
      "void main() \r\n" +
      "{\r\n" +
      "  vec4 pos = u_MVP * vec4(a_position,1.0);\r\n" +
      "  gl_Position = pos;\r\n" +
      "  \r\n" +
      "  \r\n" +
      "  pos /= pos.w;\r\n" +
      "  \r\n" +
      "  \tvec3 forward = vec3(pos.xy,1.0);\r\n" +
      "\tvec4 view = u_inverseViewProjection * vec4(forward,1.0);\r\n" +
      "\tview /= view.w;\r\n" +
      "\t\r\n" +
      "\tvec3 v3 = vec3(view.x,view.y,view.z);\r\n" +
      "\tv3 = v3 - u_camPos;\r\n" +
      "\tv3 = normalize(v3);\r\n" +
      "  v_viewVector = v3;\r\n" +
      "}");


    // The direction is rebuilt per pixel from gl_FragCoord. With u_viewport (0, 0, 1920, 1080) and
    // a fragment at (960, 540), ss = (960*2/1920, 540*2/1080) - 1 = (0, 0), the viewport centre,
    // which is then unprojected. Here uv is not clamped, scaled or offset, and texture alpha
    // passes through unchanged.
    fsMap.put("360VideoWindow", "" +
      "precision highp float;\r\n" +
      "uniform mat4 u_inverseViewProjection;\r\n" +
      "\r\n" +
      "uniform sampler2D u_tex1;\r\n" +
      "uniform vec3 u_camPos;\r\n" +
      "uniform vec4 u_viewport; \r\n" +
      "\r\n" +
      "varying vec3 v_viewVector;\r\n" +
      "\r\n" +
      "void main() \r\n" +
      "{\r\n" +
      "\t//unproject forward vector\r\n" +
      "\r\n" +
      " vec2 ss = ((gl_FragCoord.xy - u_viewport.xy) * 2.0 ) / u_viewport.zw ; \r\n" +
      "ss = ss - vec2(1.0,1.0);\r\n" +
      "\tvec4 view = u_inverseViewProjection * vec4(ss , 1.0 ,1.0);\r\n" +
      "\tview /= view.w;\r\n" +
      "\tvec3 v3 = normalize(view.xyz - u_camPos);\r\n" +
      "\r\n" +
      "\t//compute uv from view vector\r\n" +
      "\tvec2 uv;\r\n" +
      "\t\r\n" +
      "\tfloat pi = 3.1415926;\r\n" +
      "\tfloat hpi = pi * 0.5;\r\n" +
      "\t\r\n" +
      "\tuv.x = (atan(v3.x,v3.z)+ pi) / (2.0 * pi);\r\n" +
      "\tuv.y = (acos(v3.y)) / (pi);\r\n" +
      "\t\r\n" +
      "\t//uv.y = (v3.y + 1.0) * 0.5;\r\n" +
      "\t//uv.y = 1.0 - uv.y;\r\n" +
      "\t\r\n" +
      "\t//read texture from uv\r\n" +
      "    vec4 texColor = texture2D(u_tex1, uv);\r\n" +
      "\r\n" +
      "  \r\n" +
      "  gl_FragColor = texColor;\r\n" +
      "}");

  }

  /**
   * Registers "360VideoWrap", which reveals the panorama only within a region around +z that
   * widens as u_alpha grows.
   */
  private static void Add360Wrap() {
    // Identical to the fade vertex shader: positions are taken as clip space and unprojected at z
    // = 1.
    vsMap.put("360VideoWrap", "" +
      "uniform mat4 u_inverseViewProjection;\r\n" +
      "uniform vec3 u_camPos;\r\n" +
      "\r\n" +
      "attribute vec3 a_position;\r\n" +
      "attribute vec2 a_uv0;\r\n" +
      "\r\n" +
      "varying vec3 v_viewVector;\r\n" +
      "\r\n" +
      "void main() \r\n" +
      "{\r\n" +
      "  gl_Position = vec4(a_position,1.0);\r\n" +
      "  \r\n" +
      "  \tvec3 forward = vec3(a_position.xy,1.0);\r\n" +
      "  \tvec4 view = u_inverseViewProjection * vec4(forward,1.0);\r\n" +
      "\tview /= view.w;\r\n" +
      "\t\r\n" +
      "\tvec3 v3 = vec3(view.x,view.y,view.z);\r\n" +
      "\tv3 = v3 - u_camPos;\r\n" +
      "\tv3 = normalize(v3);\r\n" +
      "\r\n" +
      "  v_viewVector = v3;\r\n" +
      "}");

    // After the base mapping, d = 1 - (dot((0,0,1), v3) + 1) / 2 is 0 looking along +z, 0.5
    // sideways and 1 looking back. Fragments with d above u_alpha are discarded, so u_alpha 0
    // keeps only the exact +z direction and 1 keeps everything. Alpha ramps up over a band of 1/64
    // inside that edge: with u_alpha 0.5 and d 0.49, (0.5 - 0.49) * 64 = 0.64.
    fsMap.put("360VideoWrap", "" +
      "precision highp float;\r\n" +
      "\r\n" +
      "uniform sampler2D u_tex1;\r\n" +
      "\r\n" +
      "uniform float u_alpha;\r\n" +
      "uniform vec4 u_scale_offset;\r\n" +
      "\r\n" +
      "varying vec3 v_viewVector;\r\n" +
      "void main() \r\n" +
      "{\t\r\n" +
      "\t//compute uv from view vector\r\n" +
      "\tvec2 uv;\r\n" +
      "\t\r\n" +
      "\tfloat pi = 3.1415926;\r\n" +
      "\tfloat hpi = pi * 0.5;\r\n" +
      "\t\r\n" +
      "\tfloat sigma = 0.0;\r\n" +
      "\t\r\n" +
      "\tvec3 v3 = normalize(v_viewVector);\r\n" +
      "\t\r\n" +
      "\tif(abs(v3.x) < sigma)\r\n" +
      "\t{\r\n" +
      "\t\tv3.x = sigma;\r\n" +
      "\t}\r\n" +
      "\t\r\n" +
      "\tif(abs(v3.z) < sigma)\r\n" +
      "\t{\r\n" +
      "\t\tv3.z = sigma;\r\n" +
      "\t}\r\n" +
      "\t\r\n" +
      "\tuv.x = (atan(v3.x,v3.z)+ pi) / (2.0 * pi);\r\n" +
      "\tuv.y = (acos(v3.y)) / (pi);\r\n" +
      "\t\r\n" +
      "\t//uv.y = (v3.y + 1.0) * 0.5;\r\n" +
      "\t//uv.y = 1.0 - uv.y;\r\n" +
      "\t\r\n" +
      "\tuv = clamp(uv,0.0,1.0);\r\n" +
      "\t\r\n" +
      "\t//read texture from uv\r\n" +
      "  uv = uv * u_scale_offset.xy;\r\n" +
      "  uv += u_scale_offset.zw;\r\n" +
      "  \tvec4 texColor = texture2D(u_tex1, uv);\r\n" +
      "  \r\n" +
      "   vec3 rawForward = vec3(0.0,0.0,1.0);\r\n" +
      "   float d = dot(rawForward,v3);\r\n" +
      "  \r\n" +
      "  d += 1.0;\r\n" +
      "  d *= 0.5;\r\n" +
      "  d = 1.0 - d;\r\n" +
      "  \r\n" +
      "  if(d > u_alpha)\r\n" +
      "  {\r\n" +
      "      discard;\r\n" +
      "  }\r\n" +
      "  \r\n" +
      "  float edgeDist = u_alpha - d;\r\n" +
      "  edgeDist *= 64.0;\r\n" +
      "  edgeDist = clamp(edgeDist,0.0,1.0);\r\n" +
      "  \r\n" +
      "  texColor.a = edgeDist;\r\n" +
      "  gl_FragColor = texColor;\r\n" +
      "}");
  }

  static {
    // Order matters because puts replace. Package shaders load after the built-ins and scene
    // packages after core ones, so on a name clash the later source wins.
    Add360();
    Add360Window();
    Add360Wrap();
    Add360Fade();

    AddShaderPackages(CoreShaders.GetCoreShaders());
    AddShaderPackages(SceneShaders.GetSceneShaders());
  }

  /**
   * Writes both halves under one name, so a lookup by that name returns a matching pair.
   */
  private static void AddShaderPackage(ShaderPackage sp) {
    vsMap.put(sp.name, sp.vertexSource);
    fsMap.put(sp.name, sp.fragmentSource);
  }

  /**
   * Adds packages in list order, so a later package with the same name replaces an earlier one.
   */
  private static void AddShaderPackages(List<ShaderPackage> shaderPackages) {
    for (ShaderPackage sp : shaderPackages) {
      AddShaderPackage(sp);
    }
  }

  /**
   * Returns null for a name that was never registered, as HashMap.get does, and GetVertexShader
   * behaves the same way.
   */
  public static String GetFragmentShader(String name) {
    return fsMap.get(name);
  }

  public static String GetVertexShader(String name) {
    return vsMap.get(name);
  }
}
