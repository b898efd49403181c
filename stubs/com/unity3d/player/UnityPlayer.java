// Stand-in for the Unity player (the host engine, not served): only the member the SDK reads.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /** The activity the Unity game runs in; the host sets it. */
    public static Activity currentActivity;
}
