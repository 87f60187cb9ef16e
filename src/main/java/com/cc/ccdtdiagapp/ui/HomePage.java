/*
 * Runs the home screen of the diagnostic app. It starts the CCDTReqAndRespManager service, shows a
 * header fragment and ten component buttons, and opens SubHome for a tapped button once a session
 * exists; Charger only shows a toast. On start and on each resume, onLoad does one of three
 * things: it asks for a session if none is open, re-reads versions after a car is finalized, or
 * falls back to ConnectActivity when the service is unavailable. A local broadcast receiver turns
 * service events into dialogs and button states. It shares state with other classes through static
 * AppConstant flags, UpgradeFragment.nackVal and PrefManager keys.
 */
package com.cc.ccdtdiagapp.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.ui.header.Header;
import com.cc.ccdtdiagapp.ui.upgrade.UpgradeFragment;
import com.cc.ccdtdiagapp.utilities.alertdialog.CCDTAlertDialog;
import com.cc.ccdtdiagapp.utilities.alertdialog.CCDTAlertDialog.Icon;
import com.cc.ccdtdiagapp.utilities.appupdatemanager.InternetUtility;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager;
import com.cc.ccdtdiagapp.utilities.messagehandler.RequestParams;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.Dialog;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.cc.ccdtdiagapp.utilities.others.SystemWindow;

import java.util.ArrayList;

import static com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager.READ_GROUP;
import static com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager.SESSION;

public class HomePage extends AppCompatActivity implements View.OnClickListener {

    /**
     * Assigned in initViews after the layout is set; enableButtons, disableButtonsExceptUpgrade
     * and the receiver all dereference them, so none of those may run before initViews.
     */
    private Button bms, car, vcm, upgrade, fault, config, vdu, dashboard, charger, mcu;
    /**
     * One animation instance is shared by every button and restarted on each click, dimming the
     * tapped button from full to 0.8 alpha as press feedback.
     */
    private AlphaAnimation buttonClick = new AlphaAnimation(1.0F, 0.8F);
    private Context mContext;
    /**
     * Upgrade progress dialog. cleanProgressDialog nulls it, so updateProgressWhenAppReopened and
     * upgradeCompleted build a new one when it is missing. Only the instance created in initViews
     * is set non-cancelable.
     */
    private ProgressDialog progDialog;
    /**
     * Last generic failure text and last retry text built from ECU_PROGRESS extras. Both are also
     * saved to preferences, where updateProgressWhenAppReopened reads them back.
     */
    String genericStatus;
    String retryStatus;
    /**
     * Shared progress bar instance, shown during the one-second delay in onCreate and hidden when
     * the delayed runnable finishes.
     */
    private CCDTProgressBar pd;
    private Intent intent;
    PrefManager prefManager;
    /**
     * Non-null while an upgrade-complete dialog is up. showUpdateCompleteAlertDialog builds a new
     * one only when this is null, so duplicate completion events do not stack dialogs.
     */
    private CCDTAlertDialog upgradeCompleteDialog;
    /**
     * Holds the seven actions the receiver handles, kept so onResume can register the receiver
     * again with the same filter.
     */
    private IntentFilter filter;
    SystemWindow systemWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            genericStatus = "";
            retryStatus = "";
            // The same intent is passed to startService just below. The service is started before
            // the receiver is registered and before onLoad checks
            // CCDTReqAndRespManager.isServiceAvailable.
            intent = new Intent(HomePage.this, CCDTReqAndRespManager.class);
            mContext = getApplicationContext();
            startService(intent);
            filter = new IntentFilter();
            // Each action added here must match one branch of mHeaderReceiver.onReceive. An action
            // left out of the filter is never delivered to the receiver.
            filter.addAction("LOW_END_DONGLE_DETECTED");
            filter.addAction("WARNING_ON_OUT_OF_DATE_OR_ESS_INVALID");
            filter.addAction("ResponseFailure");
            filter.addAction("ECU_PROGRESS");
            filter.addAction("UPGRADE_COMPLETE_COMMAND_ID");
            filter.addAction("NACKResponse");
            filter.addAction("DUAL_VCM_DETECTED");
            // The receiver is registered here, on the app context's LocalBroadcastManager, and
            // again in onResume after callComponentActivity removed it. onDestroy removes it.
            LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).registerReceiver(mHeaderReceiver, filter);
        } catch (Exception e) {
            // Any failure while starting the service or registering is only written to the log
            // file; the header, views and onLoad still run below.
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - onCreate(1) - HomePage", CCDTDiagApp.getAppContext());
        }

        // loadHeaderFragment runs before initViews sets the content view. This works because
        // commit only schedules the transaction, so R.id.titleLayout exists by the time it
        // executes.
        final Header header = new Header();
        loadHeaderFragment(header, false, "Header");
        initViews();
        // The progress bar is shown on this activity, not on the application context, so it is
        // attached to this screen's window.
        pd = CCDTProgressBar.getInstance();
        pd.showProgress(this);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // onResume's onLoad may have finished this screen already.
                if (!isFinishing())
                    onLoad();
                pd.hideProgress();
            }
        };

        // onResume also calls onLoad, so on first start onLoad runs once right away and again
        // after this one-second delay, while the progress bar is showing, unless it finished.
        new Handler(Looper.getMainLooper()).postDelayed(runnable, 1000);

    }

