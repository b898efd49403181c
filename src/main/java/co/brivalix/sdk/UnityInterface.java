/*
 * Static entry points that forward game-side calls to BrivalixSDK's analytics, session store and
 * ads, and relay ad results back through a registered IUnityCallbacks object. The constructor
 * stores the new object in a static field, and SetUnityCallbacks writes the callbacks into that
 * object. A constructor call must therefore come before SetUnityCallbacks. SetUnityCallbacks also
 * creates the performance tracker.
 */
package co.brivalix.sdk;

import co.brivalix.ads.AdViewResult;
import co.brivalix.analytics.AnalyticsEvent;
import co.brivalix.analytics.ComfortWidgetEvent;
import co.brivalix.analytics.HMDRemovalEvent;
import co.brivalix.analytics.PerformanceTracker;
import co.brivalix.localstore.BrivalixDirectory;

public class UnityInterface
{
    /**
     * Holds the most recently constructed object, so static calls can reach its callbacks.
     */
    private static UnityInterface instance;
    /**
     * Created only in SetUnityCallbacks; until then SubmitPerformanceData discards its input.
     */
    private static PerformanceTracker performanceTracker;
    private IUnityCallbacks callbacks;

    public UnityInterface()
    {
        instance = this;
    }

    public static String GetBrivalixFolder()
    {
        BrivalixDirectory.Init();
        return BrivalixDirectory.GetDirectoryPath();
    }

    public static void OnHMDRemoval()
    {
        HMDRemovalEvent event = new HMDRemovalEvent();
        BrivalixSDK.Analytics.FireEvent(event);
    }

    public static void OnHMDRemoval(float x, float y, float z)
    {
        HMDRemovalEvent event = new HMDRemovalEvent(x, y, z);
        BrivalixSDK.Analytics.FireEvent(event);
    }

    public static void OnQuit()
    {
        // Session data is written to the store before the SessionEnd event is fired.
        BrivalixSDK.GetSessionData().WriteToStore();
        AnalyticsEvent sessionEndEvent = new AnalyticsEvent();
        sessionEndEvent.type = "SessionEnd";
        BrivalixSDK.Analytics.FireEvent(sessionEndEvent);
    }

    public static void SetUnityCallbacks(IUnityCallbacks unityCallbacks)
    {
        // Throws NullPointerException if no object was constructed yet. Each call also replaces
        // the tracker with a fresh one.
        instance.callbacks = unityCallbacks;
        performanceTracker = new PerformanceTracker();
    }

    public static void ShowAd()
    {
        BrivalixSDK.Ads.ShowAd();
    }

    public static void SubmitComfortRating(int comfortLevel, String comment)
    {
        ComfortWidgetEvent event = new ComfortWidgetEvent(comfortLevel, comment);
        BrivalixSDK.Analytics.FireEvent(event);
    }

    public static void SubmitGameState(String key, double value)
    {
        // The double is narrowed to float, so precision beyond about seven significant digits is
        // lost.
        BrivalixSDK.Analytics.InsertData("GameState", key, (float) value);
    }

    public static void SubmitGameState(String key, float value)
    {
        BrivalixSDK.Analytics.InsertData("GameState", key, value);
    }

    public static void SubmitGameState(String key, int value)
    {
        BrivalixSDK.Analytics.InsertData("GameState", key, value);
    }

    public static void SubmitGameState(String key, String value)
    {
        BrivalixSDK.Analytics.InsertData("GameState", key, value);
    }

    public static void SubmitGameState(String key, boolean value)
    {
        BrivalixSDK.Analytics.InsertData("GameState", key, value);
    }

    public static void SubmitPerformanceData(float[] frameTimes, int startingFrame)
    {
        if (performanceTracker != null)
        {
            performanceTracker.SubmitPerformanceData(frameTimes, startingFrame);
        }
    }
    //Unity callbacks

    public void OnAdError(String errorMessage)
    {
        if (callbacks != null)
        {
            callbacks.OnAdError(errorMessage);
        }
    }

    public void OnAdFinished(AdViewResult adViewResult)
    {
        // The adViewResult argument is not passed on to the callbacks.
        if (callbacks != null)
            callbacks.OnAdFinished();
    }

    public void OnAdReady()
    {
        if (callbacks != null)
            callbacks.OnAdReady();
    }
}
