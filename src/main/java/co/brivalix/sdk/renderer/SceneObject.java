package co.brivalix.sdk.renderer;

import talriVia.Matrix4x4;
import talriVia.Quaternion;
import talriVia.Vector3;

/**
 * modelMatrix is used as is; position, rotation and scale are not read by the code here.
 */
public class SceneObject
{
    //==========================[variables]=========================//
    public String name;

    // scene objects
    protected Scene parentScene;

    // rendering
    public MeshRenderer renderer;

    // visibility
    public boolean visible;

    // transform data
    public Vector3 position;
    public Quaternion rotation;
    public float scale;
    public Matrix4x4 modelMatrix;

    //========================[constructors]========================//
    public SceneObject()
    {
        // misc settings
        visible = true;

        // default transforms
        position = new Vector3();
        rotation = new Quaternion();
        scale = 1.0f;

        // model matrix
        modelMatrix = new Matrix4x4();
    }

    //=======================[member methods]=======================//
    // renders this object
    public void Draw()
    {
        // dont render objects that are invisible or don't have renderers
        if (!visible || renderer == null)
        {
            // Invisible objects are skipped, but they still tick.
            return;
        }

        // create the model view matrix for this object
        Matrix4x4 modelView = Matrix4x4.Multiply(GlobalShaderUniforms.viewProjection, modelMatrix);

        // render the mesh of this object
        renderer.Draw(modelView);
    }

    // gets a reference to the scene that this object belongs to
    public Scene GetParentScene()
    {
        return parentScene;
    }

    // gets the renderer currently attached to this object
    public MeshRenderer GetRenderer()
    {
        return renderer;
    }

    // called when this object is created
    public void OnCreate(Scene parentScene)
    {
        // parentScene stays null until Scene.FinalizeLifetimeChanges processes this object.
        this.parentScene = parentScene;
    }

    // called when this object is destroyed
    public void OnDestroy()
    {

    }

    // called during scene ticks to update objects
    public void OnTick(float deltaT)
    {

    }

    // sets the renderer to be used by this object
    public void SetRenderer(MeshRenderer renderer)
    {
        // renderer must not be null, since AttachTo is called on it.
        this.renderer = renderer;
        this.renderer.AttachTo(this);
    }
}
