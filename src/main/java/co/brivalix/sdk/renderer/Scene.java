package co.brivalix.sdk.renderer;

import android.opengl.GLES20;

import co.brivalix.input.InputManager;
import co.brivalix.sdk.EVRPlatform;
import co.brivalix.sdk.BrivalixSDK;

import talriVia.Matrix4x4;
import talriVia.Vector3;
import talriVia.Vector4;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Objects added or removed through CreateObject and DestroyObject only take effect at the end of
 * OnTick.
 */
public class Scene
{
    static final String TAG = "Scene";
    /**
     * Weight of the previous fps in the running average: at 60 fps, one 30 fps frame gives 0.9*60
     * + 0.1*30 = 57.
     */
    static final float FPS_SMOOTHING = 0.9F;
    // mirrors the rendering along the x axis
    private Matrix4x4 mirrorMatrix = new Matrix4x4(new float[]{
            -1f, 0.0f, 0.0f, 0.0f,
            0.0f, 1f, 0.0f, 0.0f,
            0.0f, 0.0f, 1f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f});
    //======================[variables]==========================//
    // rendering
    public Camera camera;
    public Vector3 lightDirection;
    public Vector3 lightColour;
    public SkyboxRenderer skybox;

    // profiling
    private float fps;
    private float deltaTime;

    // lists of objects being rendered
    public LinkedList<SceneObject> objects;
    private ArrayList<SceneObject> pendingCreate;
    private ArrayList<SceneObject> pendingDestroy;

    // time tracking
    private long lastTickTime;

    // background colour
    public Vector4 backgroundColour;
    public InputManager inputManager;

    //====================[constructors]========================//
    // default constructor
    public Scene()
    {
        // profiling
        fps = 0.0f;

        // scene objects
        objects = new LinkedList<SceneObject>();
        pendingCreate = new ArrayList<SceneObject>();
        pendingDestroy = new ArrayList<SceneObject>();

        // timing data
        lastTickTime = System.nanoTime();

        // the background colour
        backgroundColour = new Vector4();
    }

    //=====================[member methods]=======================//

    // adds an object to the objects to be created next frame
    public SceneObject CreateObject(SceneObject obj)
    {
        // Deferred so that objects is never modified while OnTick or OnRender iterates it;
        // changing a LinkedList mid-iteration throws ConcurrentModificationException.
        pendingCreate.add(obj);
        return obj;
    }

    // adds an object to the objects to be destroyed next frame
    public void DestroyObject(SceneObject obj)
    {
        pendingDestroy.add(obj);
    }

    // actually creates/destroys objects
    public void FinalizeLifetimeChanges()
    {
        // Creations run before destructions, so an object queued for both in one tick gets
        // OnCreate, then OnDestroy, and ends up outside the list. The lists are walked by index, so
        // an object that a hook creates or destroys is handled in the same pass.
        for(int i = 0; i < pendingCreate.size(); i++)
        {
            SceneObject newObject = pendingCreate.get(i);
            newObject.OnCreate(this);
            objects.add(newObject);
        }

        pendingCreate.clear();

        for(int i = 0; i < pendingDestroy.size(); i++)
        {
            SceneObject oldObject = pendingDestroy.get(i);
            oldObject.OnDestroy();
            objects.remove(oldObject);
        }
        pendingDestroy.clear();
    }

    // gets the first scene object that has the specified type/class
    public <T> T FindObjectOfType(Class<T> type)
    {
        for(SceneObject obj : objects)
        {
            if(type.isInstance(obj))
            {
                // The cast cannot fail because isInstance was checked first.
                return (T)obj;
            }
        }

        return null;
    }

    // gets a list of all scene objects with the specified type
    public <T> List<T> FindObjectsOfType(Class<T> type)
    {
        List<T> retList = new ArrayList<T>();
        for(SceneObject obj : objects)
        {
            if(type.isInstance(obj))
            {
                retList.add((T)obj);
            }
        }

        return retList;
    }

    // gets the delta time (in s) since the last scene tick
    public float GetDeltaT()
    {
        return deltaTime;
    }

    // renders the scene
    public void OnRender(Matrix4x4 matrixProj, Matrix4x4 matrixView, int frameIndex)
    {
        // make sure we have a camera to render with
        if (camera == null)
        {
            // With no camera nothing is cleared or drawn.
            return; // no camera, dont know how to render
        }

        // clear the gl error
        while (true)
        {
            // Drains every pending GL error so later glGetError calls only report errors raised
            // during this frame.
            int glError = GLES20.glGetError();
            if (glError == GLES20.GL_NO_ERROR)
            {
                // no gl errors
                break;
            }

            BrivalixSDK.Log.v("Clearing GL error(Scene.OnRender):" + glError);
        }

        // reset the rasterizer state on a new frame
        RasterizerState.ResetState();

        // assign the index of the frame we are rendering
        GlobalShaderUniforms.frameIndex = frameIndex;

        
        // only clear the buffers for the first frame, or always on Oculus
        if(frameIndex == 0 || BrivalixSDK.GetVRPlatform().GetPlatformType().equals(EVRPlatform.Oculus))
        {
            //clear the background colour
            GLES20.glClearColor(backgroundColour.vector4X, backgroundColour.vector4Y, backgroundColour.vector4Z, backgroundColour.vector4W);
            // Frames with a nonzero index draw over the buffers left by frame 0, except on Oculus.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        }

        // setup the global shader uniforms
        Matrix4x4 matrixVP = Matrix4x4.Multiply(matrixProj, camera.GetViewMatrix());

        GlobalShaderUniforms.SetViewProjection(matrixVP, matrixView);

        // start with the simple solid state
        RasterizerStateFactory.GetSimpleSolid().SetAsActiveState();



        // render all scene objects
        for (SceneObject obj : objects)
        {
            obj.Draw();
        }

        // render the sky box
        if (skybox != null)
        {
            // Drawn after all objects.
            skybox.Draw(camera);
        }
    }

    // render this scene in the current active GL context, optionally mirrored
    public void OnRender(float[] matrixProj, float[] matrixView, int frameIndex, boolean mirror)
    {
        //create slightly richer matrices on the rendering stack to allow for conditional tricks
        final Matrix4x4 matrixProjected = new Matrix4x4(matrixProj);
        final Matrix4x4 matrixViewed = new Matrix4x4(matrixView);
        // Multiplying on the right flips x in view space before projection.
        OnRender(mirror ? Matrix4x4.Multiply(matrixProjected, mirrorMatrix) : matrixProjected, matrixViewed, frameIndex);
    }

    public void OnTick()
    {
        // calculate delta t
        long currentTime = System.nanoTime();
        // Nanoseconds to seconds: 16,666,667 ns becomes 0.0166667 s.
        float deltaT = (currentTime - lastTickTime) / 1000000000.0f;
        deltaTime = deltaT;
        lastTickTime = currentTime;

        // calculate fps
        fps = FPS_SMOOTHING * fps + (1.0f - FPS_SMOOTHING) * (1.0f / deltaT);

        // update objects
        for (SceneObject obj : objects)
        {
            // Objects tick before lifetime changes, so objects created during this tick first tick
            // on the next one.
            obj.OnTick(deltaT);
        }

        // create/destroy scene objects as needed
        FinalizeLifetimeChanges();

        // update camera data
        if (camera != null)
        {
            camera.UpdateViewMatrix();
        }
    }
}
