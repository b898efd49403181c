// Stand-in for the device's OpenGL ES driver under Robolectric (a renderer is not to be had here).
// Draw calls stay no-ops; shaders compile and link, and a program reports the uniforms that its
// sources declare, so that materials find their uniforms and texture slots as on a device.
package standin;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Imitates GLES20 by giving out rising names from one shared counter, recording each shader's
 * source and each program's attached shaders, and answering uniform queries by scanning the
 * attached sources with a regex.
 */
@Implements(GLES20.class)
public class GLES20StandIn {
    private static final Pattern UNIFORM =
            Pattern.compile("^\\s*uniform\\s+(?:(?:lowp|mediump|highp)\\s+)?(\\w+)\\s+(\\w+)\\s*;", Pattern.MULTILINE);
    private static final AtomicInteger names = new AtomicInteger();
    private static final Map<Integer, String> shaderSources = new HashMap<>();
    private static final Map<Integer, List<Integer>> programShaders = new HashMap<>();

    @Implementation
    protected static int glCreateShader(int type) {
        return names.incrementAndGet();
    }

    @Implementation
    protected static int glCreateProgram() {
        return names.incrementAndGet();
    }

    @Implementation
    protected static void glGenTextures(int n, int[] textures, int offset) {
        for (int i = 0; i < n; i++) textures[offset + i] = names.incrementAndGet();
    }

    @Implementation
    protected static void glGenFramebuffers(int n, int[] framebuffers, int offset) {
        for (int i = 0; i < n; i++) framebuffers[offset + i] = names.incrementAndGet();
    }

    @Implementation
    protected static int glCheckFramebufferStatus(int target) {
        // Always reports a complete framebuffer, whereas a real driver checks the attachments.
        return GLES20.GL_FRAMEBUFFER_COMPLETE;
    }

    @Implementation
    protected static synchronized void glShaderSource(int shader, String source) {
        shaderSources.put(shader, source);
    }

    @Implementation
    protected static synchronized void glAttachShader(int program, int shader) {
        programShaders.computeIfAbsent(program, p -> new ArrayList<>()).add(shader);
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        if (pname == GLES20.GL_COMPILE_STATUS) params[offset] = GLES20.GL_TRUE;
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
        if (pname == GLES20.GL_LINK_STATUS) params[offset] = GLES20.GL_TRUE;
        if (pname == GLES20.GL_ACTIVE_UNIFORMS) params[offset] = uniforms(program).size();
    }

    @Implementation
    protected static String glGetActiveUniform(int program, int index, int[] size, int sizeOffset, int[] type, int typeOffset) {
        Map.Entry<String, Integer> uniform = new ArrayList<>(uniforms(program).entrySet()).get(index);
        // Size is always 1, where a real driver gives the element count of an array uniform.
        size[sizeOffset] = 1;
        type[typeOffset] = uniform.getValue();
        return uniform.getKey();
    }

    /** The uniforms declared in a program's shaders, by name, with their GL types. */
    private static synchronized Map<String, Integer> uniforms(int program) {
        Map<String, Integer> result = new LinkedHashMap<>();
        for (int shader : programShaders.getOrDefault(program, new ArrayList<>())) {
            Matcher m = UNIFORM.matcher(shaderSources.getOrDefault(shader, ""));
            while (m.find()) result.putIfAbsent(m.group(2), glType(m.group(1)));
        }
        return result;
    }

    private static int glType(String glslType) {
        switch (glslType) {
            case "float": return GLES20.GL_FLOAT;
            case "vec2": return GLES20.GL_FLOAT_VEC2;
            case "vec3": return GLES20.GL_FLOAT_VEC3;
            case "vec4": return GLES20.GL_FLOAT_VEC4;
            case "mat4": return GLES20.GL_FLOAT_MAT4;
            case "sampler2D": return GLES20.GL_SAMPLER_2D;
            case "samplerExternalOES": return GLES11Ext.GL_SAMPLER_EXTERNAL_OES;
            default: return 0;
        }
    }
}