/**
 * Replaces the screen configuration before the base context is attached.
 * applyOverrideConfiguration must be called before super.attachBaseContext for the override to
 * apply to this activity's resources.
 */
@Override
protected void attachBaseContext(Context newBase) {
    // Apply screen configuration to the context
    Configuration overrideConfig = AppUtility.applyDefaultScreenConfig(newBase);
    // Pass the modified configuration to applyOverrideConfiguration()
    applyOverrideConfiguration(overrideConfig);

    // Proceed with the original method call
    super.attachBaseContext(newBase);
}


    @Override
    protected void onResume() {
        super.onResume();
        // When a periodic request from an earlier screen is still marked active, it is
        // unsubscribed before this screen issues its own requests.
        if (AppConstant.isPrevOnePeriodicReq) {
            AppUtility.sendUnsubscribeRequest();
        }
        // callComponentActivity unregisters the receiver when SubHome opens, so it is registered
        // again on return; unregistering first keeps it registered once.
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).unregisterReceiver(mHeaderReceiver);
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).registerReceiver(mHeaderReceiver, filter);
        // Runs the session or version check on every return to this screen, for example after
        // SubHome closes.
        onLoad();
    }

    /**
     * Sets the content view, finds and wires the ten buttons, applies their enabled state and
     * creates the first progress dialog. The buttons are looked up only after loadSystemUI,
     * because findViewById needs the layout in place.
     */
    private void initViews() {
        try {

            loadSystemUI();

            prefManager = PrefManager.getPrefManager(getApplicationContext());

            bms = findViewById(R.id.btnBMS);
            car = findViewById(R.id.btnCar);
            vcm = findViewById(R.id.btnVCM);
            upgrade = findViewById(R.id.btnUpgrade);
            fault = findViewById(R.id.btnFault);
            config = findViewById(R.id.btnConfig);
            vdu = findViewById(R.id.btnVDU);
            dashboard = findViewById(R.id.btnDashboard);
            charger = findViewById(R.id.btnCharger);
            mcu = findViewById(R.id.btnMCU);

            bms.setOnClickListener(this);
            car.setOnClickListener(this);
            vcm.setOnClickListener(this);
            upgrade.setOnClickListener(this);
            fault.setOnClickListener(this);
            config.setOnClickListener(this);
            vdu.setOnClickListener(this);
            dashboard.setOnClickListener(this);
            charger.setOnClickListener(this);
            mcu.setOnClickListener(this);

            // Called only after all ten buttons are found. enableButtons dereferences every one of
            // them and also reads the vehicle-update-disabled preference for the upgrade button.
            enableButtons();

            // The first progress dialog is created here and made non-cancelable, so the user
            // cannot dismiss upgrade progress by tapping outside it.
            progDialog = new ProgressDialog(this);
            progDialog.setCancelable(false);
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - initViews - HomePage", CCDTDiagApp.getAppContext());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cleanProgressDialog();
        // Clears the flag set by the dual-VCM popup's UPDATE button, so a later HomePage starts
        // without it.
        AppConstant.isDualVCMDetected = false;
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).unregisterReceiver(mHeaderReceiver);
    }

    /**
     * Dismisses and drops both dialogs whenever the screen leaves the foreground. The next
     * ECU_PROGRESS event rebuilds the progress dialog.
     */
    @Override
    public void onPause() {
        super.onPause();
        cleanProgressDialog();
        // Resets the stored totalImages count to 1 each time the screen pauses.
        PrefManager.setIntDefaults("totalImages", 1, CCDTDiagApp.getAppContext());
    }

    /**
     * super is not called, so Back does not close this screen. It only broadcasts the stop request
     * for the foreground service to whatever receiver listens for it.
     */
    @Override
    public void onBackPressed() {
        // user wants to stop service

        Intent intent = new Intent("ACTION_STOP_FOREGROUND_SERVICE");
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
    }

    @Override
    public void onClick(View v) {
        // The animation starts before the switch, so every button shows the press effect, Charger
        // included.
        v.startAnimation(buttonClick);
        switch (v.getId()) {
            case R.id.btnBMS:
                callComponentActivity("BMS");
                break;   // for battery
            case R.id.btnCar:
                callComponentActivity("Car");
                break;    // for car
            case R.id.btnVCM:
                callComponentActivity("VCM");
                break;    // for VCM
            case R.id.btnMCU:
                callComponentActivity("MCU");
                break;   // for MCU
            case R.id.btnUpgrade:
                callComponentActivity("Upgrade");
                break;   // for Upgrade
            case R.id.btnFault:
                callComponentActivity("Fault");
                break;    // for Faults
            case R.id.btnConfig:
                callComponentActivity("Config");
                break;   // for Configuration
            case R.id.btnVDU:
                callComponentActivity("Write");
                break;    // for Initialization
            case R.id.btnDashboard:
                callComponentActivity("Settings");
                break;  // to check and clear cluster data
            // Charger opens no screen and needs no session; it only shows a centered toast.
            case R.id.btnCharger:
                AppUtility.showToastAtCenter(R.string.development_in_progress, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                // for charger
                break;
        }
    }

    /**
     * Inflates activity_homepage in both branches. On Android 15 and later it also makes the
     * status bar black and applies window insets to homeLayout.
     */
    private void loadSystemUI() {
        // Android 15 (API 35) and later. setInsets looks up homeLayout, so it must come after
        // setContentView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) { // Android 15+
            systemWindow = new SystemWindow(this);
            // Set status bar color to black

            systemWindow.makeStatusBarBlack();

            // Set layout content view
            setContentView(R.layout.activity_homepage);

            systemWindow.setInsets(R.id.homeLayout);
        } else {
            // Normal setup for Android versions below 15
            setContentView(R.layout.activity_homepage);
        }
    }

    // callback for dual VCM popup
    private void dualVCMDetectedPopup(String title, String message) {

        // Shown once per HomePage, gated by AppConstant.isDualVCMDetectedHome in the receiver.
        try {

            // The dialog cannot be dismissed by tapping outside. The positive button, labelled
            // CANCEL, closes it with no other action, and the negative button, labelled UPDATE,
            // starts the VCM replacement flow.
            new CCDTAlertDialog(HomePage.this).builder()
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveBtnBackground(R.color.colorAccent)
                    .setPositiveBtnText("CANCEL")
                    .setNegativeBtnText("UPDATE")
                    .isCancellable(false)
                    .setTitlebgcolor(R.color.colorAccent)
                    .setTitleIcon(R.drawable.info, Icon.Visible)
                    .OnPositiveClicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }

                    })
                    .OnNegativeClicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The flag is set before navigation so that whatever SubHome opens for
                            // ReplaceVCM can read it. onDestroy clears it.
                            AppConstant.isDualVCMDetected = true;
                            // Goes through callComponentActivity, so SubHome opens only if a
                            // session exists; otherwise this tap only sends a session request or
                            // returns to ConnectActivity.
                            callComponentActivity("ReplaceVCM");
                        }
                    }).build();
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - dualVCMDetectedPopup - HomePage", CCDTDiagApp.getAppContext());
        }
    }

    private void notifyLowEndDongleDetected(String message) {
        try {
            // Non-cancelable. Its only button, Ok, routes to the Upgrade item, which matches
            // disableButtonsExceptUpgrade leaving only the upgrade button usable.
            new CCDTAlertDialog(this).builder().setTitle(getResources().getString(R.string.software_update_recommend))
                    .setMessage(message)
                    .setPositiveBtnBackground(R.color.colorAccent)
                    .setPositiveBtnText("Ok")
                    .isCancellable(false)
                    .setTitlebgcolor(R.color.colorAccent)
                    .setTitleIcon(R.drawable.info, Icon.Visible)
                    .OnPositiveClicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callComponentActivity("Upgrade");
                        }
                    }).build();
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - notifyLowEndDongleDetected - HomePage", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Dismisses whichever of the two dialogs is showing and nulls both references. Later calls are
     * harmless because of the null checks, and code that shows progress afterwards must create a
     * new dialog.
     */
    private void cleanProgressDialog() {
        try {
            if (progDialog != null) {
                if (progDialog.isShowing())
                    progDialog.dismiss();
                progDialog = null;
            }
            if (upgradeCompleteDialog != null) {
                if (upgradeCompleteDialog.isShowing())
                    upgradeCompleteDialog.dismiss();
                upgradeCompleteDialog = null;
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - cleanProgressDialog - HomePage", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Handles service broadcasts while this screen is registered, from onCreate or onResume until
     * callComponentActivity or onDestroy removes it. Branches are chosen by comparing the action
     * string. Any exception in a branch is logged and the event is dropped.
     */
    private BroadcastReceiver mHeaderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                if (intent.getAction().equals("WARNING_ON_OUT_OF_DATE_OR_ESS_INVALID")) {
                    // An invalid ESS disables and dims the upgrade button, shows the warning at
                    // most once per AppConstant flag, and returns before the stale-version check
                    // below.
                    if (intent.getBooleanExtra("isInvalidESS", false)) {
                        // showInvalidEssWarning incompatible
                        upgrade.setEnabled(false);
                        upgrade.setClickable(false);
                        upgrade.setAlpha(0.175F);
                        if (!AppConstant.isInvalidEssPopUpShowed) {
                            showInvalidEssWarning(getResources().getString(R.string.playStoreUpgradeWarning) + getResources().getString(R.string.playStoreUpgradeWarning_extra));
                        }
                        return;
                    } else {
                        // The upgrade button is disabled only when both hold: an internet
                        // connection is present and the vehicle-update-disabled preference is
                        // true. Otherwise it is fully enabled and opaque.
                        if (InternetUtility.checkInternetConnection(CCDTDiagApp.getAppContext()) && PrefManager.getBooleanDefault("IS_VEHICLE_UPDATE_FEATURE_DISABLE", getApplicationContext())) {
                            upgrade.setEnabled(false);
                            upgrade.setClickable(false);
                            upgrade.setAlpha(0.175F);
                        } else {
                            upgrade.setEnabled(true);
                            upgrade.setClickable(true);
                            upgrade.setAlpha(1.0F);
                        }
                    }
                    // Asks for the stale-version popup only when the shared flag says it was not
                    // shown. warnUserIfNotAccessedPlayStoreForLong still applies its own
                    // preference and time checks.
                    if (!AppConstant.isStaleVersionWarningPopUpShowed) {
                        warnUserIfNotAccessedPlayStoreForLong(getResources().getString(R.string.staleVersionWarning));
                    }

                } else if (intent.getAction().equals("ECU_PROGRESS")) {
                    // Skips progress updates once the screen is finishing, so no dialog is shown
                    // on a window that is going away.
                    if (isFinishing()) {
                        return;
                    }
                    try {
                        // Which extras are read depends on the last NACK value kept in
                        // UpgradeFragment. For 42, only events whose generic_stat_ecu is 7 change
                        // the generic text. For 43, the retry text is rebuilt.
                        if (UpgradeFragment.nackVal == 42) {
                            int ecuId = intent.getIntExtra("generic_stat_ecu", 0);
                            if (ecuId == 7) {
                                String message = AppUtility.getStatusMessageForGenericFailure(intent.getIntExtra("generic_stat_code", 0));
                                // For example, a status message M and generic_stat_data_1 of 3
                                // store "\nM:3". The leading newline puts it on its own line under
                                // the percentage.
                                genericStatus = "\n" + message + ":" + intent.getIntExtra("generic_stat_data_1", 0);
                                PrefManager.setStringDefaults("genericStatus", genericStatus, CCDTDiagApp.getAppContext());
                            }
                        } else if (UpgradeFragment.nackVal == 43) {
                            // For example, retry_count 2 and max_retry 5 store "\n2 / 5".
                            retryStatus = "\n" + intent.getIntExtra("retry_count", 0) + " / " + intent.getIntExtra("max_retry", 0);
                            PrefManager.setStringDefaults("retryStatus", retryStatus, CCDTDiagApp.getAppContext());
                        }
                    } catch (Exception e) {
                        FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - genericStatus - HomePage", CCDTDiagApp.getAppContext());
                    }
                    // Runs for every ECU_PROGRESS event, even when neither status text changed, so
                    // the percentage text is refreshed on each event.
                    updateProgressWhenAppReopened();
                } else if (intent.getAction().equals("ResponseFailure")) {
                    // On failure, progress dialogs are closed and the shared upgrade state returns
                    // to NONE.
                    cleanProgressDialog();
                    AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
                } else if (intent.getAction().equals("UPGRADE_COMPLETE_COMMAND_ID")) {
                    // upgradeCompleted already sets NONE at its end. This line only matters when
                    // upgradeCompleted returns early because no upgrade file name is stored.
                    upgradeCompleted();
                    AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
                } else if (intent.getAction().equals("NACKResponse")) {
                    cleanProgressDialog();
                    // The message dialog appears only while an upgrade is in progress. Because the
                    // state is reset first, a repeated NACK produces no second dialog.
                    if (AppConstant.upgradeStatus != AppConstant.UPGRADE_STATE.NONE) {
                        AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
                        // The dialog text is looked up by the current NACK value under the
                        // Download Image settings group.
                        String message = AppUtility.SettingsKeyValue("Download Image", UpgradeFragment.nackVal + "");
                        Dialog.createMessageDialog(HomePage.this, message);
                    }
                } else if (intent.getAction().equals("LOW_END_DONGLE_DETECTED")) {
                    // The popup is shown and then every button except upgrade is disabled, leaving
                    // Upgrade as the only way forward.
                    notifyLowEndDongleDetected(getString(R.string.dongle_update_recommend));
                    disableButtonsExceptUpgrade();
                } else if (intent.getAction().equals("DUAL_VCM_DETECTED")) {
                    Log.i("Dongle - Dual VCM", "Detected");
                    // The popup is shown once per screen lifetime of the shared flag; later
                    // DUAL_VCM_DETECTED events are only logged.
                    if (!AppConstant.isDualVCMDetectedHome) {
                        dualVCMDetectedPopup(getString(R.string.dual_vcm_detected), getString(R.string.dual_vcm_message));
                        AppConstant.isDualVCMDetectedHome = true;
                    }
                }
            } catch (Exception e) {
                FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - mHeaderReceiver - HomePage", CCDTDiagApp.getAppContext());
            }
        }
    };

    /**
     * Shows the upgrade percentage from preferences in the progress dialog and creates the dialog
     * if it was dropped. This lets progress reappear after onPause or a failure cleared it.
     */
    private void updateProgressWhenAppReopened() {
        try {
            // The percentage comes from preferences, not from the broadcast, so the value is
            // whatever the upgrade code last saved.
            int upgradePercent = PrefManager.getIntDefault("progressPercentageValue", CCDTDiagApp.getAppContext());
            if (progDialog == null) {
                progDialog = new ProgressDialog(this);
            }
            String genericStat
                    = "";
            try {
                // Both saved texts are appended in fixed order, generic first and then retry. Each
                // keeps its last stored value until a later ECU_PROGRESS event overwrites it.
                genericStat = PrefManager.getStringDefault("genericStatus", CCDTDiagApp.getAppContext()) + PrefManager
                        .getStringDefault("retryStatus", CCDTDiagApp.getAppContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // For example, 45 with a retry text of "\n2 / 5" gives the upgradePercentage text
            // followed by "45%" and a second line "2 / 5".
            progDialog.setMessage(mContext.getResources().getString(R.string.upgradePercentage) + upgradePercent + "%" + genericStat);
            progDialog.show();
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - updateProgressWhenAppReopened - HomePage", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Non-cancelable. The positive button opens the store only when a newer store version is
     * flagged, else it shows a toast; the negative button, labelled remind, just closes the
     * dialog.
     */
    private void showInvalidEssWarning(String string) {
        new CCDTAlertDialog(this).builder()
                .setTitle(getResources().getString(R.string.invalidCarType))
                .setMessage(string)
                .setNegativeBtnText(getResources().getString(R.string.ccdt_update_remind_btn))
                .setPositiveBtnBackground(R.color.red)
                .setPositiveBtnText(getResources().getString(R.string.ccdt_update_btn))
                .isCancellable(false)
                .setTitlebgcolor(R.color.red)
                .setTitleIcon(R.drawable.fault, Icon.Visible)
                .OnPositiveClicked(v -> {
                    if (PrefManager.getBooleanDefault("PLAY_STORE_VERSION_AVAILABLE", CCDTDiagApp.getAppContext())) {
                        InternetUtility.callPlayStoreApp(this);
                    } else {
                        Toast.makeText(CCDTDiagApp.getAppContext(), getResources().getString(R.string.alreadyUpdatedVersion), Toast.LENGTH_SHORT).show();
                    }
                })
                .OnNegativeClicked(v -> {
                })
                .build();
    }

    /**
     * Same layout as the invalid-ESS warning, but both buttons also write DISABLED_FOR, which
     * warnUserIfNotAccessedPlayStoreForLong uses to suppress or allow the next warning.
     */
    private void showVersionCheckMessage(String string) {
        new CCDTAlertDialog(this).builder()
                .setTitle(getResources().getString(R.string.warning))
                .setMessage(string)
                .setNegativeBtnText(getResources().getString(R.string.disable))
                .setPositiveBtnBackground(R.color.red)
                .setPositiveBtnText(getResources().getString(R.string.versionCheck))
                .isCancellable(false)
                .setTitlebgcolor(R.color.red)
                .setTitleIcon(R.drawable.fault, Icon.Visible)
                .OnPositiveClicked(v -> {
                    if (PrefManager.getBooleanDefault("PLAY_STORE_VERSION_AVAILABLE", CCDTDiagApp.getAppContext())) {
                        InternetUtility.callPlayStoreApp(this);
                    } else {
                        Toast.makeText(CCDTDiagApp.getAppContext(), getResources().getString(R.string.alreadyUpdatedVersion), Toast.LENGTH_SHORT).show();
                    }
                    // Setting -1 makes the next check show the warning again regardless of time.
                    PrefManager.setLongDefaults("DISABLED_FOR", -1, CCDTDiagApp.getAppContext());
                })
                .OnNegativeClicked(v -> {
                    // Storing the current time suppresses the warning for
                    // DISABLE_WARNING_FOR_HOURS from now.
                    PrefManager.setLongDefaults("DISABLED_FOR", System.currentTimeMillis(), getApplicationContext());
                })
                .build();
    }

    /**
     * Shows the version-check message only when the not-accessed preference is true and the
     * warning is not suppressed. It is allowed when DISABLED_FOR is -1 or older than the
     * configured number of hours.
     */
    private void warnUserIfNotAccessedPlayStoreForLong(String warningMsg) {
        boolean checkToShowWarning = PrefManager.getBooleanDefault("NOT_ACCESSED_INTERNET_FOR_XX_DAYS", getApplicationContext());
        long disablePoppupWarning = PrefManager.getLongDefault("DISABLED_FOR", getApplicationContext());
        // The 1000L makes the product a long. For example, 24 hours gives 3600 * 1000 * 24 =
        // 86,400,000 ms, so a warning disabled 25 hours ago shows again.
        if (checkToShowWarning && (disablePoppupWarning == -1 || (System.currentTimeMillis() - disablePoppupWarning) > (3600 * 1000L * AppConstant.DISABLE_WARNING_FOR_HOURS)))
            showVersionCheckMessage(warningMsg);
    }

    //---------------------------------------------- utility functions---------------------------------------------------------//
    public void disableButtonsExceptUpgrade() {
        // Covers nine buttons, every button except upgrade. Disabled ones are also dimmed to 0.175
        // alpha.
        Button[] buttons = {bms, car, vcm, fault, config, vdu, dashboard, charger, mcu};

        // Disable all buttons in the array
        for (Button button : buttons) {
            button.setEnabled(false);
            button.setClickable(false);
            button.setAlpha(0.175F);
        }

        // Ensure that the upgrade button remains enabled
        upgrade.setEnabled(true);  // Enable the upgrade button
        // The upgrade button is forced enabled, clickable and opaque here, overriding any earlier
        // disable from the ESS or feature-disable checks.
        upgrade.setClickable(true); // Allow it to be clicked
        upgrade.setAlpha(1.0F);     // Set its alpha to 1.0 (full visibility)
    }


    /**
     * Makes all ten buttons enabled and clickable, then applies the vehicle-update-disabled
     * preference to the upgrade button last, so that preference wins over the blanket enable.
     */
    public void enableButtons() {
        bms.setEnabled(true);
        car.setEnabled(true);
        vcm.setEnabled(true);
        upgrade.setEnabled(true);
        fault.setEnabled(true);
        config.setEnabled(true);
        vdu.setEnabled(true);
        dashboard.setEnabled(true);
        charger.setEnabled(true);
        mcu.setEnabled(true);

        bms.setClickable(true);
        car.setClickable(true);
        vcm.setClickable(true);
        upgrade.setClickable(true);
        fault.setClickable(true);
        config.setClickable(true);
        vdu.setClickable(true);
        dashboard.setClickable(true);
        charger.setClickable(true);
        mcu.setClickable(true);

        // Only the upgrade button has its alpha changed in this method.
        if (PrefManager.getBooleanDefault("IS_VEHICLE_UPDATE_FEATURE_DISABLE", getApplicationContext())) {
            upgrade.setEnabled(false);
            upgrade.setClickable(false);
            upgrade.setAlpha(0.175F);
        }
    }

    /**
     * Chooses one of three paths: no service, go back to ConnectActivity; service but no session,
     * request one; session and a finalized car, re-read versions. With a session and no finalized
     * car it does nothing.
     */
    private void onLoad() {
        try {
            if (CCDTReqAndRespManager.isServiceAvailable()) {
                // ResponseFor is recorded before the request, and the major sequence is reset to 1
                // for this new session exchange.
                if (!CCDTReqAndRespManager.isSessionCreate) {
                    PrefManager.setStringDefaults("ResponseFor", "SESSION_COMMAND_ID", mContext);
                    AppConstant.Request_Major_Seq = 1;
                    CCDTDiagApp.startIntentServiceWithGivenExtras(SESSION, 0, 0, 0, 0, 0, new ArrayList<>(), new ArrayList<>(), new byte[]{}, "Subscribe", "Session Request");
                } else {
                    // Clears the car-finalized, car-type and version-popup flags so the version
                    // read runs once per finalization rather than on every resume.
                    if (AppConstant.isCarFinalized) {
                        AppConstant.isCartypeEnabled = false;
                        AppConstant.isCarFinalized = false;
                        AppConstant.versonCheckPopUpShowed = false;
                        // Queues a READ_GROUP request for VersionsID in the shared request
                        // parameters and then sends it through the service.
                        RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).setRequestParams(READ_GROUP, "VersionsID", 0);
                        AppUtility.sendRequestToService(CCDTDiagApp.getAppContext());
                    }
                }
            } else {
                // Stops the foreground service, opens ConnectActivity and finishes this screen.
                // The delayed onLoad from onCreate checks isFinishing so this does not run twice.
                Intent intent = new Intent("ACTION_STOP_FOREGROUND_SERVICE");
                LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
                startActivity(new Intent(getApplicationContext(), ConnectActivity.class));
                finish();
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - onLoad - HomePage", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Opens SubHome with the car type and the clicked item name when a session exists. Without a
     * session it only requests one, so the user must tap again after the session is created.
     */
    private void callComponentActivity(String activity) {
        try {
            // The receiver is removed only on this path, because only this path leaves the screen
            // for SubHome.
            if (CCDTReqAndRespManager.isSessionCreate) {
                // Unregistered before leaving, so broadcasts are no longer handled here while
                // SubHome is open. onResume registers it again.
                LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).unregisterReceiver(mHeaderReceiver);
                Intent intent = new Intent(this, SubHome.class);
                intent.putExtra("cartype", AppConstant.CARTYPE);
                intent.putExtra("clickedItem", activity);
                startActivity(intent);
            } else {
                // This branch matches onLoad's no-session and no-service paths.
                if (CCDTReqAndRespManager.isServiceAvailable()) {
                    PrefManager.setStringDefaults("ResponseFor", "SESSION_COMMAND_ID", mContext);
                    AppConstant.Request_Major_Seq = 1;
                    CCDTDiagApp.startIntentServiceWithGivenExtras(SESSION, 0, 0, 0, 0, 0, new ArrayList<>(), new ArrayList<>(), new byte[]{}, "Subscribe", "Session Request");
                } else {
                    Intent intent = new Intent("ACTION_STOP_FOREGROUND_SERVICE");
                    LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
                    startActivity(new Intent(getApplicationContext(), ConnectActivity.class));
                    finish();
                }
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - callComponentActivity - HomePage", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Passes the page name to the fragment under the homepage key and puts the fragment in the
     * titleLayout container, replacing any fragment already there.
     */
    public void loadHeaderFragment(Fragment headerFragment, Boolean addToBackstack, String page) {
        try {
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Bundle arg = new Bundle();
            arg.putString("homepage", page);
            headerFragment.setArguments(arg);
            ft.replace(R.id.titleLayout, headerFragment);
            // Passing true lets Back pop this header change. onCreate passes false, so the first
            // header is not on the back stack.
            if (addToBackstack)
                ft.addToBackStack(null);
            // Commit the transaction
            ft.commit();
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - loadHeaderFragment - HomePage", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Picks the completion UI from the extension of the stored upgrade file name, compared without
     * regard to case. .bin files get the dongle dialog; .c13 files with MCUFilecount 0 get a
     * progress message; all others get the general dialog.
     */
    private void upgradeCompleted() {
        String upgradeFileName = PrefManager.getStringDefault("selectedUpgradeFile", CCDTDiagApp.getAppContext());
        // With no stored file name nothing is shown. The caller resets the upgrade state.
        if (upgradeFileName == null)
            return;
        // The extension includes the dot; for example, the name fw.BIN gives .BIN, which matches
        // .bin.
        String extension = upgradeFileName.substring(upgradeFileName.lastIndexOf("."));
        if (extension.equalsIgnoreCase(".bin")) {
            cleanProgressDialog();
            showUpdateCompleteAlertDialog(HomePage.this, "Upgrade", getResources().getString(R.string.dongleUpgradeCompleted), R.drawable.info, true);
        } else if (extension.equalsIgnoreCase(".c13")) {
            // For .c13 files with MCUFilecount 0, only the progress text changes and the progress
            // dialog stays open, built again if onPause or a failure dropped it.
            if (AppConstant.MCUFilecount == 0) {
                if (progDialog == null)
                    progDialog = new ProgressDialog(this);
                progDialog.setMessage(getResources().getString(R.string.mcuOsPacketsTransferCompleted));
                progDialog.show();
            } else {
                cleanProgressDialog();
                showUpdateCompleteAlertDialog(HomePage.this, "Upgrade", getResources().getString(R.string.upgradeCompleted), R.drawable.info, false);
            }
        } else {
            cleanProgressDialog();
            showUpdateCompleteAlertDialog(HomePage.this, "Upgrade", getResources().getString(R.string.upgradeCompleted), R.drawable.info, false);
        }
        // The upgrade state is reset on every path after the file name check, including the .c13
        // path that leaves the progress dialog open.
        AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
    }

    /**
     * Builds and shows a non-cancelable completion dialog with a single Ok button. The negative
     * text is empty and its listener does nothing.
     */
    private void showUpdateCompleteAlertDialog(Activity activity, String title, String message, int icon, boolean isDongleFwUpdate) {
        try {
            // When a completion dialog is already held, this call does nothing, so a repeated
            // completion event does not stack a second dialog.
            if (upgradeCompleteDialog == null) {
                upgradeCompleteDialog = new CCDTAlertDialog(HomePage.this);
                upgradeCompleteDialog.builder().setTitle(title)
                        .setMessage(message)
                        .setNegativeBtnText("")
                        .setPositiveBtnBackground(R.color.colorAccent)
                        .setPositiveBtnText("Ok")
                        .isCancellable(false)
                        .setTitlebgcolor(R.color.colorAccent)
                        .setTitleIcon(icon, Icon.Visible)
                        .OnPositiveClicked(v -> {
                            // Clearing the reference on Ok lets the next upgrade show its own
                            // completion dialog.
                            upgradeCompleteDialog = null;
                            AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
                            // After a dongle firmware update, Ok starts MainActivity in a new
                            // task, finishes this activity and ends the process with exit(0).
                            if (isDongleFwUpdate) {
                                Intent intent = new Intent(activity, MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(intent);
                                if (activity instanceof Activity) {
                                    activity.finish();
                                }
                                Runtime.getRuntime().exit(0);
                            } else {
                                // For other upgrades, Ok re-reads the versions group so that new
                                // version data is fetched from the device.
                                RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).setRequestParams(READ_GROUP, "VersionsID", 0);
                                AppUtility.sendRequestToService(CCDTDiagApp.getAppContext());
                            }
                        })
                        .OnNegativeClicked(v -> {
                        }).build();
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - showUpdateCompleteAlertDialog - HomePage", CCDTDiagApp.getAppContext());
        }
    }
}
