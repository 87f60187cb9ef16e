/*
 * Keeps the application context in a static field for code that has no Activity at hand, and turns
 * the arguments of one request into an explicit Intent for CCDTReqAndRespManager. onCreate must
 * run before getAppContext or startIntentServiceWithGivenExtras is used, because appContext stays
 * null until then. hideKeyboard stands apart from the rest and only touches the activity it is
 * given.
 */
package com.cc.ccdtdiagapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager;

import java.util.ArrayList;

/**
 * Application class named in the manifest. It keeps the application context for the static helpers and
 * starts the request service with the extras of one request.
 */
public class CCDTDiagApp extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context rather than an Activity, so this static reference outlives every
        // screen and can be used from services and receivers.
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void hideKeyboard(Activity activity) {
        // With no focused view there is no window token to hide the keyboard from, so the call
        // returns quietly instead of failing.
        if (activity == null || activity.getCurrentFocus() == null)
            return;
        View view = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Hands one request to CCDTReqAndRespManager. paramNames and paramValues go together by index (data-ID
     * names and the values to write, or the one value a request carries); didArray is appended to the payload;
     * a non-empty logFolder logs the request under logTitle. The service takes the session id from the
     * preferences and the counts from the lists, so dataIdGroupCount, sessionId and noOfParams are not passed on.
     */
    public static void startIntentServiceWithGivenExtras(int commandId, int dataIdGroupCount, int sessionId, int minorSeq, int ackStatus,
                                                         int noOfParams, ArrayList<Object> paramNames, ArrayList<Object> paramValues,
                                                         byte[] didArray, String logFolder, String logTitle) {
        // An explicit Intent, so every call reaches the same service, which gets one Intent per
        // call carrying only the extras put below.
        Intent intent = new Intent(appContext, CCDTReqAndRespManager.class);
        intent.putExtra("commandId", commandId);
        intent.putExtra("minorSeq", minorSeq);
        intent.putExtra("ackStatus", ackStatus);
        intent.putExtra("paramNames", paramNames);
        intent.putExtra("paramValues", paramValues);
        intent.putExtra("didArray", didArray);
        intent.putExtra("logFolder", logFolder);
        intent.putExtra("logTitle", logTitle);
        appContext.startService(intent);
    }
}
