package co.brivalix.sdk.renderer.video;

import android.media.MediaPlayer;
import android.view.Surface;

import co.brivalix.SdkTest;
import co.brivalix.input.InputManager;
import co.brivalix.sdk.renderer.Scene;
import co.brivalix.sdk.sceneformat.SceneFile;
import co.brivalix.sdk.sceneformat.SceneFileV3;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;

import static org.junit.Assert.assertTrue;

/** The video screen that the scene and the ad's states draw the video on. */
public class VideoScreenTest extends SdkTest {

    @Test
    public void ScreenShaderObjectBecomesTheVideoScreen() throws Exception {
        SceneFile file;
        try (InputStream in = new URL(network.Url("scene/StandInTheater.isf")).openStream()) {
            file = SceneFile.FromInputStream(in);
        }
        Scene scene = file.CreateScene();
        scene.inputManager = new InputManager(); // as AdUnit joins them
        scene.FinalizeLifetimeChanges();

        assertTrue(file instanceof SceneFileV3);
        assertTrue(scene.FindObjectOfType(VideoScreen.class).GetRenderer() instanceof VideoScreenRenderer);
        assertTrue(scene.camera != null);
    }

    @Test
    public void VideoTextureHandsItsPlayerASurface() {
        Surface[] given = new Surface[1];
        MediaPlayer player = new MediaPlayer() {
            @Override
            public void setSurface(Surface surface) {
                given[0] = surface;
                super.setSurface(surface);
            }
        };
        new VideoTexture(player, true);

        assertTrue(given[0] != null);
    }
}
