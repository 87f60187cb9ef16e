/*
 * Starts the version check, which records its result in preferences, then replaces itself with
 * ConnectActivity; finish removes the launcher from the back stack.
 */
package com.cc.ccdtdiagapp.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.cc.ccdtdiagapp.utilities.appupdatemanager.AppUpdateChecker;

/**
 * Launcher: runs the start-up check of the app's version and opens the connect screen.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUpdateChecker.checkForUpdate(getApplicationContext());
        startActivity(new Intent(this, ConnectActivity.class));
        finish();
    }
}
