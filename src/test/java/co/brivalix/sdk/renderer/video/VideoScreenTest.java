/*
 * Checks how a loaded scene gets its video screen and how that screen behaves. A scene file
 * fetched over HTTP parses into a Scene whose ScreenShader object becomes a VideoScreen with a
 * VideoScreenRenderer, a VideoTexture hands its MediaPlayer a Surface, a straight-ahead gaze
 * becomes screen coordinates reported on click, and loading keeps its rules for mesh indices,
 * objects created during creation and failing streams. The scene tests keep one order: create the
 * scene, join an InputManager, call FinalizeLifetimeChanges, and only then look objects up.
 */
package co.brivalix.sdk.renderer.video;

import android.media.MediaPlayer;
import android.view.Surface;

import co.brivalix.SdkTest;
import co.brivalix.input.InputManager;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.renderer.GlobalShaderUniforms;
import co.brivalix.sdk.renderer.Mesh;
import co.brivalix.sdk.renderer.Scene;
import co.brivalix.sdk.renderer.SceneObject;
import co.brivalix.sdk.sceneformat.SceneFile;
import co.brivalix.sdk.sceneformat.SceneFileV3;
import co.brivalix.vast.VASTException;

import org.junit.Test;

import talriVia.Matrix4x4;
import talriVia.Vector3;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The scene and its video screen, which the ad's states draw the video on. */
public class VideoScreenTest extends SdkTest {

    @Test
    public void ScreenShaderObjectBecomesTheVideoScreen() throws Exception {
        SceneFile file;
        try (InputStream in = new URL(network.Url("scene/StandInTheater.isf")).openStream()) {
            // The served file begins with the version number 3, which the SceneFileV3 assertion
            // below relies on.
            file = SceneFile.FromInputStream(in);
        }
        Scene scene = file.CreateScene();
        scene.inputManager = new InputManager(); // as AdUnit joins them
        // Finalizing applies the pending creations, after which FindObjectOfType can find the
        // screen.
        scene.FinalizeLifetimeChanges();

        assertTrue(file instanceof SceneFileV3);
        assertTrue(scene.FindObjectOfType(VideoScreen.class).GetRenderer() instanceof VideoScreenRenderer);
        assertTrue(scene.camera != null);
    }

    @Test
    public void VideoTextureHandsItsPlayerASurface() {
        Surface[] given = new Surface[1];
        // The anonymous subclass records the Surface given to setSurface while still passing it on
        // to MediaPlayer.
        MediaPlayer player = new MediaPlayer() {
            @Override
            public void setSurface(Surface surface) {
                given[0] = surface;
                super.setSurface(surface);
            }
        };
        // Constructing the texture is all it takes; the test needs no further call for the player
        // to have received a non-null Surface.
        new VideoTexture(player, true);

        assertTrue(given[0] != null);
    }

    @Test
    public void GazeAtTheScreenIsReportedWhereItIs() throws Exception {
        BrivalixSDK.SetAdContext(game);
        SceneFile file;
        try (InputStream in = new URL(network.Url("scene/StandInTheater.isf")).openStream()) {
            file = SceneFile.FromInputStream(in);
        }
        Scene scene = file.CreateScene();
        scene.inputManager = new InputManager();
        scene.FinalizeLifetimeChanges();
        VideoScreen screen = scene.FindObjectOfType(VideoScreen.class);
        screen.overlayTexture = new VideoScreenOverlayTexture();
        List<String> heard = new ArrayList<>();
        screen.RegisterOnClickListener(new VideoScreen.IOnScreenClickListener() {
            @Override public void OnClick(float u, float v) { heard.add("click " + u + " " + v); }
            @Override public void OnMoved(float u, float v) { heard.add("moved " + u + " " + v); }
        });
        // Eyes level, gazing straight ahead from 2 right of and 1 above the screen's middle.
        GlobalShaderUniforms.view = new Matrix4x4();
        // Worked numbers: the served quad spans x -4..4 and y -2..2 with UVs running 0..1 across
        // it, so a straight gaze from x=2, y=1 meets it at u=(2+4)/8=0.75 and v=(1+2)/4=0.75.
        scene.camera.position = new Vector3(2, 1, 0);
        // Ticking twice with the gaze held still must produce no OnMoved report, as the expected
        // list shows; only the navigationEnter event below turns the gaze point into a click.
        screen.OnTick(0.016f);
        screen.OnTick(0.016f);
        scene.inputManager.FireNamedEvent("navigationEnter");

        assertEquals(List.of("click 0.75 0.75"), heard);
    }

    @Test
    public void SceneRulesHoldForWhatItLoads() throws Exception {
        // 16-bit indices are unsigned.
        ByteBuffer mesh = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        // The header declares 12 bytes of vertex data and 6 of index data, matching the three
        // floats and three shorts written next; header plus data come to 31 + 18 = 49 bytes.
        mesh.putShort((short) 1).putInt(1).putInt(1).putInt(1).put((byte) 0).putInt(0).putInt(12).putInt(0).putInt(6);
        // (short) 40000 is stored as -25536, so a loader reading indices as signed would return a
        // negative index; flip limits the buffer to the 49 bytes written.
        mesh.putFloat(0).putFloat(0).putFloat(0).putShort((short) 40000).putShort((short) 1).putShort((short) 2).flip();
        assertArrayEquals(new int[] {40000, 1, 2}, new Mesh(mesh).ExtractTriangles());

        // An object that creates another as it is created.
        Scene scene = new Scene();
        // The anonymous subclass gives the child a class of its own, so
        // FindObjectOfType(child.getClass()) can only match this object.
        SceneObject child = new SceneObject() {};
        scene.CreateObject(new SceneObject() {
            // The child is created from inside another object's OnCreate, before finalizing, and
            // must still end up in the scene.
            @Override public void OnCreate(Scene parent) { super.OnCreate(parent); parent.CreateObject(child); }
        });
        scene.FinalizeLifetimeChanges();
        // Identity comparison: the scene must hold this very instance, not a copy.
        assertTrue(scene.FindObjectOfType(child.getClass()) == child);

        // A scene stream that fails is an error, not a missing scene.
        try {
            // The stream's first read throws, as a dropped connection would.
            SceneFile.FromInputStream(new InputStream() {
                @Override public int read() throws IOException { throw new IOException("connection reset"); }
            });
            // Reached only if FromInputStream returned, null included, instead of throwing
            // VASTException.
            fail();
        } catch (VASTException expected) {
        }
    }
}
