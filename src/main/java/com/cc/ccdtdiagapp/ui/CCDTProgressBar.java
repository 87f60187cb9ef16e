/*
 * One shared, lazily created holder of a ProgressDialog. showProgress builds and shows a new
 * dialog on the activity it is given, and hideProgress dismisses whichever dialog was shown last.
 */
package com.cc.ccdtdiagapp.ui;

import android.app.Activity;
import android.app.ProgressDialog;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;

/**
 * The single "please wait" progress dialog of the app.
 */
public class CCDTProgressBar {

    private static CCDTProgressBar instance;
    private ProgressDialog progressDialog;

    private CCDTProgressBar() {
    }

    /**
     * synchronized so that two first callers on different threads cannot each create their own
     * instance.
     */
    public static synchronized CCDTProgressBar getInstance() {
        if (instance == null) {
            instance = new CCDTProgressBar();
        }
        return instance;
    }

    /** Shows a non-cancelable wait dialog on the activity. */
    public void showProgress(Activity activity) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.wait));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void hideProgress() {
        // Any exception from dismissing is written to the log file instead of thrown, so callers
        // may call this at any time, even when nothing is showing.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - hideProgress - CCDTProgressBar", CCDTDiagApp.getAppContext());
        }
    }
}
