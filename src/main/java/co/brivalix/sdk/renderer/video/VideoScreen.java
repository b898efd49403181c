package co.brivalix.sdk.renderer.video;

import co.brivalix.input.IButtonStateHandler;
import co.brivalix.input.InputManager;
import co.brivalix.sdk.renderer.Camera;
import co.brivalix.sdk.renderer.GlobalShaderUniforms;
import co.brivalix.sdk.renderer.Scene;
import co.brivalix.sdk.renderer.SceneObject;
import co.brivalix.sdk.renderer.video.overlays.CrosshairOverlay;

import talriVia.Matrix4x4;
import talriVia.Vector2;
import talriVia.Vector3;

import java.util.ArrayList;
import java.util.List;

/**
 * Scene object showing the video mesh. Each tick it casts the gaze against the mesh triangles to
 * get a UV gaze point, drives the crosshair overlay and notifies click and move listeners.
 */
public class VideoScreen extends SceneObject {
    /**
     * Pixel size of the overlay texture. OverlayRect converts pixel rectangles using these values.
     */
    public static final int TEXTURE_WIDTH = 1024;
    public static final int TEXTURE_HEIGHT = 512;

    public VideoScreenOverlayTexture overlayTexture;
    List<IOnScreenClickListener> clickListeners;
    private Vector3[] meshPositions;
    private Vector2[] meshUVs;
    private int[] meshTriangles;
    private Matrix4x4 inverseMeshMatrix;
    private boolean meshDataReady = false;
    private static final float EPSILON = 0.000001f;
    private CrosshairOverlay crosshair;
    Vector2 gazePoint;

    public VideoScreen()
    {
        // Create the click listener list
        clickListeners = new ArrayList<>();
    }

    /**
     * Returns the interpolated UV of the first triangle hit by the gaze ray, or null if no
     * triangle is hit.
     */
    private Vector2 FindGazePoint()
    {
        // Get a ray from the window hit test
        Camera camera = parentScene.camera;
        Matrix4x4 invView = Matrix4x4.Invert(GlobalShaderUniforms.view);
        // Origin and direction move into mesh-local space through the inverse modelMatrix captured
        // in PrepareMeshData. This lets the raw mesh positions be tested directly.
        Vector3 rayO = Vector3.Transform(camera.position, inverseMeshMatrix);
        Vector3 rayU = Vector3.TransformNormal(
                Vector3.TransformNormal(Vector3.Backward(), invView),
                inverseMeshMatrix);

        // Test each mesh triangle against the ray
        Vector3 meshIntersection = null;
        // Triangles are tested in index order and the first hit wins, which is not necessarily the
        // nearest.
        int nTris = meshTriangles.length / 3;
        for(int t = 0; t < nTris; t++) {
            Vector3 v0 = meshPositions[meshTriangles[t * 3 + 0]];
            Vector3 v1 = meshPositions[meshTriangles[t * 3 + 1]];
            Vector3 v2 = meshPositions[meshTriangles[t * 3 + 2]];

            meshIntersection = RayTriangle(rayO, rayU, v0, v1, v2);
            if(meshIntersection == null)
                continue;

            // Get primary triangle edge vectors
            Vector3 edge0 = Vector3.Subtract(v1, v0);
            Vector3 edge1 = Vector3.Subtract(v2, v0);
            Vector3 intersectionTrace = Vector3.Subtract(meshIntersection, v0);

            // Get weightings
            float edge00Dot = Vector3.Dot(edge0, edge0);
            float edge01Dot = Vector3.Dot(edge0, edge1);
            float edge11Dot = Vector3.Dot(edge1, edge1);

            float edgeTrace0Dot = Vector3.Dot(intersectionTrace, edge0);
            float edgeTrace1Dot = Vector3.Dot(intersectionTrace, edge1);

            float denom = edge00Dot * edge11Dot - edge01Dot * edge01Dot;

            float u = (edge11Dot * edgeTrace0Dot - edge01Dot * edgeTrace1Dot) / denom;
            float v = (edge00Dot * edgeTrace1Dot - edge01Dot * edgeTrace0Dot) / denom;

            // Get the UVs
            Vector2 uv0 = meshUVs[meshTriangles[t * 3 + 0]];
            Vector2 uv1 = meshUVs[meshTriangles[t * 3 + 1]];
            Vector2 uv2 = meshUVs[meshTriangles[t * 3 + 2]];

            // Barycentric interpolation of the UVs
            Vector2 result = Vector2.Add(uv0.Scale(1f - u - v), uv1.Scale(u));
            result = result.Add(uv2.Scale(v));
            return result;
        }

        return null;
    }

    /**
     * Runs once, guarded by meshDataReady. Later changes to modelMatrix or the mesh are not seen
     * by hit tests.
     */
    private void PrepareMeshData()
    {
        inverseMeshMatrix = Matrix4x4.Invert(modelMatrix);

        // Get the mesh positions
        meshPositions = renderer.mesh.ExtractPositions();
        meshUVs = renderer.mesh.ExtractUVs();
        meshTriangles = renderer.mesh.ExtractTriangles();
        meshDataReady = true;
    }

