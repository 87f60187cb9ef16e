/*
 * When online, it stores now as the last internet access, clears the offline flag, and asks the
 * store's update manager whether an update is available; the answer arrives later and is written
 * to both flags. When offline, it records the time on the first run, and otherwise sets the
 * offline flag from the time passed since the last recorded access. Store failures are only
 * logged, and the flags keep their old values.
 */
package com.cc.ccdtdiagapp.utilities.appupdatemanager;

import android.content.Context;

import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;

/**
 * The start-up check: it writes NOT_ACCESSED_INTERNET_FOR_XX_DAYS (no internet for longer than
 * NOT_ACCESSED_INTERNET_LIMIT_DAYS since it was last reached), and PLAY_STORE_VERSION_AVAILABLE and
 * IS_VEHICLE_UPDATE_FEATURE_DISABLE (the store has a newer version of this app).
 */
public class AppUpdateChecker {

    public static final int NOT_ACCESSED_INTERNET_LIMIT_DAYS = 30;
    /** The store's update manager; null asks the real store. */
    public static AppUpdateManager appUpdateManager;

    public static void checkForUpdate(Context context) {
        long now = System.currentTimeMillis();
        if (InternetUtility.checkInternetConnection(context)) {
            PrefManager.setLongDefaults("LAST_INTERNET_ACCESS", now, context);
            PrefManager.setBooleanDefaults("NOT_ACCESSED_INTERNET_FOR_XX_DAYS", false, context);
            // Created once and kept in the static field, so later calls reuse the same manager.
            if (appUpdateManager == null)
                appUpdateManager = AppUpdateManagerFactory.create(context);
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(info -> {
                boolean newerVersion = info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE;
                PrefManager.setBooleanDefaults("PLAY_STORE_VERSION_AVAILABLE", newerVersion, context);
                PrefManager.setBooleanDefaults("IS_VEHICLE_UPDATE_FEATURE_DISABLE", newerVersion, context);
            }).addOnFailureListener(e -> FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - checkForUpdate - AppUpdateChecker", context));
        } else {
            long lastAccess = PrefManager.getLongDefault("LAST_INTERNET_ACCESS", context);
            // -1 is treated as "never recorded": the clock starts now and the flag keeps its old
            // value. Otherwise the limit is 30 × 24 × 3600 × 1000L = 2,592,000,000 ms, and the
            // trailing L makes the last multiplication long, since that product exceeds the int
            // range. Example: a last access 31 days ago sets the flag true, one 10 days ago sets
            // it false.
            if (lastAccess == -1)
                PrefManager.setLongDefaults("LAST_INTERNET_ACCESS", now, context);
            else
                PrefManager.setBooleanDefaults("NOT_ACCESSED_INTERNET_FOR_XX_DAYS", now - lastAccess > NOT_ACCESSED_INTERNET_LIMIT_DAYS * 24 * 3600 * 1000L, context);
        }
    }
}
