/*
 * Applies the window set-up for one activity: a black status bar, and root-view padding from the
 * system bar insets.
 */
package com.cc.ccdtdiagapp.utilities.others;

import android.app.Activity;
import android.graphics.Color;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;

/**
 * Window set-up for Android 15 and later, where content is drawn edge to edge.
 */
public class SystemWindow {

    private final Activity activity;

    public SystemWindow(Activity activity) {
        this.activity = activity;
    }

    public void makeStatusBarBlack() {
        activity.getWindow().setStatusBarColor(Color.BLACK);
    }

    /** Pads the view with the system bar insets. Call after setContentView. */
    public void setInsets(int rootViewId) {
        // findViewById returns null before setContentView, which is why the call must come after
        // it.
        ViewCompat.setOnApplyWindowInsetsListener(activity.findViewById(rootViewId), (view, windowInsets) -> {
            Insets insets = windowInsets.getSystemWindowInsets();
            view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            // The insets are returned unconsumed, so child views still receive them.
            return windowInsets;
        });
    }
}
