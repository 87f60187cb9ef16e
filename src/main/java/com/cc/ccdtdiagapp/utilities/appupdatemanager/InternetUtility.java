/*
 * Static helpers that keep no state between calls: a connectivity check through
 * ConnectivityManager, a chooser that hands one file to other apps as a content Uri, and a Play
 * Store link with a web fallback.
 */
package com.cc.ccdtdiagapp.utilities.appupdatemanager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Network check, file sharing and the Play Store page.
 */
public class InternetUtility {

    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // When there is no active network, getActiveNetworkInfo returns null, and that counts as
        // not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    /** Offers the file to other apps through the app's FileProvider. */
    public static void callShareIntent(Activity activity, File file, String mimeType) {
        // getUriForFile turns the path into a content Uri under this authority. It throws
        // IllegalArgumentException when the file lies outside the paths the provider shares.
        Uri uri = FileProvider.getUriForFile(activity, "com.cc.ccdtdiagapp.provider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType(mimeType);
        // Without this flag the receiving app could not read the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, "Share"));
    }

    /** Opens the app's Play Store page, in the browser when the Play Store app is missing. */
    public static void callPlayStoreApp(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
