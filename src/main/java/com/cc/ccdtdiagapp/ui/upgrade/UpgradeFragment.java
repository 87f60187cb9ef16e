/*
 * Runs an upgrade screen that lists upgrade files as radio buttons, shows stored component
 * versions, and starts, tracks, cancels and finishes an upgrade. Requests go to a service through
 * RequestParams and AppUtility.sendRequestToService, and replies come back as local broadcasts
 * that mUpgradeMessageReceiver turns into dialog updates. Tapping the file-list button runs
 * actionOnFileListClick, which sends a version request and starts LoadUpgradeFiles; its result
 * reaches processFiles and then createRadioButton. Tapping the upgrade button may first send an
 * active-fault or BMS version request, then runs startUpdate, checkEnggFile and startUpgrade.
 * State is shared through AppConstant statics, PrefManager keys and the static nackVal and
 * transferredPackets, so onResume can rebuild the dialog from AppConstant.upgradeStatus. The
 * receiver is registered in onResume and unregistered in onPause and onDestroy, so broadcasts sent
 * while paused are not seen here.
 */
package com.cc.ccdtdiagapp.ui.upgrade;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriPermission;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.ui.MainActivity;
import com.cc.ccdtdiagapp.ui.SubHome;
import com.cc.ccdtdiagapp.utilities.alertdialog.CCDTAlertDialog;
import com.cc.ccdtdiagapp.utilities.appupdatemanager.InternetUtility;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.filehandler.StorageUtil;
import com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndResUtilities;
import com.cc.ccdtdiagapp.utilities.messagehandler.RequestParams;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.Dialog;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.cc.ccdtdiagapp.utilities.upgrade.C13Parser;
import com.cc.ccdtdiagapp.utilities.upgrade.CCDTPackets;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import static com.cc.ccdtdiagapp.utilities.alertdialog.CCDTAlertDialog.Icon.Visible;
import static com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager.CANCEL;
import static com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager.DOWNLOAD_IMAGE;
import static com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager.READ_GROUP;
import static com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager.WRITE;

/**
 * A basic upgrade fragment for this application
 */
public class UpgradeFragment extends Fragment implements View.OnClickListener, LoadUpgradeFiles.LoadUpgradeFilesResponse {

    /**
     * Besides user taps, this button is clicked from code through callOnClick() in replace-VCM
     * mode and after a finished upgrade, so it is the single entry point for reloading the file
     * list.
     */
    private Button btn_fileDownload;
    private Button btn_Upgrade;
    private RadioGroup radioBtnGroup;
    private TextView lblVcm;
    private TextView lblDongle;
    private TextView lblBms;
    private TextView lblMcuApp;
    private TextView lblVersionSubTitle;
    private LinearLayout versionLayout;
    /**
     * One dialog is reused for every upgrade phase; only its message and the visibility of its
     * positive (cancel) button change. Hiding that button is how the screen blocks cancelling once
     * a phase can no longer be cancelled.
     */
    private ProgressDialog progressDialog;
    private TextView lblIom;
    /**
     * Non-null while a completion dialog is pending. showUpdateCompleteAlertDialog builds a new
     * dialog only when this is null, so repeated completion events do not stack dialogs; the OK
     * handler sets it back to null.
     */
    private CCDTAlertDialog upgradeCompleteDialog;
    /**
     * The "wait" dialog shown while the file list and versions load. actionOnFileListClick
     * recreates it on each reload, and its cancel button sets isExtractingStopped so that replies
     * arriving later are dropped.
     */
    private ProgressDialog fileExtractionProgressDialog;
    private CoordinatorLayout coordinatorLayout;

    /**
     * Index of the checked radio button. It equals the button's view id, because createRadioButton
     * gives ids 0..n-1, so it works both as a child index of radioBtnGroup and as an index into
     * its button array. -1 means nothing is chosen.
     */
    private int clickedItemIndex = -1;

    /* Set when the user cancels the file extraction */
    private Boolean isExtractingStopped;
    /**
     * Loading the list waits for two replies: the LoadUpgradeFiles result (processFiles) and the
     * VersionsID broadcast (updateVersionDetails). The first to arrive sets this to true, and the
     * second sees true and closes the wait dialog. actionOnFileListClick sets it back to false
     * before each load.
     */
    private Boolean gotOneResponse = false;
    /**
     * The last NACK value, read by the NACKResponse and ECU_PROGRESS branches and by
     * updateNACKDetails. Inside this class only sameVersionAvailable sets it back to -1, so after
     * NACKs 27, 35 or 37 it keeps its value.
     */
    public static int nackVal = -1;
    /**
     * Packet count shown as "transferred / total" in updatePacketsTransferStatus, where total is
     * AppConstant.totalUpgradeImage.length.
     */
    public static int transferredPackets = -1;
    /**
     * SystemClock.elapsedRealtime() of the last cancel tap that was accepted; used for the 500 ms
     * debounce in startUpgrade.
     */
    private long mPrevClickTime = 0;
    /**
     * Set when the user taps the file-list button and cleared after every broadcast that has an
     * action. This lets CAR_STATUS_UI_UPDATE open the car-type picker only when that update
     * follows the user's own tap.
     */
    private boolean isClicked = false;
    /**
     * Kept so that onPause can close the cancel confirmation if it is still open.
     */
    private AlertDialog cancelAlertDialog = null;

    /**
     * Last status passed to updatePacketsTransferStatus. getUpdateStatusWhenAppResumes replays it
     * when the state is DOWNLOAD_IMAGE_STATUS. In a new fragment instance it is -1, so the replay
     * shows the "initiated" message.
     */
    private int packetTransferedBeforePause = -1;
    /**
     * Suffix built from the three error codes of a NACK 35 and added to that NACK's message. It is
     * only overwritten by the next NACK 35.
     */
    private String errorCodeMsg = "";
    /**
     * Kept here and also saved under the "genericStatus" pref. updateProgressPercentage reads the
     * pref, and startUpdate clears it so that text from an earlier upgrade is not shown.
     */
    private String genericStatus = "";
    /**
     * Same pattern as genericStatus, under the "retryStatus" pref.
     */
    private String retryStatus = "";


    /**
     * Sets isExtractingStopped because it is a boxed Boolean that would otherwise be null and
     * throw on unboxing in processFiles.
     */
    public UpgradeFragment() {
        isExtractingStopped = false;
    }

