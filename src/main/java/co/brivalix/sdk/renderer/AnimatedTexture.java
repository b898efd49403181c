/*
 * Plays a flipbook animation by keeping one Texture per frame and passing Bind on to the frame
 * that matches the playhead. OnTick moves the playhead forward only after Play, then wraps it or
 * stops at duration. SetPlayhead and Stop let callers seek or pause.
 */
package co.brivalix.sdk.renderer;

import co.brivalix.sdk.BrivalixSDK;

public class AnimatedTexture extends Texture {
    private Texture[] frames;
    private float duration;
    private boolean looping;

    private boolean playing;
    private float playhead;

    public AnimatedTexture(String assetFormatString, String assetPrefix, int frameCount, boolean shouldAutoLoop, float seconds) {
        frames = new Texture[frameCount];
        for(int i = 0; i < frameCount; i++) {
            // File numbers start at 1, so with a format "%s_%d" and prefix "fire" the first frame
            // loads "fire_1".
            String fileName = String.format(assetFormatString, assetPrefix, i + 1);
            frames[i] = LoadFrame(fileName);
        }
        this.looping = shouldAutoLoop;
        this.duration = seconds;
    }

    private Texture LoadFrame(String path) {
        return Texture.FromAsset(BrivalixSDK.GetAdContext(), path);
    }

    @Override
    public void Bind(int unit) {
        // Compute playback frame
        int playbackFrame = (int) ((playhead / duration) * frames.length);
        // When playhead equals duration the index equals frames.length, and the clamp maps it to
        // the last frame.
        playbackFrame = Math.min(Math.max(playbackFrame, 0), frames.length - 1);

        frames[playbackFrame].Bind(unit);
    }

    public void OnTick(float deltaTime) {
        if(playing) {
            playhead += deltaTime;

            if(playhead > duration) {
                if(looping) {
                    // Subtracting keeps the overshoot: with duration 2, a playhead of 1.9 plus 0.3
                    // becomes 0.2, not 0.
                    playhead -= duration;
                } else {
                    playhead = duration;
                    playing = false;
                }
            }
        }
    }

    public void Play() {
        playing = true;
    }

    public void SetPlayhead(float second) {
        if(second < 0f) second = 0f;
        playhead = second > duration ? duration : second;
    }

    public void Stop() {
        playing = false;
    }
}
