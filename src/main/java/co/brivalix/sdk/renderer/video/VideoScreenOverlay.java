package co.brivalix.sdk.renderer.video;

import co.brivalix.sdk.renderer.FullscreenQuad;
import co.brivalix.sdk.renderer.Mesh;
import co.brivalix.sdk.renderer.Scene;

import talriVia.Vector2;

/**
 * Base class for elements drawn into the overlay texture. It tracks whether the gaze cursor lies
 * inside bounds and calls the gaze hooks.
 */
public abstract class VideoScreenOverlay {
    /**
     * Shared by all overlays. After DestroyQuad, the next GetOverlayQuad call creates it again.
     */
    private static Mesh overlayQuad;
    public boolean enabled;
    private boolean cursorContained = false;
    protected Scene scene;

    public OverlayRect bounds;

    public VideoScreenOverlay(Scene scene)
    {
        this.scene = scene;
    }

    public static void DestroyQuad() {
        if(overlayQuad != null) {
            overlayQuad.Release();
            overlayQuad = null;
        }
    }

    public abstract void Draw();

    public boolean GetIsCursorContained()
    {
        return cursorContained;
    }

    // Lazily creates the shared unit quad used to draw overlays
    protected Mesh GetOverlayQuad()
    {
        if(overlayQuad == null)
            overlayQuad = FullscreenQuad.GenerateQuad(0, 0, 1, 1);
        return overlayQuad;
    }

    // Overridable functions for when a cursor interacts with it
    protected void OnGazeUpdate(float deltaTime)
    {
    }

    protected void OnGazeBegin()
    {
    }

    protected void OnGazeEnd()
    {
    }

    // Update the gaze state. A null cursor is treated as not hovering at all
    public void UpdateGaze(float deltaTime, Vector2 cursorCoords)
    {
        if(cursorCoords == null)
        {
            if(cursorContained)
            {
                cursorContained = false;
                OnGazeEnd();
            }
        }
        else if(bounds.IsContained(cursorCoords))
        {
            if(!cursorContained) {
                cursorContained = true;
                OnGazeBegin();
            }

            OnGazeUpdate(deltaTime);
        }
        else
        {
            if(cursorContained) {
                cursorContained = false;
                OnGazeEnd();
            }
        }
    }

    // Run per frame for interactive updates
    abstract public void Update(float deltaTime, Vector2 cursorCoord);
}
