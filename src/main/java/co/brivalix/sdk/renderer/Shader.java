package co.brivalix.sdk.renderer;

import android.content.Context;
import android.content.res.AssetManager;
import android.opengl.GLES20;
import android.util.Log;

import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.shaders.BuiltInShaders;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

// Encapsulates a shader program
public class Shader
{
    public static final boolean COMPILE_SHADERS = true;
    //============================[statics]===========================//
    // context used for loading assets
    private static Context mContext;

    // cache of loaded shaders by name
    private static Map<String, Shader> mShaderCache;

    //=======================[static private methods]=================//
    // given vertex and fragment shader ids, compiles them into a shader program
    // and links it against the supplied shader
    private static void CompileShader(int vertexid, int fragmentid, Shader result)
    {
        // compile the shader program
        int programid = GLES20.glCreateProgram();
        // All GLES20 calls here need a current GL context on the calling thread.
        GLES20.glAttachShader(programid, vertexid);
        GLES20.glAttachShader(programid, fragmentid);
        // Attribute locations only take effect if bound before glLinkProgram, so these must stay
        // ahead of the link.
        GLES20.glBindAttribLocation(programid, 0, "a_position");
        GLES20.glBindAttribLocation(programid, 1, "a_uv0");
        GLES20.glBindAttribLocation(programid, 2, "a_normal");

        GLES20.glLinkProgram(programid);

        // A failed link is logged, the program deleted, then turned into a RuntimeException, as a
        // failed compile is.
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(programid, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] == 0)
        {
            Log.e("brivalix.renderer.shader", "Error linking shader: " + GLES20.glGetProgramInfoLog(programid));
            GLES20.glDeleteProgram(programid);
            throw new RuntimeException("Error linking shader.");
        }

        // assign this shader info
        result.mProgram = programid;
        // Gives -1 if the program has no u_MVP uniform; GL ignores uniform uploads to location -1.
        result.mMvpLocation = GLES20.glGetUniformLocation(result.mProgram, "u_MVP");
    }

    // creates a shader object of the specified type from the specified source
    // and returns its id
    private static int CreateShader(int type, String shaderSrc)
    {
        int shaderID = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shaderID, shaderSrc);
        GLES20.glCompileShader(shaderID);

        // check for compiling errors
        int[] compileStatus = new int[1];

        GLES20.glGetShaderiv(shaderID, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
        // A failed compile is logged, the shader deleted, then turned into a RuntimeException.
        if (compileStatus[0] == 0)
        {
            String info = GLES20.glGetShaderInfoLog(shaderID);
            Log.e("brivalix.renderer.shader", "Error compiling shader: " + info);
            GLES20.glDeleteShader(shaderID);
            shaderID = 0;
        }

        // return the id of the shader
        if (shaderID == 0)
        {
            throw new RuntimeException("Error creating shader.");
        }
        return shaderID;
    }

    // destroys the shader cache
    public static void DestroyShaderCache()
    {
        // Only drops the map; no GL programs are deleted, so every later request compiles again.
        mShaderCache = null;
    }

    // returns the shader specified by the identifier, loading and caching it
    // the first time it is requested
    public static Shader GetShader(String shaderName)
    {
        if (mShaderCache == null)
        {
            mShaderCache = new HashMap<String, Shader>();
        }

        Shader res = mShaderCache.get(shaderName);

        if (res == null)
        {
            // One name is used for both the vertex and fragment source.
            res = GetShader(shaderName, shaderName);

            // now cache it so we only do this once
            mShaderCache.put(shaderName, res);
        }

        return res;
    }

    // tries to load a shader with the specified identifiers from the
    // built-in shaders
    public static Shader GetShader(String vertexshaderName, String fragShaderName)
    {
        return GetShaderFromJar(vertexshaderName, fragShaderName);
    }

    // Gets the shader built from the named built-in vertex and fragment shaders,
    // or null if either is not found.
    private static Shader GetShaderFromJar(String vertexshaderName, String fragShaderName)
    {
        Shader retShader = new Shader();

        // try to load the shader data
        String vertexSource = BuiltInShaders.GetVertexShader(vertexshaderName);
        String fragmentSource = BuiltInShaders.GetFragmentShader(fragShaderName);
        // Missing source returns null, while source that fails to compile throws.
        if(vertexSource == null || fragmentSource == null)
        {
            BrivalixSDK.Log.w("Shader not found:" + vertexshaderName);
            return null;
        }

        int vid = CreateShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fid = CreateShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);


        CompileShader(vid, fid, retShader);
        return retShader;
    }

    // Gets the shader specified by the given vertex and fragment shader source.
    public static Shader GetShaderFromSource(String vertexSource, String fragmentSource)
    {
        Shader retShader = new Shader();

        //load the shader data
        int vid = CreateShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fid = CreateShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);

        CompileShader(vid, fid, retShader);
        return retShader;
    }

    // loads a shader with the given vertex and fragment paths from the
    // android assets
    private static Shader GetShaderProgramFromAssets(String vertexshaderPath, String fragShaderPath)
    {
        Shader result = new Shader();

        // Needs Init(ctx) first; a read error yields "", which then fails to compile and throws.
        String vertexSource = readAssetTextFile(mContext, vertexshaderPath);
        String fragmentSource = readAssetTextFile(mContext, fragShaderPath);

        // compile the loaded sources
        int vid = CreateShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fid = CreateShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);

        CompileShader(vid, fid, result);
        return result;
    }

    // sets the context for loading resources
    public static void Init(Context ctx)
    {
        mContext = ctx;
    }

    // this reads an asset text file
    private static String readAssetTextFile(Context ctx, String fileToLoadPath)
    {
        try
        {
            AssetManager am = ctx.getAssets();
            InputStream stream = am.open(fileToLoadPath);
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
            {
                // readLine strips line endings, so "\n" is added back to keep preprocessor lines
                // separate.
                sb.append(line).append("\n");
            }
            reader.close();
            return sb.toString();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return "";
        }
    }

    //=============================[variables]=======================//
    // access to program
    private int mProgram;
    private int mMvpLocation;

    //======================[member methods]=======================//
    // binds the shader program
    public void Bind()
    {
        GLES20.glUseProgram(mProgram);
    }

    // an overload for binding with a particular mvp matrix
    public void BindWithMVP(float[] mvpMatrix)
    {
        GLES20.glUseProgram(mProgram);
        // transpose is false, so the array must be column-major.
        GLES20.glUniformMatrix4fv(mMvpLocation, 1, false, mvpMatrix, 0);
    }

    // gets the handle-id of this shader program
    public int GetProgram()
    {
        return mProgram;
    }

    // gets the location of a uniform variable from this shader
    public int GetUniformLocation(String uniformName)
    {
        return GLES20.glGetUniformLocation(mProgram, uniformName);
    }
}
