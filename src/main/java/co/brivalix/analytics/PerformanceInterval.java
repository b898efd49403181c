/*
 * Collects frame times until they add up to a set duration, keeping a running min, max, average
 * and a count of slow frames. InsertFrametime is called once per frame and reports when the
 * interval is full.
 */
package co.brivalix.analytics;

import java.util.ArrayList;

public class PerformanceInterval {
    /**
     * About 1/30 s, so a frame longer than this, i.e. below 30 frames per second, counts as slow.
     */
    public static final float FRAME_TIME_THRESHOLD = 0.0333333F;
    private float intervalLength;
    private ArrayList<Float> frameTimes;
    private float totalTime = 0.0F;
    public int slowFrameCount;
    public float minFrameTime;
    public float maxFrameTime;
    public float averageFrameTime;

    public PerformanceInterval(float maxDuration) {
        this.intervalLength = maxDuration;
        // Presizes the list for 61 frames per second; e.g. a 5 s interval gives ceil(305.0) = 305
        // slots.
        int listLength = (int)Math.ceil(maxDuration * 61.0);
        this.frameTimes = new ArrayList<>(listLength);
    }

    public float GetIntervalLength() {
        return this.intervalLength;
    }

    /**
     * The first frame sets both min and max, and later frames only widen them. The average is
     * recomputed on each call as total time divided by frame count.
     */
    public boolean InsertFrametime(float time) {
        this.totalTime += time;
        if(this.frameTimes.size() == 0) {
            this.maxFrameTime = this.minFrameTime = time;
        } else {
            if(time < this.minFrameTime) {
                this.minFrameTime = time;
            }

            if(time > this.maxFrameTime) {
                this.maxFrameTime = time;
            }
        }

        if(time > FRAME_TIME_THRESHOLD) {
            ++this.slowFrameCount;
        }

        this.frameTimes.add(Float.valueOf(time));
        this.averageFrameTime = this.totalTime / this.frameTimes.size();
        // Example: with a 1.0 s interval, frames of 0.5 s and 0.5 s return false and then true.
        // Later inserts keep returning true and keep adding to the totals.
        return this.totalTime >= this.intervalLength;
    }
}