    /**
     * Möller–Trumbore ray/triangle test with both faces accepted. Returns origin + t*dir, or null
     * when the ray is parallel within EPSILON, misses the triangle, or the hit is not in front of
     * the origin.
     */
    private Vector3 RayTriangle(Vector3 origin, Vector3 dir, Vector3 v0, Vector3 v1, Vector3 v2)
    {
        //Find vectors for two edges sharing vert0
        Vector3 edge1 = Vector3.Subtract(v1, v0);
        Vector3 edge2 = Vector3.Subtract(v2, v0);

        //Begin calculating determinant - also used to calculate U parameter
        Vector3 pvec = Vector3.Cross(dir, edge2);

        //If determinant is near zero, ray lies in plane of triangle
        float det = Vector3.Dot(pvec, edge1);

        //NOT CULLING
        if(det > -EPSILON && det < EPSILON)
            return null;
        float inv_det = 1.0f / det;

        //calculate distance from vert0 to ray origin
        Vector3 tvec = Vector3.Subtract(origin, v0);

        //Calculate U parameter and test bound
        float u = Vector3.Dot(tvec, pvec) * inv_det;
        if (u < 0.0 || u > 1.0f)
            return null;

        //prepare to test V parameter
        Vector3 qvec = Vector3.Cross(tvec, edge1);

        //Calculate V parameter and test bound
        float v = Vector3.Dot(dir, qvec) * inv_det;
        if (v < 0.0 || u + v > 1.0f)
            return null;

        //calculate t, ray intersects triangle
        float t = Vector3.Dot(edge2, qvec) * inv_det;

        // Requiring t > EPSILON rejects hits at or behind the ray origin.
        if (t > EPSILON)
        {
            Vector3 intersectionPoint = Vector3.Scale(dir, t);
            intersectionPoint = intersectionPoint.Add(origin);
            return intersectionPoint;
        }

        return null;
    }

    @Override
    public void OnCreate(Scene scene)
    {
        super.OnCreate(scene);

        // Register the navigation enter button
        scene.inputManager.RegisterNamedEvent(new IButtonStateHandler(){

            @Override
            public void OnButton(int commandId) {
                // Test, if the gaze point is non-null, click it
                if(gazePoint != null)
                {
                    for(IOnScreenClickListener listener : clickListeners)
                    {
                        listener.OnClick(gazePoint.vector2X, gazePoint.vector2Y);
                    }
                }
            }
        }, InputManager.NAV_ENTER);
    }

    @Override
    public void OnTick(float deltaTime)
    {
        // Gather initial data that we will need in order to do intersection tests
        if(!meshDataReady)
        {
            // The first tick also adds the crosshair, so overlayTexture must already be set by
            // then.
            PrepareMeshData();

            crosshair = new CrosshairOverlay(parentScene);
            overlayTexture.AddOverlayElement(crosshair);
        }

        // Compute the screen location that the crosshair hits
        Vector2 crosshairScreenSpacePos = FindGazePoint();

        // If the crosshair has moved then fire off a move event.
        if(crosshairScreenSpacePos != null && gazePoint != null)
        {
            if(crosshairScreenSpacePos.vector2X != gazePoint.vector2X
                    || crosshairScreenSpacePos.vector2Y != gazePoint.vector2Y)
            {
                for(VideoScreen.IOnScreenClickListener listener : clickListeners)
                {
                    listener.OnMoved(crosshairScreenSpacePos.vector2X, crosshairScreenSpacePos.vector2Y);
                }
            }
        }

        // Record the last point that we tested so we can see if it moved
        gazePoint = crosshairScreenSpacePos;

        // Hide or show the crosshair
        if(crosshairScreenSpacePos == null)
            crosshair.enabled = false;
        else {
            // Change the crosshair position, on a new vector so that gazePoint keeps the gaze point
            crosshairScreenSpacePos = new Vector2(crosshairScreenSpacePos.vector2X, 1.0f - crosshairScreenSpacePos.vector2Y);
            crosshairScreenSpacePos = crosshairScreenSpacePos.Scale(2);
            crosshairScreenSpacePos.vector2X -= 1f;
            crosshairScreenSpacePos.vector2Y -= 1f;
            crosshair.enabled = true;
        }

        // Tick and process the overlays
        if(overlayTexture != null) {
            overlayTexture.OnTick(deltaTime, crosshairScreenSpacePos);
        }
    }
    public void RegisterOnClickListener(IOnScreenClickListener listener)
    {
        clickListeners.add(listener);
    }

    public void RemoveOnClickListener(IOnScreenClickListener listener)
    {
        clickListeners.remove(listener);
    }

    public interface IOnScreenClickListener
    {
        // Called when the navigation enter button is pressed while gazing at the screen
        public void OnClick(float x, float y);

        // Called when the gaze point on the screen moves
        public void OnMoved(float x, float y);
    }
}
