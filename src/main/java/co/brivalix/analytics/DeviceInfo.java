/*
 * Collects a snapshot of the device and SDK environment into a "Device" data blob. Most values
 * come from Build and from the SDK's app context, so the SDK must already have a context set. The
 * advertising ID is taken from the ads component's tracking info, with a short wait if that is not
 * ready yet.
 */
package co.brivalix.analytics;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import co.brivalix.input.InputManager;
import co.brivalix.localstore.BrivalixDirectory;
import co.brivalix.sdk.BrivalixSDK;

public class DeviceInfo {
    private static final String oculusPackageName = "com.oculus.home";
    private static final String cardboardPackageName = "com.google.samples.apps.cardboarddemo";

    public DeviceInfo() {
    }

    /**
     * Rebuilds the whole blob on each call. AndroidVersion is stored as a string and RAM as an
     * Integer, which DataBlob serializes as a JSON string and a JSON number respectively.
     */
    public static DataBlob GetDeviceInfoBlob() {
        DataBlob b = new DataBlob();
        b.type = "Device";
        b.values.put("manufacturer", Build.MANUFACTURER);
        b.values.put("brand", Build.BRAND);
        b.values.put("model", Build.MODEL);
        b.values.put("AndroidVersion", Integer.toString(Build.VERSION.SDK_INT));
        b.values.put("hasOculus", Boolean.valueOf(IsPackageInstalled(oculusPackageName)));
        b.values.put("hasCardboard", Boolean.valueOf(IsPackageInstalled(cardboardPackageName)));
        b.values.put("VrOS", BrivalixSDK.GetVRPlatform().GetPlatformType().platformName);
        b.values.put("BrivalixSDKVersion", BrivalixSDK.SDK_VERSION);
        b.values.put("hasController", Boolean.valueOf(InputManager.GetIsControllerPresent()));
        b.values.put("RAM", Integer.valueOf(GetDeviceMemoryMB()));
        b.values.put("hasSDReadWrite", Boolean.valueOf(BrivalixDirectory.HasSDCardPermission(BrivalixSDK.GetAppContext())));
        b.values.put("PackageID", BrivalixSDK.GetAppContext().getPackageName());
        AdvertisingIdClient.AdInfo info = null;
        // Trace: one query before the loop, then up to two more, each after a 20 ms sleep, while
        // info is still null; that is at most three queries and about 40 ms of waiting.
        int tries = 2;
        // With no ads component, info stays null and "ID" is written as "NONE".
        if(BrivalixSDK.Ads != null) {
            // The tracking info may not be ready yet; retry a couple of times with a short wait
            for(info = BrivalixSDK.Ads.GetTrackingInfo(); tries-- > 0 && info == null; info = BrivalixSDK.Ads.GetTrackingInfo()) {
                try {
                    Thread.sleep(20L);
                } catch (InterruptedException e) {
                }
            }
        }

        if(info != null) {
            b.values.put("ID", info.getId());
        } else {
            b.values.put("ID", "NONE");
        }

        return b;
    }

    private static int GetDeviceMemoryMB() {
        ActivityManager actManager = (ActivityManager)BrivalixSDK.GetAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        // Converts bytes to MB by integer division, e.g. 3,221,225,472 / 1024 / 1024 = 3072.
        return (int)(memInfo.totalMem / 1024L / 1024L);
    }

    private static boolean IsPackageInstalled(String pkgName) {
        PackageManager pm = BrivalixSDK.GetAppContext().getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(pkgName);
        // A package counts as installed only if it has a launch intent and at least one activity
        // resolves it, so an installed package without a launcher activity reads as absent.
        return intent == null?false:pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }
}
