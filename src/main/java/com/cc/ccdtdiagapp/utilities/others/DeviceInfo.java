/*
 * Builds a four-line text with the phone maker, model, Android release and SDK level, and the
 * app's version name.
 */
package com.cc.ccdtdiagapp.utilities.others;

import android.app.Activity;
import android.os.Build;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;

/**
 * Describes the phone and the app for the shared log.
 */
public class DeviceInfo {

    public static String getDeviceInfo(Activity activity) {
        String versionName = "";
        try {
            // If the lookup fails, the error is logged and the version stays "", so the other
            // lines are still returned.
            versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - getDeviceInfo - DeviceInfo", CCDTDiagApp.getAppContext());
        }
        return "Manufacturer: " + Build.MANUFACTURER + "\n"
                + "Model: " + Build.MODEL + "\n"
                + "Android: " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")\n"
                + "App version: " + versionName;
    }
}
