/*
 * Builds RasterizerState objects for the renderer, either from a JSON description or as three
 * shared presets. FromJson starts from a fresh default state and overwrites only the keys found in
 * the JSON. It falls back to the plain default on null, empty or unreadable input. The solid,
 * transparent and overlay presets are built together by Init on the first call to any getter.
 * After that, every caller receives the same cached instances.
 */
package co.brivalix.sdk.renderer;

import android.opengl.GLES20;
import android.util.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class RasterizerStateFactory
{
    // cached shared states
    private static RasterizerState mOverlayTransparent;
    private static RasterizerState mSimpleTransparent;
    private static RasterizerState mSimpleSolid;
    private static boolean mInitialised = false;

    /**
     * Returns a new instance on each call, so callers may change it freely. The blend values are
     * preset even though blending is off, so setting only BlendEnabled to true gives standard
     * source-alpha blending.
     */
    private static RasterizerState CreateDefaultState()
    {
        RasterizerState rState =  new RasterizerState();
        rState.blendEnabled = false;
        rState.blendMode = GLES20.GL_FUNC_ADD;
        rState.blendSrc = GLES20.GL_SRC_ALPHA;
        rState.blendDest = GLES20.GL_ONE_MINUS_SRC_ALPHA;
        rState.cullFaces = false;
        rState.faceCullMode = GLES20.GL_BACK;
        rState.depthTest = true;
        rState.depthWrite = true;
        rState.depthTestFunction = GLES20.GL_LEQUAL;

        return rState;
    }

    // creates a rasterizer state from JSON
    public static RasterizerState FromJson(String jsonStr)
    {
        // Null and empty strings both return defaults without creating a parser.
        if(jsonStr == null)
        {
            return CreateDefaultState();
        }

        if(jsonStr.length() == 0)
        {
            return CreateDefaultState();
        }

        // create input streams in UTF-8
        InputStream in =  new ByteArrayInputStream(jsonStr.getBytes());
        InputStreamReader inStream = null;
        try
        {
            // UTF-8 is a charset every Java platform must support; the catch still falls back to
            // defaults.
            inStream = new InputStreamReader(in, "UTF-8");
        } catch(UnsupportedEncodingException ex){
            // default to getting a default state
            return CreateDefaultState();
        }

        // create a reader and parse the json
        JsonReader reader = new JsonReader(inStream);
        // Keys absent from the JSON keep these defaults. For example, {"DepthWrite":false} gives a
        // state with depth test on, GL_LEQUAL and no blending.
        RasterizerState state = CreateDefaultState();
        try{
            ParseJSON(state, reader);
        }
        catch(IOException ex)
        {
            // Only IOException is caught, which includes malformed JSON. Fields already parsed are
            // discarded and a fresh default is returned.
            state = CreateDefaultState();
        }

        return state;
    }

    // returns a rasterizer state for overlay transparency
    public static RasterizerState GetOverlayTransparent()
    {
        // All three getters share one flag, so the first call to any of them builds all three
        // presets.
        if(!mInitialised)
        {
            Init();
        }

        // The same object is returned every time, so changing its fields changes it for every
        // user. Reusing one instance also lets SetAsActiveState skip rebinding, since it compares
        // by identity.
        return mOverlayTransparent;
    }

    // return a simple opaque that can be used for things that are just solid colours
    public static RasterizerState GetSimpleSolid()
    {
        if(!mInitialised)
        {
            Init();
        }

        return mSimpleSolid;
    }

    // returns a simple transparent state for things with transparent colours
    public static RasterizerState GetSimpleTransparent()
    {
        if(!mInitialised)
        {
            Init();
        }

        return mSimpleTransparent;
    }

    // initialises our internal state data if required
    private static void Init()
    {
        // create the simple solid state
        mSimpleSolid = new RasterizerState();
        // The blend fields stay 0 and GL_FRONT goes unused, because Bind sends neither while
        // blending and culling are off.
        mSimpleSolid.blendEnabled = false;
        mSimpleSolid.cullFaces = false;
        mSimpleSolid.faceCullMode = GLES20.GL_FRONT;
        mSimpleSolid.depthTest = true;
        mSimpleSolid.depthWrite = true;
        mSimpleSolid.depthTestFunction = GLES20.GL_LEQUAL;
        mSimpleSolid.renderLayer = RasterizerState.LAYER_SKYBOX;

        // create the default transparent state
        mSimpleTransparent = new RasterizerState();
        mSimpleTransparent.blendEnabled = true;
        mSimpleTransparent.blendMode = GLES20.GL_FUNC_ADD;
        mSimpleTransparent.blendSrc = GLES20.GL_SRC_ALPHA;
        mSimpleTransparent.blendDest = GLES20.GL_ONE_MINUS_SRC_ALPHA;
        mSimpleTransparent.cullFaces = false;
        mSimpleTransparent.faceCullMode = GLES20.GL_BACK;
        mSimpleTransparent.depthTest = true;
        // The depth test stays on, so transparent surfaces are still hidden behind solid ones, but
        // they do not write depth.
        mSimpleTransparent.depthWrite = false;
        mSimpleTransparent.depthTestFunction = GLES20.GL_LEQUAL;
        mSimpleTransparent.renderLayer = RasterizerState.LAYER_TRANSPARENT;

        // create the overlay transparent state
        mOverlayTransparent = new RasterizerState();
        mOverlayTransparent.blendEnabled = true;
        mOverlayTransparent.blendMode = GLES20.GL_FUNC_ADD;
        mOverlayTransparent.blendSrc = GLES20.GL_SRC_ALPHA;
        mOverlayTransparent.blendDest = GLES20.GL_ONE_MINUS_SRC_ALPHA;
        mOverlayTransparent.cullFaces = false;
        // With the depth test off, Bind never calls glDepthFunc, so the unset depthTestFunction of
        // 0 is never sent. renderLayer keeps its field default, LAYER_SKYBOX.
        mOverlayTransparent.depthTest = false;
        mOverlayTransparent.depthWrite = false;

        // Set only after all three presets exist.
        mInitialised = true;
    }

    // reads a rasterizer state into a rasterizer state object
    private static void ParseJSON(RasterizerState destination, JsonReader reader) throws IOException
    {
        // Expects one top-level object whose keys match exactly, including case. Integer fields
        // take raw GL enum values, e.g. 515 for GL_LEQUAL.
        reader.beginObject();

        while(reader.hasNext())
        {
            String fieldName = reader.nextName();
            // If a key appears twice, the later value overwrites the earlier one.
            switch(fieldName)
            {
                case "CullFaces":
                    destination.cullFaces = reader.nextBoolean();
                    break;
                case "FaceCullMode":
                    destination.faceCullMode = reader.nextInt();
                    break;
                case "DepthTest":
                    destination.depthTest = reader.nextBoolean();
                    break;
                case "DepthTestFunction":
                    destination.depthTestFunction = reader.nextInt();
                    break;
                case "DepthWrite":
                    destination.depthWrite = reader.nextBoolean();
                    break;
                case "BlendEnabled":
                    destination.blendEnabled = reader.nextBoolean();
                    break;
                case "BlendMode":
                    destination.blendMode = reader.nextInt();
                    break;
                case "BlendSrc":
                    destination.blendSrc = reader.nextInt();
                    break;

                case "BlendDest":
                    destination.blendDest = reader.nextInt();
                    break;
                case "RenderLayer":
                    destination.renderLayer = reader.nextInt();
                    break;
                // Unknown keys are skipped along with their values, nested ones included.
                default:
                    reader.skipValue();
                    break;
            }
        }

        reader.endObject();
    }
}