    /**
     * Binds the views and hides all version labels until versions arrive. It then sets up the
     * shared progress dialog and, when the "homepage" argument contains "forReplaceVCM", switches
     * into replace-VCM mode.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the upgrade layout.
        View rootView = inflater.inflate(R.layout.fragment_upgrade, container, false);
        // The Snackbar in updateSnackBarMessage is anchored to this layout.
        coordinatorLayout = rootView.findViewById(R.id.upgradeFragment);
        btn_fileDownload = rootView.findViewById(R.id.btn_fileDownload);
        btn_Upgrade = rootView.findViewById(R.id.btn_Upgrade);

        ScrollView scrollViewFileList = rootView.findViewById(R.id.fileListLayout);
        // The radio group is looked up inside the scroll view that holds the file list.
        radioBtnGroup = scrollViewFileList.findViewById(R.id.fileListRadioGroup);
        versionLayout = rootView.findViewById(R.id.versionLayout);

        lblVcm =  rootView.findViewById(R.id.lblvcm);
        lblVcm.setVisibility(View.INVISIBLE);
        lblDongle = rootView.findViewById(R.id.lbldongle);
        lblDongle.setVisibility(View.INVISIBLE);
        lblBms = rootView.findViewById(R.id.lblbms);
        lblBms.setVisibility(View.INVISIBLE);
        // Kept only as a local and hidden with GONE rather than INVISIBLE, so it takes no space in
        // the layout.
        TextView lblMCUOs = rootView.findViewById(R.id.lblmcuos);
        lblMCUOs.setVisibility(View.GONE);
        lblMcuApp = rootView.findViewById(R.id.lblmcuapp);
        lblMcuApp.setVisibility(View.INVISIBLE);
        lblVersionSubTitle = rootView.findViewById(R.id.lblversionsubtitle);
        lblVersionSubTitle.setVisibility(View.INVISIBLE);
        lblIom = rootView.findViewById(R.id.lblIom);
        lblIom.setVisibility(View.INVISIBLE);

        btn_fileDownload.setOnClickListener(this);
        btn_Upgrade.setOnClickListener(this);
        btn_Upgrade.setEnabled(false);
        // A positive button with an empty listener still closes the dialog when tapped, as
        // AlertDialog does by default. startUpgrade later replaces the button's click listener so
        // that a tap opens cancelAction instead.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.cancel), (dialog1, which) -> {
        });

        // The stale-version warning is checked first, and the list and labels are then cleared so
        // nothing from an earlier visit shows.
        warnUserAboutOlderVersions();
        clearAllUIComponents();
        Bundle bundle = getArguments();
        // Reset before reading the arguments, so that replace mode from an earlier visit does not
        // stay on when this visit has no such argument.
        AppConstant.forReplaceVCM = false;
        if (bundle != null) {
            String bundleValue = bundle.getString("homepage", "");
            if(bundleValue.contains("forReplaceVCM")){
                AppConstant.forReplaceVCM = true;
                btn_fileDownload.setVisibility(View.INVISIBLE);
                // callOnClick() runs onClick at once, even though the button is invisible, so the
                // file list starts loading without a tap. In replace mode actionOnFileListClick
                // skips the version request.
                btn_fileDownload.callOnClick();
                versionLayout.setVisibility(View.INVISIBLE);
            }
        }
        return rootView;
    }

    /**
     * Checks whether show the old version message dialog or not based
     * on access of internet
     */
    private void warnUserAboutOlderVersions() {
        // The flag is read from prefs with its default. When it is set, a non-cancellable warning
        // offers either skipping or a version check.
        boolean isOutdated = PrefManager.getBooleanDefault("NOT_ACCESSED_INTERNET_FOR_XX_DAYS", CCDTDiagApp.getAppContext());
        if (isOutdated) {
            CCDTAlertDialog oldVersionDialog = new CCDTAlertDialog(getActivity());
            oldVersionDialog.builder()
                            .setTitle(getResources().getString(R.string.warning))
                            .setMessage(getResources().getString(R.string.staleUpgradeWarning))
                            .setNegativeBtnText(getResources().getString(R.string.skip))
                            .setPositiveBtnBackground(R.color.red)
                            .setPositiveBtnText(getResources().getString(R.string.versionCheck))
                            .isCancellable(false)
                            .setTitlebgcolor(R.color.red)
                            .setTitleIcon(R.drawable.fault, Visible)
                            .OnPositiveClicked(v -> {
                                // The store page is opened only when the pref says a newer version
                                // is available; otherwise a toast reports that the app is up to
                                // date.
                                boolean isVersionAvailable = PrefManager.getBooleanDefault("PLAY_STORE_VERSION_AVAILABLE", CCDTDiagApp.getAppContext());
                                if (isVersionAvailable) {
                                    InternetUtility.callPlayStoreApp(requireActivity());
                                } else {
                                    Toast.makeText(CCDTDiagApp.getAppContext(), getResources().getString(R.string.alreadyUpdatedVersion), Toast.LENGTH_SHORT).show();
                                }
                            })
                            .OnNegativeClicked(v -> {

                            })
                            .build();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // LocalBroadcastManager ignores a receiver that is not registered, so calling this after
        // onPause has already unregistered does nothing.
        super.onDestroy();
        // Unregister since the fragment is about to be destroyed.
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).unregisterReceiver(mUpgradeMessageReceiver);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void processFiles(List<String> fileList) {
        // The upgrade button is enabled even for an empty or cancelled list. startUpdate then
        // relies on clickedItemIndex to detect that nothing is chosen.
        btn_Upgrade.setEnabled(true);
        // gotOneResponse being true means the version reply came first, so this result completes
        // the load and closes the wait dialog.
        if(gotOneResponse){
            try {
                if(fileExtractionProgressDialog != null){
                    fileExtractionProgressDialog.dismiss();
                }
            }catch (Exception e){
                FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()),"Log File","Subscribe","Exception - fileExtractionProgressDialog - UpgradeFragment",CCDTDiagApp.getAppContext());
            }
        }
        gotOneResponse = true;
        // When the user cancelled the wait dialog, the list is dropped and the screen is cleared
        // instead.
        if (!isExtractingStopped) {
            if (!fileList.isEmpty()) {
                // Old buttons are removed first so that a reload does not add a second set.
                radioBtnGroup.removeAllViews();
                createRadioButton(fileList);
            } else {
                AppUtility.showToastAtCenter(R.string.fileNotFound, "", Toast.LENGTH_SHORT, Gravity.CENTER);
            }
        }
        else{
            clearAllUIComponents();
        }
        // In replace-VCM mode no version request is sent, so no second reply will close the wait
        // dialog; it is closed here.
        if(AppConstant.forReplaceVCM){
            if(fileExtractionProgressDialog != null){
                fileExtractionProgressDialog.dismiss();
            }
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        // Registers for the 14 actions that mUpgradeMessageReceiver handles. It then restores the
        // navigation and dongle state and replays the upgrade state that was current while the
        // screen was away.
        super.onResume();
        try {
            /* Subscribe for the message and get notification when a message is broadcast which has some data */
            IntentFilter mAfterUpdateMsgFilter = new IntentFilter();
            mAfterUpdateMsgFilter.addAction("VersionsID");
            mAfterUpdateMsgFilter.addAction("DOWNLOAD_IMAGE_STATUS");
            mAfterUpdateMsgFilter.addAction("FILE_CORRUPTED");
            mAfterUpdateMsgFilter.addAction("UPGRADE_CANCEL_COMMAND_ID");
            mAfterUpdateMsgFilter.addAction("ResponseFailure");
            mAfterUpdateMsgFilter.addAction("UPGRADE_COMPLETE_COMMAND_ID");
            mAfterUpdateMsgFilter.addAction("CAR_STATUS_UI_UPDATE");
            mAfterUpdateMsgFilter.addAction("NACKResponse");
            mAfterUpdateMsgFilter.addAction("ECU_PROGRESS");
            mAfterUpdateMsgFilter.addAction("REFRESH_LIST");
            mAfterUpdateMsgFilter.addAction("MCU_BRIDGE_UPGRADE_COMPLETED");
            mAfterUpdateMsgFilter.addAction("BMSVersion");
            mAfterUpdateMsgFilter.addAction("ActiveFault");
            mAfterUpdateMsgFilter.addAction("DUAL_VCM_DETECTED");
            LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).registerReceiver(mUpgradeMessageReceiver, mAfterUpdateMsgFilter);
            // The host activity must be a SubHome. Otherwise the cast throws, the catch logs it,
            // and the rest of onResume, including the status replay, is skipped.
            if (!((SubHome) requireActivity()).checkForClickableOfButtons())
                ((SubHome) requireActivity()).leftScrollEnable();

            // With a detached dongle, the file button is disabled and the list loads at once. Only
            // the dongle version is shown, and createRadioButton cuts the list down to the dongle
            // file.
            boolean isDetachedDongle = PrefManager.getBooleanDefault("isDetachedDongle", CCDTDiagApp.getAppContext());
            if (isDetachedDongle) {
                ((SubHome) requireActivity()).leftScrollDisable();
                btn_fileDownload.setEnabled(false);
                btn_fileDownload.setClickable(false);
                new LoadUpgradeFiles(this,AppConstant.forReplaceVCM).execute();
                String dongleVersion = PrefManager.getStringDefault("DongleVersion", CCDTDiagApp.getAppContext());
                if (!dongleVersion.isEmpty()) {
                    lblDongle.setText("\t" + getResources().getString(R.string.dongleSoftware) + "\t" + ":" + "\t" + dongleVersion);
                    lblDongle.setVisibility(View.VISIBLE);
                }
                lblVersionSubTitle.setText("\t" + getResources().getString(R.string.versionDetails));
                lblVersionSubTitle.setVisibility(View.VISIBLE);
            }
            // Runs after registration, so broadcasts that arrive while the dialog is rebuilt are
            // still handled.
            getUpdateStatusWhenAppResumes();
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()),"Log File","Subscribe","Exception - onResume - UpgradeFragment",CCDTDiagApp.getAppContext());
        }
    }

    /**
     * updates the status of upgrade when app resumes
     */
    private void getUpdateStatusWhenAppResumes() {
        // Any state other than NONE means an upgrade was in progress, so the dialog comes back
        // first and the branch below then sets its text. INITIATED and RECEIVED_HEADER_RESPONSE
        // have no branch and show the dialog with its previous message. CANCELLED calls
        // upgradeCancelled(-1), which matches neither 1 nor 15 and so only clears the cancel
        // request flag.
        if (AppConstant.upgradeStatus != AppConstant.UPGRADE_STATE.NONE) {
            progressDialog.show();
        }
        if (AppConstant.upgradeStatus == AppConstant.UPGRADE_STATE.UPGRADE_COMPLETE_RESPONSE) {
            upgradeCompleted();
        } else if (AppConstant.upgradeStatus == AppConstant.UPGRADE_STATE.CANCELLED) {
            upgradeCancelled(-1);
        } else if (AppConstant.upgradeStatus == AppConstant.UPGRADE_STATE.FILE_CORRUPTED) {
            fileCorrupted();
        } else if (AppConstant.upgradeStatus == AppConstant.UPGRADE_STATE.DOWNLOAD_IMAGE_STATUS) {
            updatePacketsTransferStatus(packetTransferedBeforePause);
        } else if (AppConstant.upgradeStatus == AppConstant.UPGRADE_STATE.RESPONSE_FAIL) {
            responseFailure();
        } else if (AppConstant.upgradeStatus == AppConstant.UPGRADE_STATE.GET_VERSION_DETAILS) {
            updateVersionDetails();
        } else if (AppConstant.upgradeStatus == AppConstant.UPGRADE_STATE.ECU_PROGRESS) {
            updateProgressPercentage();
        } else if (AppConstant.upgradeStatus == AppConstant.UPGRADE_STATE.NACK_RESPONSE) {
            updateNACKDetails();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        // Both dialogs are closed because they belong to this screen's window. The receiver is
        // unregistered after the try block, so it is removed even when a dismiss throws.
        super.onPause();
        try {
            if (cancelAlertDialog != null)
                cancelAlertDialog.dismiss();
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()),"Log File","Subscribe","Exception - onPause - UpgradeFragment",CCDTDiagApp.getAppContext());
        }
        // Unregister since the fragment is not visible
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).unregisterReceiver(mUpgradeMessageReceiver);
    }

    /**
     * Local broadcasts are sent on receipt of responses.
     * UpgradeFragment has registered for these broadcast message and on receiving them,<br/>
     * the appropriate method is called.
     */
    private final BroadcastReceiver mUpgradeMessageReceiver = new BroadcastReceiver() {
        // LocalBroadcastManager delivers on the main thread, so views are touched directly. Every
        // branch shares one try block, so an exception in any handler is logged and the remaining
        // steps of that branch, and the reset of isClicked, are skipped.
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent != null && intent.getAction() != null) {
                    switch (Objects.requireNonNull(intent.getAction())) {
                        case "VersionsID":
                            updateVersionDetails();
                            break;
                        case "FILE_CORRUPTED":
                            fileCorrupted();
                            break;
                        case "UPGRADE_COMPLETE_COMMAND_ID":
                            upgradeCompleted();
                            break;
                        case "UPGRADE_CANCEL_COMMAND_ID":
                            // A missing extra gives -1, which upgradeCancelled treats as neither
                            // success nor rejection.
                            int cancelResStatus = intent.getIntExtra("cancelAckRes", -1);
                            upgradeCancelled(cancelResStatus);
                            break;
                        case "DOWNLOAD_IMAGE_STATUS":
                            // A missing extra gives -1, which shows the "initiated" message.
                            int packetTransferStatus = intent.getIntExtra("packetTransferStatus", -1);
                            updatePacketsTransferStatus(packetTransferStatus);
                            break;
                        // A car-status change makes the shown list and versions invalid, so every
                        // dialog is closed, the upgrade button is disabled and the screen is
                        // cleared. The car-type picker opens only if this follows the user's
                        // file-list tap and the VCM status is off.
                        case "CAR_STATUS_UI_UPDATE":
                            if (fileExtractionProgressDialog != null) {
                                fileExtractionProgressDialog.dismiss();
                            }
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            btn_Upgrade.setEnabled(false);
                            clearAllUIComponents();
                            if(isClicked && !AppConstant.VCM_STATUS_ON){
                                selectCarTypeAsVcmNotFound();
                            }
                            break;
                        case "ResponseFailure":
                            responseFailure();
                            if (!((SubHome) getActivity()).checkForClickableOfButtons())
                                ((SubHome) getActivity()).leftScrollEnable();
                            break;
                        case "ECU_PROGRESS":
                            // Only when nackVal is 42 and the ECU id extra is 7 is a status suffix
                            // built, as newline, the status message, ":" and the data value. It is
                            // saved to prefs because updateProgressPercentage reads it from there.
                            if(nackVal == 42){
                                int ecuId = intent.getIntExtra("generic_stat_ecu", 0);
                                if(ecuId == 7){
                                    int feedBack = intent.getIntExtra("generic_stat_code", 0);
                                    String statusMessage = AppUtility.getStatusMessageForGenericFailure(feedBack);
                                    int data = intent.getIntExtra("generic_stat_data_1", 0);
                                    genericStatus = "\n" + statusMessage + ":" + data;
                                    PrefManager.setStringDefaults("genericStatus",genericStatus,CCDTDiagApp.getAppContext());
                                }
                            }
                            else if(nackVal == 43){
                                // Example: retry_count 2 and max_retry 5 give "2 / 5", so the
                                // suffix is "\n Retry In Progress - 2 / 5" and the snackbar reads
                                // "Update failed. Retry started 2 / 5". A count of 0 is only
                                // logged and leaves the suffix unchanged.
                                int retryCount = intent.getIntExtra("retry_count", 0);
                                int maxRetry = intent.getIntExtra("max_retry", 0);
                                String retryMessage = retryCount + " / " + maxRetry;
                                if(retryCount != 0){
                                    retryStatus = "\n Retry In Progress - " + retryMessage;
                                    PrefManager.setStringDefaults("retryStatus",retryStatus,CCDTDiagApp.getAppContext());
                                    updateSnackBarMessage("Update failed. Retry started" + " " + retryMessage);
                                }
                                else{
                                    FileWrite.Log(retryCount + "/" + maxRetry,"Log File","Subscribe","ECU_RETRY_IF_ZERO",CCDTDiagApp.getAppContext());
                                }

                                Log.i("retrycount / maxcount",retryCount + "/" + maxRetry);

                            }
                            // Runs for every ECU_PROGRESS, whatever nackVal is, so the percentage
                            // is always refreshed together with any new suffix.
                            updateProgressPercentage();
                            break;
                        case "NACKResponse":
                            // The codes are joined in the order 2, 1, 3. For example error_code_1
                            // = 4, error_code_2 = 1 and error_code_3 = 9 give "\nCode - 1.4.9".
                            if(nackVal == 35){
                                int errorCode2 = intent.getIntExtra("error_code_2", 0);
                                int errorCode1 = intent.getIntExtra("error_code_1", 0);
                                int errorCode3 = intent.getIntExtra("error_code_3", 0);
                                errorCodeMsg = "\nCode - "+ errorCode2 + "." + errorCode1 + "." + errorCode3;
                            }
                            updateNACKDetails();
                            break;
                        // Reloads the list and versions exactly as a user tap on the file-list
                        // button would, but without setting isClicked.
                        case "REFRESH_LIST":
                            actionOnFileListClick();
                            break;
                        case "MCU_BRIDGE_UPGRADE_COMPLETED":
                            updateMCUAfterDelay();
                            break;
                        // Switches into replace-VCM mode once, in the same way onCreateView does;
                        // the guard stops a second detection from reloading again. Any progress or
                        // wait dialog still showing is then closed.
                        case "DUAL_VCM_DETECTED":
                            if(!AppConstant.forReplaceVCM) {
                                AppConstant.forReplaceVCM = true;
                                btn_fileDownload.setVisibility(View.INVISIBLE);
                                btn_fileDownload.callOnClick();
                                versionLayout.setVisibility(View.INVISIBLE);
                            }
                            if(progressDialog != null &&  progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            if(fileExtractionProgressDialog != null &&  fileExtractionProgressDialog.isShowing()) {
                                fileExtractionProgressDialog.dismiss();
                            }
                            break;
                        // Reply to the BMS version request sent from onClick. The first two parsed
                        // values are each cut at the first space and parsed as floats. For example
                        // "3 x" and "7.5 y" give 3.0 and 7.5; since 7.5 <= 8.0 and 3.0 != 0, a
                        // warning is shown and no upgrade starts. A first value of 0 or a second
                        // above 8.0 goes on to startUpdate. Text that cannot be parsed throws, the
                        // catch logs it, and no upgrade starts.
                        case "BMSVersion":
                            if(progressDialog.isShowing())
                                progressDialog.dismiss();
                            String message = intent.getStringExtra("responseBytes");
                            if (message != null) {
                                Vector bmsSwVersion = AppUtility.getParametersValues(message);
                                if (bmsSwVersion != null && bmsSwVersion.size() >= 2) {
                                    // Extract the values from the Vector data type and split
                                    String bmsSwVersionFirst = bmsSwVersion.get(0).toString();
                                    String bmsSwVersionSecond = bmsSwVersion.get(1).toString();
                                    bmsSwVersionFirst = bmsSwVersionFirst.split(" ")[0];
                                    bmsSwVersionSecond = bmsSwVersionSecond.split(" ")[0];
                                    float firstVersionParts = Float.parseFloat(bmsSwVersionFirst);
                                    float secondVersionParts = Float.parseFloat(bmsSwVersionSecond);
                                    if (secondVersionParts <= 8.0 && firstVersionParts != 0) {
                                        new CCDTAlertDialog(requireActivity())
                                                .builder()
                                                .setTitle(getResources().getString(R.string.warning))
                                                .setMessage(getResources().getString(R.string.bmsUpdateWarning))
                                                .setPositiveBtnBackground(R.color.red)
                                                .setPositiveBtnText(getResources().getString(R.string.ok))
                                                .isCancellable(false)
                                                .setTitlebgcolor(R.color.red)
                                                .setTitleIcon(R.drawable.fault, Visible)
                                                .OnPositiveClicked(v -> {
                                                }).build();
                                    }
                                    else{
                                        startUpdate();
                                    }
                                }
                            }
                            break;
                            // Reply to the active-fault request sent from onClick for VCM files.
                            // Nothing happens unless the checked button's text contains "VCM". If
                            // AppConstant.isDTC12Active is set, a warning replaces the upgrade;
                            // otherwise the upgrade starts.
                            case "ActiveFault":
                                RadioButton selectedRadioButton = null;
                                // Check if radioBtnGroup is not null before accessing getChildAt
                                if (radioBtnGroup != null) {
                                    selectedRadioButton = (RadioButton) radioBtnGroup.getChildAt(clickedItemIndex);
                                }

                                String selectedFileNameFromRadioButton = "";

                                // Check if selectedRadioButton is not null before calling getText() method
                                if (selectedRadioButton != null) {
                                    selectedFileNameFromRadioButton = selectedRadioButton.getText().toString();
                                }
                                if (selectedFileNameFromRadioButton.contains("VCM")) {
                                    if (progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    if (AppConstant.isDTC12Active) {
                                        new CCDTAlertDialog(requireActivity())
                                                .builder()
                                                .setTitle(getResources().getString(R.string.warning))
                                                .setMessage(getResources().getString(R.string.vcmUpdateWarning))
                                                .setPositiveBtnBackground(R.color.red)
                                                .setPositiveBtnText(getResources().getString(R.string.ok))
                                                .isCancellable(false)
                                                .setTitlebgcolor(R.color.red)
                                                .setTitleIcon(R.drawable.fault, Visible)
                                                .OnPositiveClicked(v -> {
                                                }).build();
                                    } else {
                                        startUpdate();
                                    }
                                }
                            break;

                    }
                    // Cleared after any handled action, so a later CAR_STATUS_UI_UPDATE that the
                    // user did not trigger will not open the car-type picker.
                    isClicked = false;
                }
            } catch (Exception e) {
                FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()),"Log File","Subscribe","Exception - mUpgradeMessageReceiver - UpgradeFragment",CCDTDiagApp.getAppContext());
            }
        }
    };

    /**
     * Updates the UI on successful completion of ECU upgrade.
     * If dongle(.Bin) file is upgraded, then dongle will get rebooted.
     */
    private void upgradeCompleted() {
        // The state goes back to NONE first, so onClick accepts taps again whichever branch
        // follows. The extension is taken from the last "." of the stored file name; a name with
        // no dot makes substring throw, and a null name returns early.
        AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
        isExtractingStopped = false;
        String upgradedFile = PrefManager.getStringDefault("selectedUpgradeFile", CCDTDiagApp.getAppContext());
        if (upgradedFile == null) return;
        String fileExtension = upgradedFile.substring(upgradedFile.lastIndexOf("."));
        // A ".bin" upgrade ends with the dongle-restart dialog, since isDongleUpgrade is true.
        if (fileExtension.equalsIgnoreCase(".bin")) {
            progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
            progressDialog.dismiss();
            String message = getResources().getString(R.string.dongleUpgradeCompleted);
            showUpdateCompleteAlertDialog(getActivity(),"Upgrade", message,R.drawable.info,true );
        } else if (fileExtension.equalsIgnoreCase(".c13")) {
            // For a ".c13" file, an MCUFilecount of 0 leaves the progress dialog open with the
            // mcuOsPacketsTransferCompleted message instead of the completion dialog. Any other
            // count shows the normal completion.
            if (AppConstant.MCUFilecount == 0) {
                progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                String message = getResources().getString(R.string.mcuOsPacketsTransferCompleted);
                progressDialog.setMessage(message);
                progressDialog.show();
            } else {
                progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                progressDialog.dismiss();
                String message = getResources().getString(R.string.upgradeCompleted);
                showUpdateCompleteAlertDialog(getActivity(),"Upgrade", message,R.drawable.info,false );
            }
        } else {
            progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
            progressDialog.dismiss();
            String message = getResources().getString(R.string.upgradeCompleted);
            showUpdateCompleteAlertDialog(getActivity(),"Upgrade", message,R.drawable.info,false );
        }
    }

    /**
     * Handles cancel response of the download image request
     *
     * @param cancelResStatus Cancel ack response status from ECU. <br/>
     *                        1 - Cancel was successful, 15 - Cancel was rejected.
     */
    private void upgradeCancelled(int cancelResStatus) {
        // The cancel request flag is cleared in every case. Status 1 resets the upgrade, clears
        // the extracted file under /bin/download/, forgets the selection and enables the upgrade
        // button again. Status 15 keeps the dialog open with cancel hidden. Any other value, such
        // as the -1 used on resume, changes nothing else.
        AppConstant.isCancelRequested = AppConstant.CANCEL_STATE.NONE;
        if (cancelResStatus == 1) {
            AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
            progressDialog.dismiss();
            AppConstant.totalUpgradeImage = null;
            FileWrite.clearFile("/bin/download/" + PrefManager.getStringDefault("selectedUpgradeFile", CCDTDiagApp.getAppContext()));
            PrefManager.setStringDefaults("selectedUpgradeFile", null, CCDTDiagApp.getAppContext());
            btn_Upgrade.setEnabled(true);
        } else if (cancelResStatus == 15) {
            progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
            progressDialog.show();
            AppUtility.showToastAtCenter(R.string.cancelRejected, "", Toast.LENGTH_SHORT, Gravity.CENTER);
        }
    }

    /**
     * Informs the user that the upgrade file is corrupted
     */
    private void fileCorrupted() {
        // The failure text is set before closing, so that if the dialog is shown again it reads as
        // failed and not as still running.
        Dialog.createMessageDialog(getActivity(), getResources().getString(R.string.ecuFileCorrupted));
        progressDialog.setMessage(getResources().getString(R.string.upgradeFailedMsg));
        progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
        progressDialog.dismiss();
        AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
    }

    /**
     * Updates progress dialog view with the status message based on the packet transfer status.<br/>
     *
     * @param transferStsOfPackets Packet transfer status. <br/>
     *                             -1 - Packet transfer initiated,0 - Packet transfer in progress,1 - Packet transfer completed.
     */
    private void updatePacketsTransferStatus(int transferStsOfPackets) {
        // Status 0 picks the message from the MCU_UPGRADE pref and the selected file's extension.
        // For example, with 120 packets sent and a 400-entry image, a non-".c13" file shows the
        // packetsTransferringMsg text followed by "120 / 400". For ".c13", MCUFilecount 0 and 1
        // pick two other texts, and any other count keeps the previous message. An empty file name
        // also keeps the previous message.
        if (transferStsOfPackets == -1) {
            progressDialog.setMessage(getResources().getString(R.string.ecuUpgradeProgressMsg));
            progressDialog.setCancelable(false);
            progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
        } else if (transferStsOfPackets == 0) {
            String upgradeFileName = PrefManager.getStringDefault("selectedUpgradeFile", CCDTDiagApp.getAppContext());
            if (PrefManager.getStringDefault("MCU_UPGRADE",CCDTDiagApp.getAppContext()).equals("BRIDGE_UPDATE_START")) {
                progressDialog.setMessage(getResources().getString(R.string.packetsTransferringMsg) + transferredPackets + " / " + AppConstant.totalUpgradeImage.length);
            } else if (!upgradeFileName.isEmpty()) {
                String fileExtension = upgradeFileName.substring(upgradeFileName.lastIndexOf("."));
                if (fileExtension.equalsIgnoreCase(".c13")) {
                    if (AppConstant.MCUFilecount == 0)
                        progressDialog.setMessage(getResources().getString(R.string.mcuOsPacketsTransferInfo) + transferredPackets + " / " + AppConstant.totalUpgradeImage.length);
                    if (AppConstant.MCUFilecount == 1)
                        progressDialog.setMessage(getResources().getString(R.string.mcuAppPacketsTransferInfo) + transferredPackets + " / " + AppConstant.totalUpgradeImage.length);
                } else
                    progressDialog.setMessage(getResources().getString(R.string.packetsTransferringMsg) + transferredPackets + " / " + AppConstant.totalUpgradeImage.length);
            }
            progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
        } else if (transferStsOfPackets == 1) {
            progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
            progressDialog.setMessage(getResources().getString(R.string.packetsTransferCompletesMsg));
        }
        // Saved so that getUpdateStatusWhenAppResumes can replay the same status after a pause.
        packetTransferedBeforePause = transferStsOfPackets;
        progressDialog.show();
    }

    /**
     * Update the upgrade details to the UI on receiving of the {@code VersionsID}
     * broadcast message.
     */
    private void updateVersionDetails() {
        // This is the version half of the two-reply load. Each label is shown only when its pref
        // is not empty. The BMS label is hidden for the FLAGolf and CRU_LA car types. The subtitle
        // and dongle label appear when at least one of the BMS, VCM or MCU versions is present,
        // and the IOM label does not depend on the others.
        if (!isExtractingStopped) {
            if(gotOneResponse)
                fileExtractionProgressDialog.dismiss();
            gotOneResponse = true;
            // Clears the selection so that a completion arriving later does not act on a file from
            // before this reload.
            PrefManager.setStringDefaults("selectedUpgradeFile", null, CCDTDiagApp.getAppContext());
            String mcuVersion = PrefManager.getStringDefault("MCUVersion", CCDTDiagApp.getAppContext());
            if (!mcuVersion.isEmpty()) {
                lblMcuApp.setText("\t" + getResources().getString(R.string.mcuSoftwareApp) + "\t" + ":" + "\t" + mcuVersion);
                lblMcuApp.setVisibility(View.VISIBLE);
            }
            String vcmVersion = PrefManager.getStringDefault("VCMVersion", CCDTDiagApp.getAppContext());
            if (!vcmVersion.isEmpty()) {
                lblVcm.setVisibility(View.VISIBLE);
                lblVcm.setText("\t" + getResources().getString(R.string.vehicleSoftware) + "\t" + ":" + "\t" + vcmVersion);
            }
            String bmsVersion = PrefManager.getStringDefault("BMSVersion", CCDTDiagApp.getAppContext());
            if (!(AppConstant.CARTYPE.equals(AppConstant.FLAGolf)) && !(AppConstant.CARTYPE.equals(AppConstant.CRU_LA))) {
                if (!bmsVersion.isEmpty()) {
                    lblBms.setVisibility(View.VISIBLE);
                    lblBms.setText("\t" + getResources().getString(R.string.bmsSoftware) + "\t\t\t" + ":" + "\t" + bmsVersion);
                }
            } else {
                lblBms.setVisibility(View.GONE);
            }
            if (!bmsVersion.isEmpty() || !vcmVersion.isEmpty() || !mcuVersion.isEmpty()) {
                String dongleVersion = PrefManager.getStringDefault("DongleVersion", CCDTDiagApp.getAppContext());
                if (!dongleVersion.isEmpty()) {
                    lblDongle.setText("\t" + getResources().getString(R.string.dongleSoftware) + "\t" + ":" + "\t" + dongleVersion);
                    lblDongle.setVisibility(View.VISIBLE);
                }
                lblVersionSubTitle.setText("\t" + getResources().getString(R.string.versionDetails));
                lblVersionSubTitle.setVisibility(View.VISIBLE);
            }
            String iomVersion = PrefManager.getStringDefault("IOMVersion", CCDTDiagApp.getAppContext());
            if (!iomVersion.isEmpty()) {
                lblIom.setVisibility(View.VISIBLE);
                lblIom.setText("\t" + getResources().getString(R.string.iomSoftware) + "\t" + ":" + "\t" + iomVersion);
            }
            btn_Upgrade.setEnabled(true);
        } else {
            btn_Upgrade.setEnabled(false);
            radioBtnGroup.removeAllViews();

        }
        // Reset in both branches, so that after the version reply taps are accepted and
        // responseFailure goes back to its simple path.
        AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
        if(AppConstant.forReplaceVCM){
            if(fileExtractionProgressDialog != null && fileExtractionProgressDialog.isShowing()){
                fileExtractionProgressDialog.dismiss();
            }
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }
    }

    /**
     * On receiving of response failure, then the appropriate method is called based on the upgrade status
     */
    private void responseFailure() {
        // A failure during an upgrade marks it failed. Otherwise, as for the file list's pending
        // version request, any waiting dialogs are simply closed.
        if (AppConstant.upgradeStatus != AppConstant.UPGRADE_STATE.NONE && AppConstant.upgradeStatus != AppConstant.UPGRADE_STATE.GET_VERSION_DETAILS) {
            cleanUpgradeProgress();
        } else {
            if (fileExtractionProgressDialog != null && fileExtractionProgressDialog.isShowing()) {
                fileExtractionProgressDialog.dismiss();
            }
            if(progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            btn_Upgrade.setEnabled(true);
        }
        // Reset in both branches, so onClick stops blocking taps after a failure.
        AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
    }

    /**
     * Updates the download progress percentage value to the UI. It varies from 0 to 100%
     */
    private void updateProgressPercentage() {
        // The cancel button is hidden while percentages are shown; the null check covers a dialog
        // that has not yet been created. Example: progress 45, an empty generic status and the
        // retry suffix "\n Retry In Progress - 2 / 5" give the upgradePercentage text followed by
        // "45%\n Retry In Progress - 2 / 5".
        Context context = CCDTDiagApp.getAppContext();
        if (progressDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null)
            progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
        int progressValue = PrefManager.getIntDefault("progressPercentageValue", CCDTDiagApp.getAppContext());
        String generic = PrefManager.getStringDefault("genericStatus",CCDTDiagApp.getAppContext());
        String retry = PrefManager.getStringDefault("retryStatus",CCDTDiagApp.getAppContext());
        String genericAndRetryStatus = generic + retry;
        progressDialog.setMessage(context.getResources().getString(R.string.upgradePercentage) + progressValue + "%" + genericAndRetryStatus);
        progressDialog.show();
    }

    /**
     * Updates the UI with the NACK response details
     */
    private void updateNACKDetails() {
        // Acts only on the listed NACK values and uses the static nackVal, so the caller must have
        // set it before the NACKResponse broadcast arrives.
        switch (nackVal) {
            case 25:
            case 26:
            case 28:
                // NACK 25 ends the attempt, so the page takes taps again. For 26 and 28, moving to
                // RECEIVED_HEADER_RESPONSE keeps cancel possible in cancelAction(). NACK values not
                // listed here are ignored. Set first, as sameVersionAvailable() clears nackVal.
                AppConstant.upgradeStatus = nackVal == 25 ? AppConstant.UPGRADE_STATE.NONE : AppConstant.UPGRADE_STATE.RECEIVED_HEADER_RESPONSE;
                sameVersionAvailable(nackVal);
                break;
            // The message is looked up by AppUtility.SettingsKeyValue under "Download Image" with
            // the NACK number as the key; for example 27 uses "27". The upgrade then ends and the
            // state returns to NONE.
            case 27:
            case 37:
                progressDialog.dismiss();
                AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
                String message = AppUtility.SettingsKeyValue("Download Image", String.valueOf(nackVal));
                Dialog.createMessageDialog(getActivity(), message);
                break;
            // Same lookup as 27 and 37, with the error-code suffix built in the receiver added to
            // the message.
            case 35:
                progressDialog.dismiss();
                AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
                String messageCode = AppUtility.SettingsKeyValue("Download Image", String.valueOf(nackVal));
                Dialog.createMessageDialog(getActivity(), messageCode + errorCodeMsg);
        }
    }

    /**
     * Shows a snack bar containing the message
     * @param message - contains the message to be shown
     */
    private void updateSnackBarMessage(String message) {
        // setDuration(1000) overrides LENGTH_SHORT, so the message stays for one second.
        Snackbar snackbar = Snackbar
                .make(coordinatorLayout, message, Snackbar.LENGTH_SHORT);
        snackbar.setDuration(1000);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.grayDark));
        snackbar.show();
    }

    /**
     * Updates the progress dialog view, after a delay of 10 Seconds due to MCU bridge update completion.
     * Method call is based on the lastly uploaded MCU Bridge or MCU APP file
     */
    private void updateMCUAfterDelay() {
        // The message is changed only if the dialog is already showing. After 10 seconds on the
        // main looper, a stored second-stage file (saved when the double-flash warning was
        // accepted in startUpdate) starts a new upgrade. First the same per-upgrade state as
        // startUpdate is reset and Request_Major_Seq is increased. With no stored file, the
        // upgrade is treated as complete.
        try {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.setMessage("MCU Bridge update is complete. Proceeding with the MCU update...");
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()),"Log File","Subscribe","Exception - updateMCUAfterDelay - progress",CCDTDiagApp.getAppContext());
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                String selectedFile = PrefManager.getStringDefault("SELECTED_FILE_MCU_UPGRADE", CCDTDiagApp.getAppContext());
                if (!selectedFile.isEmpty()) {
                    AppConstant.MCUFilecount = -1;
                    AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
                    AppConstant.isCancelRequested = AppConstant.CANCEL_STATE.NONE;
                    AppConstant.ccdtPacket = new CCDTPackets();
                    AppConstant.packetnumber = 0;
                    PrefManager.setIntDefaults("progressPercentageValue", 0, CCDTDiagApp.getAppContext());
                    AppConstant.Request_Major_Seq += 1;
                    startUpgrade(selectedFile);
                } else {
                    AppConstant.isCancelRequested = AppConstant.CANCEL_STATE.NONE;
                    upgradeCompleted();
                }
            }
        }, 10000);
    }

    /**
     * Requests the ECU for NVM upgrade
     */
    private void sendNVMRequest() {

        // Builds a one-command WRITE request: sequence 1 named "VCM NV Memory Write". It sets
        // ResponseFor to "Upgrade", takes the session id from prefs, gives a command count of
        // commandSequence.size(), which is 1, and an empty byte payload.
        ArrayList<Object> commandSequence = new ArrayList<>();
        ArrayList<Object> commandList = new ArrayList<>();

        commandSequence.add(1);
        commandList.add("VCM NV Memory Write");
        PrefManager.setStringDefaults("ResponseFor", "Upgrade", CCDTDiagApp.getAppContext());
        CCDTDiagApp.startIntentServiceWithGivenExtras(WRITE, 1, PrefManager.getIntDefault("SessionID", CCDTDiagApp.getAppContext()), 0, 0, commandSequence.size(), commandList, commandSequence, new byte[]{}, "", "");
    }

    /**
     * Updates the progress dialog. Upgrade is considered failed
     */
    private void cleanUpgradeProgress() {
        // The failure text is set before closing, and the upgrade button is enabled so the user
        // can try again.
        progressDialog.setMessage(getResources().getString(R.string.upgradeFailedMsg));
        btn_Upgrade.setEnabled(true);
        progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
        progressDialog.dismiss();
    }

    /**
     * Same version file exist, NACK response received
     *
     * @param nackVal NACK response value(25 or 26 or 28)
     */
    private void sameVersionAvailable(int nackVal) {
        // NACK 28 keeps the dialog open with cancel hidden and the imageAlreadyExists text. NACK
        // 25 ends with a message dialog, closes the progress dialog and enables the upgrade button
        // again. Any other value, such as 26, only shows the progress dialog. The parameter hides
        // the static field, which is why the reset below names the class.
        if (nackVal == 28) {
            if (progressDialog != null) {
                progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
                progressDialog.setMessage(getResources().getString(R.string.imageAlreadyExists));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        } else {
            if (nackVal == 25) {
                Dialog.createMessageDialog(getActivity(), getResources().getString(R.string.sameImageExists));
                if (progressDialog != null) {
                    progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                    progressDialog.dismiss();
                }
                btn_Upgrade.setEnabled(true);
            } else {
                if (progressDialog != null) {
                    progressDialog.show();
                }
            }
        }
        UpgradeFragment.nackVal = -1;
    }

    /**
     * Clears all the UI elements in the screen
     */
    private void clearAllUIComponents() {
        // Only text is cleared: labels already made VISIBLE stay visible with empty text, and
        // clickedItemIndex keeps its value. Any exception is logged.
        try {
            radioBtnGroup.removeAllViews();
            lblVcm.setText("");
            lblDongle.setText("");
            lblBms.setText("");
            lblMcuApp.setText("");
            lblIom.setText("");
            lblVersionSubTitle.setVisibility(View.INVISIBLE);
        }catch (Exception e){
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()),"Log File","Subscribe","Exception - clearAllUIComponents - UpgradeFragment",CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Check if the app has storage permissions granted
     */
    private boolean checkStoragePermissions(Uri uri) {
        // Goes through the app's persisted URI permissions and returns true at the first entry
        // matching the given uri that grants write access. An empty list gives false.
        List<UriPermission> persistedUriPermissions = CCDTDiagApp.getAppContext().getContentResolver().getPersistedUriPermissions();
        for (int i = 0; i < persistedUriPermissions.size(); i++) {
            if (persistedUriPermissions.get(i).getUri() == uri && persistedUriPermissions.get(i).isWritePermission()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Triggers List View update after clicking refresh list button
     */
    private void actionOnFileListClick() {
        // Clears the screen and resets the two-reply handshake before starting the load. The
        // previous wait dialog is closed so that two do not stack. Outside replace-VCM mode the
        // state is set to GET_VERSION_DETAILS, which onClick still accepts, and a VersionsID
        // request is sent. The file scan starts after 2000 ms for BAS_GL and at once for every
        // other car type.
        clearAllUIComponents();
        AppConstant.versonCheckPopUpShowed = AppConstant.forReplaceVCM;
        gotOneResponse = false;
        isExtractingStopped = false;
        if(fileExtractionProgressDialog != null && fileExtractionProgressDialog.isShowing()){
            fileExtractionProgressDialog.dismiss();
        }
        fileExtractionProgressDialog = new ProgressDialog(getActivity());
        fileExtractionProgressDialog.setCancelable(false);
        fileExtractionProgressDialog.setMessage(getResources().getString(R.string.wait));
        // Cancelling only marks the load as stopped and clears the screen. The scan and the
        // version request keep running, and their replies are dropped when they arrive.
        fileExtractionProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), (dialog, which) -> {
            dialog.dismiss();
            isExtractingStopped = true;
            clearAllUIComponents();
        });
        fileExtractionProgressDialog.show();
        if(!AppConstant.forReplaceVCM) {
            AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.GET_VERSION_DETAILS;
            RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).setRequestParams(
                    READ_GROUP, "VersionsID", 0);
            AppUtility.sendRequestToService(CCDTDiagApp.getAppContext());
        }
        if(AppConstant.CARTYPE.equals(AppConstant.BAS_GL)) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    new LoadUpgradeFiles(UpgradeFragment.this,AppConstant.forReplaceVCM).execute();
                }
            }, 2000);
        }
        else {
            new LoadUpgradeFiles(this, AppConstant.forReplaceVCM).execute();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        // Clicks are blocked while an upgrade is in progress; version requests are still allowed
        if (AppConstant.upgradeStatus != AppConstant.UPGRADE_STATE.NONE && AppConstant.upgradeStatus != AppConstant.UPGRADE_STATE.GET_VERSION_DETAILS) {
            AppUtility.showToastAtCenter(R.string.ecuUpgradeProgressMsg, "", Toast.LENGTH_SHORT, Gravity.CENTER);
        } else {
            // The file-list button turns off AppConstant.isAPBEnabled and, outside replace-VCM
            // mode, clears the dual-VCM flag. It then loads the list when the VCM status is on, or
            // asks for a car type when it is off.
            int id = v.getId();
            if (id == R.id.btn_fileDownload) {
                isClicked = true;
                AppConstant.isAPBEnabled = false;
                if(!AppConstant.forReplaceVCM)
                    AppConstant.isDualVCMDetected = false;
                if (AppConstant.VCM_STATUS_ON) {
                    actionOnFileListClick();
                } else {
                    selectCarTypeAsVcmNotFound();
                }
            } else if (id == R.id.btn_Upgrade) {
                // With the VCM status off, the upgrade starts directly, and startUpdate shows the
                // no-file toast when nothing is chosen. With it on, a clickedItemIndex of -1 makes
                // getChildAt return null, so a tap with nothing chosen does nothing.
                if (!AppConstant.VCM_STATUS_ON) {
                    startUpdate();
                }else {
                    try {
                        // Check if radioBtnGroup is not null before accessing getChildAt
                        if (radioBtnGroup != null) {
                            RadioButton selectedRadioButton = (RadioButton) radioBtnGroup.getChildAt(clickedItemIndex);
                            if (selectedRadioButton != null) {
                                String selectedFileNameFromRadioButton = selectedRadioButton.getText().toString();
                                boolean containsVCM = selectedFileNameFromRadioButton.contains("VCM");
                                boolean containsIOM = selectedFileNameFromRadioButton.contains("IOM");
                                // A file whose text contains "VCM" but not "IOM" first asks for
                                // active faults. The upgrade continues in the ActiveFault branch
                                // of the receiver.
                                if (containsVCM && !containsIOM) {
                                    String message = getResources().getString(R.string.wait);
                                    progressDialog.setMessage(message);
                                    progressDialog.show();
                                    CCDTReqAndResUtilities.setRequestParametersForActiveFaults(0, getContext());
                                } else if (selectedFileNameFromRadioButton.contains("BMS")) {
                                    // For these five car types a BMS file first asks for the BMS
                                    // version, and the BMSVersion branch decides whether to
                                    // continue. Other car types start at once.
                                    if(AppConstant.CARTYPE.equals(AppConstant.Consumer_Briggs) || AppConstant.CARTYPE.equals(AppConstant.Tabasco) || AppConstant.CARTYPE.equals(AppConstant.BAS_GL) || AppConstant.CARTYPE.equals(AppConstant.LiUtil7000Wh) || AppConstant.CARTYPE.equals(AppConstant.FFWD_LSV)) {
                                        String message = getResources().getString(R.string.wait);
                                        progressDialog.setMessage(message);
                                        progressDialog.show();
                                        RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).
                                                setRequestParams(READ_GROUP, "BMSVersion", 0);
                                        AppUtility.sendRequestToService(CCDTDiagApp.getAppContext());
                                    } else {
                                        startUpdate();
                                    }
                                } else {
                                    startUpdate();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Rectify and Start the ECU upgrade based on the upgrade file selected from the upgrade files list
     */
    private void startUpdate() {
        // Per-upgrade state in prefs and AppConstant is reset before the selection is checked, so
        // it is reset even when nothing is chosen. A missing MCU version becomes "0.0.0" for the
        // version comparison below.
        try {
            PrefManager.setStringDefaults("genericStatus", "", CCDTDiagApp.getAppContext());
            PrefManager.setStringDefaults("retryStatus", "", CCDTDiagApp.getAppContext());
            PrefManager.setStringDefaults("MCU_UPGRADE", "BRIDGE_UPDATE_STOP", CCDTDiagApp.getAppContext());
            PrefManager.setStringDefaults("SELECTED_FILE_MCU_UPGRADE", "", CCDTDiagApp.getAppContext());
            PrefManager.setBooleanDefaults("SELECTED_FILE_MCU_UPGRADE_IS_ENGG", false, CCDTDiagApp.getAppContext());
            String mcuVersion = PrefManager.getStringDefault("MCUVersion", CCDTDiagApp.getAppContext());
            if (mcuVersion == null) {
                mcuVersion = "0.0.0";
            }
            AppConstant.MCUFilecount = -1;
            AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.NONE;
            AppConstant.isCancelRequested = AppConstant.CANCEL_STATE.NONE;
            AppConstant.ccdtPacket = new CCDTPackets();
            AppConstant.packetnumber = 0;
            PrefManager.setIntDefaults("progressPercentageValue", 0, CCDTDiagApp.getAppContext());
            if (clickedItemIndex == -1) {
                AppUtility.showToastAtCenter(R.string.noFileSelected, "", Toast.LENGTH_SHORT, Gravity.CENTER);
            } else {
                // A child index out of range gives a null button, and the call on it throws; the
                // outer catch logs it.
                RadioButton rb = (RadioButton) radioBtnGroup.getChildAt(clickedItemIndex);
                String selectedFileNamefromRadioButton = rb.getText().toString();
                String sourcefile = "";
                boolean isEngg = false;
                // The text on the button is turned back into a file name: DongleUpdate_Tag becomes
                // "Ccdt", an EnggFile_Tag name is removed from the tag and unzipped through
                // StorageUtil, and otherwise vehicleTag becomes "_" and the file is unzipped from
                // /bin/download/.
                if (selectedFileNamefromRadioButton.contains(AppConstant.DongleUpdate_Tag)) {
                    selectedFileNamefromRadioButton = selectedFileNamefromRadioButton.replace(AppConstant.DongleUpdate_Tag, "Ccdt");
                }
                if (selectedFileNamefromRadioButton.contains(AppConstant.EnggFile_Tag)) {
                    sourcefile = selectedFileNamefromRadioButton.replace(AppConstant.EnggFile_Tag, "");
                    String selectedUpgradeFile = StorageUtil.unzipFromUriAndRetFileName(sourcefile);
                    PrefManager.setStringDefaults("selectedUpgradeFile", selectedUpgradeFile, CCDTDiagApp.getAppContext());
                    isEngg = true;
                } else {
                    sourcefile = selectedFileNamefromRadioButton.replace(AppConstant.vehicleTag, "_");
                    String selectedUpgradeFile = FileWrite.unzipAndReturnFileName("/bin/download/", "/bin/download/" + sourcefile);
                    PrefManager.setStringDefaults("selectedUpgradeFile", selectedUpgradeFile, CCDTDiagApp.getAppContext());
                }
                // The extracted name is read back from prefs. That pref, not sourcefile, names the
                // file the upgrade sends; sourcefile only chooses the MCU path and the warnings.
                String selectedUpgradeFile = PrefManager.getStringDefault("selectedUpgradeFile", CCDTDiagApp.getAppContext());
                if (selectedUpgradeFile == null) {
                    AppUtility.showToastAtCenter(R.string.UpgradeEnggFileNotfound, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                } else if (!sourcefile.isEmpty()) {
                    // Removes the extension, so for example "name.zip" becomes "name".
                    sourcefile = sourcefile.substring(0, sourcefile.lastIndexOf("."));
                    // On FLA cars "[FLA]" is removed from the name. An MCU file then gets the
                    // double-flash warning when compareVersionFromUpgradeFileForDF returns true,
                    // and the plain MCU warning from doMCUUpgradeForFLA otherwise. Non-MCU files
                    // go straight on.
                    if(AppConstant.CARTYPE.equals("FLA")) {
                        if (sourcefile.contains("[FLA]")) {
                            sourcefile = sourcefile.replace("[FLA]", "");
                        }
                        if(sourcefile.contains("MCU")) {
                            boolean showWarning = AppUtility.compareVersionFromUpgradeFileForDF(sourcefile, mcuVersion);
                            if(showWarning) {
                                String finalSourcefile = sourcefile;
                                boolean finalIsEngg = isEngg;
                                new CCDTAlertDialog(requireActivity())
                                        .builder()
                                        .setTitle(getResources().getString(R.string.warning))
                                        .setMessage(getResources().getString(R.string.mcuUpgradeWarningDoubleFlash))
                                        .setNegativeBtnText(getResources().getString(R.string.cancel))
                                        .setPositiveBtnBackground(R.color.red)
                                        .setPositiveBtnText(getResources().getString(R.string.ok))
                                        .isCancellable(false)
                                        .setTitlebgcolor(R.color.red)
                                        .setTitleIcon(R.drawable.fault, Visible)
                                        .OnPositiveClicked(v -> {
                                            // Accepting marks the MCU bridge stage as started and
                                            // stores the file. updateMCUAfterDelay later reads it
                                            // to run the second stage.
                                            PrefManager.setStringDefaults("MCU_UPGRADE","BRIDGE_UPDATE_START",CCDTDiagApp.getAppContext());
                                            AppConstant.isCancelRequested = AppConstant.CANCEL_STATE.NONE;
                                            PrefManager.setStringDefaults("SELECTED_FILE_MCU_UPGRADE", finalSourcefile, CCDTDiagApp.getAppContext());
                                            PrefManager.setBooleanDefaults("SELECTED_FILE_MCU_UPGRADE_IS_ENGG", finalIsEngg, CCDTDiagApp.getAppContext());
                                            checkEnggFile(finalSourcefile,finalIsEngg);
                                        })
                                        .OnNegativeClicked(v -> {
                                            // Declining sets all three MCU stage prefs back to
                                            // their values from the start of startUpdate, and no
                                            // upgrade starts.
                                            PrefManager.setStringDefaults("MCU_UPGRADE","BRIDGE_UPDATE_STOP",CCDTDiagApp.getAppContext());
                                            PrefManager.setStringDefaults("SELECTED_FILE_MCU_UPGRADE", "", CCDTDiagApp.getAppContext()); // If cancel is clicked reset the value
                                            PrefManager.setBooleanDefaults("SELECTED_FILE_MCU_UPGRADE_IS_ENGG", false, CCDTDiagApp.getAppContext());
                                        })
                                        .build();
                            }
                            else{
                                doMCUUpgradeForFLA(sourcefile,isEngg);
                            }
                        }
                        else {
                            AppConstant.isCancelRequested = AppConstant.CANCEL_STATE.NONE;
                            checkEnggFile(sourcefile,isEngg);
                        }
                }
                    else {
                        // Other car types show only the double-flash warning, and only when the
                        // comparison returns true. All other files start without a warning.
                        if (sourcefile.contains("MCU") && AppUtility.compareVersionFromUpgradeFileForDF(sourcefile, mcuVersion)) {
                            String finalSourcefile = sourcefile;
                            boolean finalIsEngg = isEngg;
                            new CCDTAlertDialog(requireActivity())
                                    .builder()
                                    .setTitle(getResources().getString(R.string.warning))
                                    .setMessage(getResources().getString(R.string.mcuUpgradeWarningDoubleFlash))
                                    .setNegativeBtnText(getResources().getString(R.string.cancel))
                                    .setPositiveBtnBackground(R.color.red)
                                    .setPositiveBtnText(getResources().getString(R.string.ok))
                                    .isCancellable(false)
                                    .setTitlebgcolor(R.color.red)
                                    .setTitleIcon(R.drawable.fault, Visible)
                                    .OnPositiveClicked(v -> {
                                        PrefManager.setStringDefaults("MCU_UPGRADE", "BRIDGE_UPDATE_START", CCDTDiagApp.getAppContext());
                                        AppConstant.isCancelRequested = AppConstant.CANCEL_STATE.NONE;
                                        PrefManager.setStringDefaults("SELECTED_FILE_MCU_UPGRADE", finalSourcefile, CCDTDiagApp.getAppContext());
                                        PrefManager.setBooleanDefaults("SELECTED_FILE_MCU_UPGRADE_IS_ENGG", finalIsEngg, CCDTDiagApp.getAppContext());
                                        checkEnggFile(finalSourcefile, finalIsEngg);
                                    })
                                    .OnNegativeClicked(v -> {
                                        PrefManager.setStringDefaults("MCU_UPGRADE", "BRIDGE_UPDATE_STOP", CCDTDiagApp.getAppContext());
                                        PrefManager.setStringDefaults("SELECTED_FILE_MCU_UPGRADE", "", CCDTDiagApp.getAppContext()); // If cancel is clicked reset the value
                                        PrefManager.setBooleanDefaults("SELECTED_FILE_MCU_UPGRADE_IS_ENGG", false, CCDTDiagApp.getAppContext());
                                    })
                                    .build();
                        } else {
                            AppConstant.isCancelRequested = AppConstant.CANCEL_STATE.NONE;
                            checkEnggFile(sourcefile, isEngg);
                        }
                    }
                }
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()),"Log File","Subscribe","Exception - btn_Upgrade - UpgradeFragment",CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Warns before an MCU upgrade on FLA cars
     * @param sourcefile the file to be flashed
     * @param isEngg Is engineering file?
     */
    private void doMCUUpgradeForFLA(String sourcefile, boolean isEngg){
        // The upgrade goes ahead only on OK. Cancel closes the dialog and changes no state.
        CCDTAlertDialog mcuUpgradeWarningPopUp = new CCDTAlertDialog(getActivity());
        mcuUpgradeWarningPopUp.builder()
                .setTitle(getResources().getString(R.string.warning))
                .setMessage(getResources().getString(R.string.mcuUpgradeWarning))
                .setNegativeBtnText(getResources().getString(R.string.cancel))
                .setPositiveBtnBackground(R.color.red)
                .setPositiveBtnText(getResources().getString(R.string.ok))
                .isCancellable(false)
                .setTitlebgcolor(R.color.red)
                .setTitleIcon(R.drawable.fault, Visible)
                .OnPositiveClicked(v -> {
                    checkEnggFile(sourcefile, isEngg);
                })
                .OnNegativeClicked(v -> {
                    // User cancelled
                }).build();
    }

    /**
     * cancels the upgrade
     */
    private void sendCancelReq() {
        // The flag is set to REQUESTED before the request is sent, so that the "continue" choice
        // in cancelAction does not reset a cancel that is already in flight. upgradeCancelled
        // clears it when the cancel reply arrives.
        AppConstant.isCancelRequested = AppConstant.CANCEL_STATE.REQUESTED;
        RequestParams.getRequestParams(getContext()).setRequestParams(CANCEL, "", 0);
        AppUtility.sendRequestToService(getContext());
    }

    /**
     * Checks whether selected file is engg or not based on which, warning dialog is shown.
     *
     * @param selectedFile selected upgrade file
     * @param isEngg       File is a engg file?
     */
    private void checkEnggFile(String selectedFile, boolean isEngg) {
        // An engineering file needs an extra yes/no confirmation; "no" starts nothing. Other files
        // go straight to startUpgrade.
        if (isEngg) {
            CCDTAlertDialog enggFileUpgradeWarningPopUp = new CCDTAlertDialog(getActivity());
            enggFileUpgradeWarningPopUp.builder()
                            .setTitle(getResources().getString(R.string.warning))
                            .setMessage(getResources().getString(R.string.enggFileSelectedWarning))
                            .setNegativeBtnText(getResources().getString(R.string.no))
                            .setPositiveBtnBackground(R.color.red)
                            .setPositiveBtnText(getResources().getString(R.string.yes))
                            .isCancellable(false)
                            .setTitlebgcolor(R.color.red)
                            .setTitleIcon(R.drawable.fault, Visible)
                            .OnPositiveClicked(v -> {
                                startUpgrade(selectedFile);
                            })
                            .OnNegativeClicked(v -> {

                            }).build();

        } else
            startUpgrade(selectedFile);
    }

    /**
     * Starts the upgrade request
     *
     * @param selectedFileName name of the selected upgrade file
     */
    private void startUpgrade(String selectedFileName) {
        // A null name starts nothing. show() runs before getButton() because AlertDialog creates
        // its buttons only once it has been created.
        if (selectedFileName != null) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.ecuUpgradeProgressMsg));
            progressDialog.show();
            progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
            // Setting a listener on the button itself replaces the dialog's default dismiss, so
            // tapping cancel keeps the progress dialog open and asks for confirmation. Example:
            // taps at 1000 ms and 1300 ms are 300 ms apart, less than 500, so the second is
            // ignored.
            progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
                if (SystemClock.elapsedRealtime() - mPrevClickTime < 500) {
                    // Debounce, too fast tapping
                    return;
                }
                mPrevClickTime = SystemClock.elapsedRealtime();
                cancelAction();
            });
            // The minor response sequence is reset before each new download request.
            AppConstant.Response_Minor_Seq = 0;
            // The match is case-insensitive. MCU files go through OnMCUFileSelect(), which sends
            // the same DOWNLOAD_IMAGE request after preparing the parts.
            if (AppUtility.containsIgnoreCase(selectedFileName, "mcu")) {
                PrefManager.setStringDefaults("SELECTED_FILE_MCU_SW_VERSION", selectedFileName, CCDTDiagApp.getAppContext());
                OnMCUFileSelect();
            } else {
                RequestParams.getRequestParams(getContext()).setRequestParams(DOWNLOAD_IMAGE, "", 0);
                AppUtility.sendRequestToService(getContext());
            }
        }
    }

    /**
     * On upload of MCU bridge or MCU APP file
     */
    private void OnMCUFileSelect() {
        // The previous MCU parts are cleared. A selected file whose name lacks ".mcu" is read from
        // /bin/download/ and split by C13Parser.DeFragment; a ".mcu" name is sent with the list
        // left empty. Any failure closes the dialog with a toast and sends no request.
        try {
            if (AppConstant.mcuSelectedFiles.size() > 0) {
                AppConstant.mcuSelectedFiles.clear();
            }
            String selectedFileName = PrefManager.getStringDefault("selectedUpgradeFile", CCDTDiagApp.getAppContext());
            if (!selectedFileName.contains(".mcu")) {
                selectedFileName = "/bin/download/" + selectedFileName;
                AppConstant.mcuSelectedFiles = C13Parser.DeFragment(selectedFileName);
            }
            RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).setRequestParams(DOWNLOAD_IMAGE, "", 0);
            AppUtility.sendRequestToService(CCDTDiagApp.getAppContext());
        } catch (Exception e) {
            progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
            progressDialog.dismiss();
            AppUtility.showToastAtCenter(R.string.defragmentIssue, "", Toast.LENGTH_SHORT, Gravity.CENTER);
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()),"Log File","Subscribe","Exception - OnMCUFileSelect - UpgradeFragment",CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Shows an alert on clicking cancel button
     */
    private void cancelAction() {
        // The negative button (upgradeCancel) confirms the cancel and the positive one
        // (upgradeCancelNot) keeps the upgrade running.
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireActivity());
        alertDialog.setTitle(getResources().getString(R.string.upgradeCancelTitle));
        alertDialog.setMessage(getResources().getString(R.string.upgradeCancelConfirmation));
        alertDialog.setNegativeButton(getResources().getString(R.string.upgradeCancel), (dialog, which) -> {
            dialog.dismiss();
            // Cancel is only possible in these states; otherwise hide the cancel button and let the upgrade continue
            if (AppConstant.upgradeStatus == AppConstant.UPGRADE_STATE.NONE || AppConstant.upgradeStatus == AppConstant.UPGRADE_STATE.INITIATED || AppConstant.upgradeStatus == AppConstant.UPGRADE_STATE.RECEIVED_HEADER_RESPONSE || AppConstant.upgradeStatus == AppConstant.UPGRADE_STATE.DOWNLOAD_IMAGE_STATUS) {
                sendCancelReq();
            } else {
                progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
                progressDialog.show();
                AppUtility.showToastAtCenter(R.string.upgradeAlreadyStarted, "", Toast.LENGTH_SHORT, Gravity.CENTER);
            }
        });
        alertDialog.setPositiveButton(getResources().getString(R.string.upgradeCancelNot), (dialog, which) -> {
            // A cancel already sent stays REQUESTED, so its reply is still handled; otherwise the
            // flag goes back to NONE and the cancel button is shown again.
            if (!AppConstant.isCancelRequested.equals(AppConstant.CANCEL_STATE.REQUESTED)) {
                AppConstant.isCancelRequested = AppConstant.CANCEL_STATE.NONE;
            }
            progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
            progressDialog.show();
        });

        // display alert dialog
        cancelAlertDialog = alertDialog.show();
    }

    /**
     * Create a radio button on the group with the file name<br/>
     * Once a radio button is selected ,then the file name is stored and used to send upgrade request.
     *
     * @param files List of files in the list
     */
    private void createRadioButton(List<String> files) {
        // With a detached dongle, the passed list is changed in place to hold only the first name
        // containing "dongle" (case-sensitive). If no name matches, the whole list is kept. The
        // selection is reset because ids restart at 0 for the new buttons.
        try {
            if(PrefManager.getBooleanDefault("isDetachedDongle",CCDTDiagApp.getAppContext())) {
                for(String f : files){
                    if(f.contains("dongle")){
                        files.clear();
                        files.add(f);
                        break;
                    }
                }
            }
            clickedItemIndex = -1;
            RadioButton[] buttons = new RadioButton[files.size()];
            radioBtnGroup.setOrientation(LinearLayout.VERTICAL);
            for (int i = 0; i < files.size(); i++) {
                buttons[i] = new RadioButton(getContext());
                buttons[i].setTextColor(requireContext().getResources().getColor(R.color.white));
                buttons[i].setButtonTintList(ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.white)));
                buttons[i].setHighlightColor(getResources().getColor(R.color.white));
                buttons[i].setText(files.get(i));
                buttons[i].setTextSize(14);
                // View ids 0..n-1 let checkedId be used as the index of both buttons and
                // radioBtnGroup's children. For example, with two files, checking the second sets
                // clickedItemIndex to 1.
                buttons[i].setId(i);
                radioBtnGroup.addView(buttons[i]);
            }
            radioBtnGroup.setOnCheckedChangeListener((group, checkedId) -> {
                clickedItemIndex = checkedId;
                buttons[checkedId].setChecked(true);
            });
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()),"Log File","Subscribe","Exception - createRadioButton - UpgradeFragment",CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Add the carType drop down if vcm in sleep mode to display the file in list based on carType
     */
    public void selectCarTypeAsVcmNotFound() {
        // Each tap on an item sets AppConstant.CARTYPE at once, and OK reloads the file list for
        // that type. The list opens with item 0 checked but no tap, so OK with position 0 or no
        // valid position sets LionGolf explicitly. For example, tapping item 3 and then OK leaves
        // LionGolfN2.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.Theme_AppCompat_Dialog_Alert);
            // Set the dialog title
            builder.setTitle(getResources().getString(R.string.selectCarType));
            String[] choices = {"LG Gen1 Lithium", "AC-FLA", "Vanguard Golf Full Vcm", "LG Gen2 Lithium", "Vanguard Lithium Consumer", "Utility Lithium", "CRU -Lead Acid", "Vanguard Golf Vcm Lite", "CRU-Lithium", "Onward 4F LSV"};
            // Set the radio button items and the default selection
            builder.setSingleChoiceItems(choices, 0, (dialog, which) -> {
                switch (which) {

                    case 0:
                        AppConstant.CARTYPE = AppConstant.LionGolf;
                        break;
                    case 1:
                        AppConstant.CARTYPE = AppConstant.FLAGolf;
                        break;
                    case 2:
                        AppConstant.CARTYPE = AppConstant.Tabasco;
                        break;
                    case 3:
                        AppConstant.CARTYPE = AppConstant.LionGolfN2;
                        break;
                    case 4:
                        AppConstant.CARTYPE = AppConstant.Consumer_Briggs;
                        break;
                    case 5:
                        AppConstant.CARTYPE = AppConstant.LiUtil7000Wh;
                        break;
                    case 6:
                        AppConstant.CARTYPE = AppConstant.CRU_LA;
                        break;
                    case 7:
                        AppConstant.CARTYPE = AppConstant.BAS_GL;
                        break;
                    case 8:
                        AppConstant.CARTYPE = AppConstant.CRU_Li;
                        break;
                    case 9:
                        AppConstant.CARTYPE = AppConstant.FFWD_LSV;
                        break;
                }
            });
            // Set the positive button click listener
            builder.setPositiveButton(getResources().getString(R.string.ok), (dialog, which) -> {
                try {
                    dialog.dismiss();
                    AlertDialog alert = (AlertDialog) dialog;
                    ListView listView = alert.getListView();
                    int checkedItemPosition = listView.getCheckedItemPosition();
                    if (checkedItemPosition == ListView.INVALID_POSITION || checkedItemPosition == 0) {
                        AppConstant.CARTYPE = AppConstant.LionGolf;
                    }
                    // Inside the lambda, this refers to the fragment, as lambdas capture the
                    // enclosing instance, so the fragment receives the file list.
                    new LoadUpgradeFiles(this, AppConstant.forReplaceVCM).execute();
                    if (!((SubHome) requireActivity()).checkForClickableOfButtons())
                        ((SubHome) requireActivity()).leftScrollEnable();
                } catch (Exception e) {
                    FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - selectCarTypeAsVcmNotFound(1) - UpgradeFragment", CCDTDiagApp.getAppContext());
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            // Set the dialog as non-cancelable
            dialog.setCancelable(false);
            // The positive button exists only after the dialog is shown, so its background is set
            // in the show listener.
            dialog.setOnShowListener(dialogArg -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackground(getResources().getDrawable(R.drawable.alert_button)));
            // Show the dialog
            dialog.show();
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - selectCarTypeAsVcmNotFound - UpgradeFragment", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * On OK, replace-VCM mode is left and the hidden views come back. A dongle upgrade then starts
     * MainActivity in a new, cleared task, finishes this activity and exits the process with
     * Runtime.exit(0). Any other upgrade increases Request_Major_Seq, sets GET_VERSION_DETAILS,
     * which onClick still accepts, and clicks the file-list button to reload versions and files.
     */
    private void showUpdateCompleteAlertDialog(Activity context, String title,String message, int icon,boolean isDongleUpgrade) {
        try {
            if (upgradeCompleteDialog == null) {
                upgradeCompleteDialog = new CCDTAlertDialog(getActivity());
                upgradeCompleteDialog.builder()
                                .setTitle(title)
                                .setMessage(message)
                                .setNegativeBtnText("")
                                .setPositiveBtnBackground(R.color.colorAccent)
                                .setPositiveBtnText("Ok")
                                .isCancellable(false)
                                .setTitlebgcolor(R.color.colorAccent)
                                .setTitleIcon(icon, Visible)
                                .OnPositiveClicked(v -> {
                                    if(AppConstant.forReplaceVCM){
                                        AppConstant.forReplaceVCM = false;
                                        btn_fileDownload.setVisibility(View.VISIBLE);
                                        versionLayout.setVisibility(View.VISIBLE);
                                        if(fileExtractionProgressDialog != null){
                                            fileExtractionProgressDialog.dismiss();
                                        }
                                    }
                                    // Cleared before the restart or reload, so the next completion
                                    // can build a new dialog.
                                    upgradeCompleteDialog = null;
                                    if(isDongleUpgrade){
                                        Intent mStartActivity = new Intent(context, MainActivity.class);
                                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        context.startActivity(mStartActivity);
                                        context.finish();
                                        Runtime.getRuntime().exit(0);
                                    }
                                    else{
                                        AppConstant.Request_Major_Seq += 1;
                                        AppConstant.upgradeStatus = AppConstant.UPGRADE_STATE.GET_VERSION_DETAILS;
                                        btn_fileDownload.callOnClick();
                                    }
                                })
                                .OnNegativeClicked(v -> {

                                }).build();
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - showUpdateCompleteAlertDialog - UpgradeFragment", CCDTDiagApp.getAppContext());
        }
    }

}
