/*
 * Shows a message in an AlertDialog with one OK button.
 */
package com.cc.ccdtdiagapp.utilities.others;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.cc.ccdtdiagapp.R;

/**
 * Simple message dialogs.
 */
public class Dialog {

    /** Shows the message with an OK button. */
    public static void createMessageDialog(Activity activity, String message) {
        // A null listener means OK only closes the dialog.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
