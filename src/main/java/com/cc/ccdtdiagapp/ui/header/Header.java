/*
 * Shows a header strip with the connected device name, a version string, a status icon for the VCM
 * link, a variant number and a three-dot menu, and keeps them current from local broadcasts. Two
 * receivers share the work: one, registered only between onResume and onPause, updates the icon,
 * version text and variant and may start a component version check that raises an update dialog;
 * the other, registered from onCreateView to onDestroy, relays session loss and sends the user
 * back to ConnectActivity. The version check reads component versions stored through PrefManager
 * and compares them with fixed targets picked by AppConstant.CARTYPE. The menu shows version
 * toasts and reaches static helpers that share a log copy produced by CryptoUtils.encryptLog,
 * clear logs, or switch logging behind a password; these helpers need only an Activity, not this
 * fragment's state.
 */
package com.cc.ccdtdiagapp.ui.header;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.ui.ConnectActivity;
import com.cc.ccdtdiagapp.ui.HomePage;
import com.cc.ccdtdiagapp.utilities.alertdialog.CCDTAlertDialog;
import com.cc.ccdtdiagapp.utilities.appupdatemanager.InternetUtility;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager;
import com.cc.ccdtdiagapp.utilities.messagehandler.RequestParams;
import com.cc.ccdtdiagapp.utilities.model.SoftwareVersion;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.DeviceInfo;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.cc.ccdtdiagapp.utilities.upgrade.CryptoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import static com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager.READ_GROUP;

/**
 * Its receiver handlers call getResources, requireActivity and startActivity, all of which need
 * the fragment to be attached to a host, so they are only valid while the fragment has an
 * activity.
 */
public class Header extends Fragment implements View.OnClickListener {
    /**
     * Holds the version text, taken from the responseBytes extra of a VersionsID broadcast or
     * restored from the finalVersionString preference on resume.
     */
    private TextView serialNo;
    /**
     * The background drawable of this view also serves as the stored online/offline state: the
     * receiver reads it back to decide whether to switch it.
     */
    private ImageView btnVcmConnectionLost;
    private Button buttonThreeDot;
    /**
     * Limits the session-closed toast to one per created view; onCreateView resets it, so a
     * recreated view can show the toast again.
     */
    private boolean disconnectedToastShownAlready = false;
    /**
     * Shows the number that setVehicleTypeForTest derives from the car type string.
     */
    private TextView variantTxt;
    /**
     * Non-null while an update dialog built by showUpdateNotification is still pending; while set,
     * further calls build nothing. It is cleared when Ok is pressed or in onDestroy.
     */
    private CCDTAlertDialog updateNotificationDialog;
    /**
     * The framework instantiates fragments through this no-argument constructor when restoring
     * them, so any input must come through arguments or shared state, not constructor parameters.
     */
    public Header() {
        // Required empty public constructor
    }

    /**
     * Each action is tested with its own if, not else-if, so the three checks are independent. Any
     * exception, including a null action, is caught, logged through FileWrite and dropped, so one
     * bad broadcast cannot crash the screen.
     */
    private BroadcastReceiver mHeaderMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A VersionsID broadcast refreshes the variant number, the version text and the
                // icon, and can trigger the component version check.
                if (intent.getAction().equals("VersionsID")) {
                    // Passes the global car type, so the variant number follows
                    // AppConstant.CARTYPE at the time the versions arrive.
                    setVehicleTypeForTest(AppConstant.CARTYPE);
                    serialNo.setText(intent.getStringExtra("responseBytes"));
                    // Two getDrawable calls return separate objects, so equality is checked on
                    // their constant states, which are shared by drawables built from one
                    // resource. Only an offline icon is switched to online here; any other
                    // background is left as it is.
                    if(btnVcmConnectionLost.getBackground().getConstantState()
                            .equals((getResources().getDrawable(android.R.drawable.presence_offline)).getConstantState())){
                    btnVcmConnectionLost.setBackground(getResources().
                            getDrawable(android.R.drawable.presence_online));
                    }

                    // The check is skipped while the flag is set; the CAR_STATUS offline branch
                    // clears it, so the next VersionsID after a reconnect runs the check again.
                    if (!AppConstant.versonCheckPopUpShowed) {
                        // The work goes to a background thread only to be posted back with
                        // runOnUiThread, so allComponentsVersionCheck still runs on the main
                        // thread, where it reads resources and builds a dialog, but in a later
                        // pass of the message loop rather than inside onReceive.
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                requireActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        allComponentsVersionCheck();
                                    }
                                });
                            }
                        });
                    }
                }

                if (intent.getAction().equals("CAR_STATUS")) {
                    // The extra defaults to -1 when absent; any value that equals neither
                    // VCM_ONLINE nor VCM_OFFLINE falls through both branches and changes nothing.
                    byte status = intent.getByteExtra("car_status", (byte) (-1));
                    if (status == AppConstant.VCM_ONLINE) {
                        actionOnVCMConnectionBack();
                    } else if (status == AppConstant.VCM_OFFLINE) {
                        // Reset before the loss is handled so that a later reconnect is treated as
                        // a fresh connection for the version popup.
                        AppConstant.versonCheckPopUpShowed = false;
                        actionOnVCMConnectionLost();
                    }
                }
                // Lets other components ask for a refresh of the icon from the global
                // VCM_STATUS_ON flag without sending a status byte.
                if (intent.getAction().equals("VCM_STATUS_UPDATE")) {
                    updateVCMStatus();
                }
            } catch (Exception e) {
                FileWrite.Log((e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace())), "Log File", "Subscribe", "Exception - mHeaderMessageReceiver", CCDTDiagApp.getAppContext());
            }
        }
    };

    /**
     * Stays registered even while the fragment is paused, so session loss is handled whenever the
     * view exists, unlike the header receiver.
     */
    private BroadcastReceiver mSessionDisconnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Relays the event as ACTION_STOP_FOREGROUND_SERVICE on the same local broadcast
                // bus; whatever listens for that action does the stopping.
                if (intent.getAction().equals("SESSION_DISCONNECTED")) {
                    Intent serviceIntent = new Intent("ACTION_STOP_FOREGROUND_SERVICE");
                    LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(serviceIntent);
                }
                if (intent.getAction().equals("MOVE_TO_CONNECT_PAGE")) {

                    try {
                        // The toast shows only on the first MOVE_TO_CONNECT_PAGE per view, but
                        // every such broadcast still starts ConnectActivity and finishes the host.
                        // A failing toast is caught on its own so navigation still happens.
                        if (!disconnectedToastShownAlready) {
                            Toast.makeText(CCDTDiagApp.getAppContext(), getResources().getString(R.string.Dongle_Session_Closed), Toast.LENGTH_SHORT).show();
                            disconnectedToastShownAlready = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                        // ConnectActivity is started with the application context, then the host
                        // activity is finished so it does not stay on the back stack behind the
                        // connect screen.
                        Intent connectIntent = new Intent(CCDTDiagApp.getAppContext(), ConnectActivity.class);
                        startActivity(connectIntent);
                    getActivity().finish();
                }
            }  catch (Exception e){
                FileWrite.Log((e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace())), "Log File", "Subscribe", "Exception - mSessionDisconnectionReceiver", CCDTDiagApp.getAppContext());
            }
        }
    };

    /**
     * Inflates the header, binds its views, and registers the session receiver; that registration
     * is undone in onDestroy, not onPause.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_header, container, false);
        try {
            // Reset together with the view so a freshly created header may show the session-closed
            // toast once.
            disconnectedToastShownAlready = false;
            // Must run before any receiver fires, because every handler dereferences the views
            // that onLoad binds.
            onLoad(view);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("SESSION_DISCONNECTED");
            intentFilter.addAction("MOVE_TO_CONNECT_PAGE");

            // Registered through the application-wide LocalBroadcastManager instance, the same bus
            // the handlers send on, so the receiver object itself must be unregistered explicitly.
            LocalBroadcastManager
                    .getInstance(CCDTDiagApp.getAppContext())
                    .registerReceiver(mSessionDisconnectionReceiver, intentFilter);
        } catch (Exception e) {
            FileWrite.Log((e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace())), "Log File", "Subscribe", "Exception - onCreateView - header", CCDTDiagApp.getAppContext());
        }
        return view;
    }

    /**
     * Registers the header receiver for as long as the fragment is resumed, then resyncs the icon
     * and version text, because broadcasts sent while paused were not received.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("VersionsID");
            intentFilter.addAction("VCM_STATUS_UPDATE");
            intentFilter.addAction("CAR_STATUS");
            LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).registerReceiver(mHeaderMessageReceiver,
                    intentFilter);
            updateVCMStatus();
            // A null preference shows as blank text; actionOnVCMConnectionLost stores null, so
            // after a lost link the text stays blank until a new VersionsID arrives.
            if (PrefManager.getStringDefault("finalVersionString", CCDTDiagApp.getAppContext()) == null) {
                serialNo.setText("");
            } else {
                serialNo.setText(PrefManager.getStringDefault("finalVersionString",
                        CCDTDiagApp.getAppContext()));
            }
        } catch (Exception e) {
            FileWrite.Log((e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace())), "Log File", "Subscribe", "Exception - onResume - header", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Reads only the global AppConstant.VCM_STATUS_ON flag: true gives the online icon, false the
     * offline one. It is used on resume and on VCM_STATUS_UPDATE.
     */
    private void updateVCMStatus() {
        if (AppConstant.VCM_STATUS_ON) {
            btnVcmConnectionLost.setBackground(getResources().
                    getDrawable(android.R.drawable.presence_online));
        } else {
            btnVcmConnectionLost.setBackground(getResources().
                    getDrawable(android.R.drawable.presence_offline));
        }
    }

    /**
     * Pairs with the registration in onResume; after this, VersionsID, CAR_STATUS and
     * VCM_STATUS_UPDATE broadcasts no longer reach this fragment until it resumes again.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).unregisterReceiver(mHeaderMessageReceiver);
        }catch (Exception e){
            FileWrite.Log((e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace())), "Log File", "Subscribe", "Exception - onPause - header", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Dismisses a pending update dialog so no window outlives its activity, drops the reference,
     * hides the keyboard, and unregisters the session receiver registered in onCreateView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (updateNotificationDialog != null) {
                if (updateNotificationDialog.isShowing()) {
                    updateNotificationDialog.dismiss();
                }
                updateNotificationDialog = null;
            }
            CCDTDiagApp.hideKeyboard(getActivity());
            LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).unregisterReceiver(mSessionDisconnectionReceiver);
        }catch (Exception e){
            FileWrite.Log((e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace())), "Log File", "Subscribe", "Exception - onDestroy - header", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Binds the header views and fills in the device name once; the name is read from
     * CCDTReqAndRespManager here and not refreshed later.
     */
    private void onLoad(View view) {
        serialNo = view.findViewById(R.id.serialno);
        btnVcmConnectionLost = view.findViewById(R.id.vcmConnectionLost);
        TextView txtDevice = view.findViewById(R.id.txtDevice);
        buttonThreeDot = view.findViewById(R.id.buttonthreedot);
        buttonThreeDot.setOnClickListener(this);
        txtDevice.setText(CCDTReqAndRespManager.getConnectedDeviceName());
        variantTxt = view.findViewById(R.id.txtVariant);
    }

    /**
     * Only the three-dot button is routed here; clicks from any other view id are ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonthreedot:
                ThreeDOTAction();
                break;
            }
    }
    /**
     * On reconnection: marks the icon online, clears isCartypeEnabled, advances Request_Major_Seq
     * by two, stores a READ_GROUP request named VersionsID on the shared RequestParams object,
     * then asks the service to send it and opens HomePage. The parameters are set before
     * sendRequestToService so the send follows the stored request.
     */
    private void actionOnVCMConnectionBack() {
        btnVcmConnectionLost.setBackground(getResources().
                getDrawable(android.R.drawable.presence_online));
        AppConstant.isCartypeEnabled = false;
        AppConstant.Request_Major_Seq += 2;
        RequestParams.getRequestParams(getContext()).setRequestParams(READ_GROUP,
                "VersionsID", 0);
        AppUtility.sendRequestToService(getContext());
        startActivity(new Intent(CCDTDiagApp.getAppContext(), HomePage.class));
    }
    /**
     * On loss: shows the no-diagnostics toast, sets the offline icon and stores null as
     * finalVersionString, which onResume turns into an empty version text.
     */
    private void actionOnVCMConnectionLost() {
        Log.i("actionOnVCMConnection", "lost");
        AppUtility.showToastAtCenter(R.string.noDiagnostics, "", 50, Gravity.CENTER);
        btnVcmConnectionLost.setBackground(getResources().
                getDrawable(android.R.drawable.presence_offline));
        PrefManager.setStringDefaults("finalVersionString", null, CCDTDiagApp.getAppContext());
    }

    /**
     * Compares each stored component version with the target for the current car type and, if
     * anything is flagged, shows one dialog listing every component with its target. Only the
     * first car type branch that matches is used; an unknown car type checks the dongle alone and
     * leaves the category empty.
     */
    private void allComponentsVersionCheck() {
        // A target is kept only when the installed version differs from it
        String vcmTarget = "";
        String mcuTarget = "";
        String bmsTarget = "";
        String iomTarget = "";
        String category = "";
        // Target versions per car type and component; IOM has a target only for FFWD_LSV, and two
        // branches have no BMS target.
        String vcmTargetFlaGolf = "2.2.1",mcuTargetFlaGolf="8.0.3";
        String vcmTargetTabasco="6.4.3", mcuTargetTabasco="8.0.3", bmsTargetTabasco="2.14.2";
        String vcmTargetLiGolf="6.4.3", mcuTargetLiGolf="8.0.3",bmsTargetLiGolf="306";
        String vcmTargetLiGolfN2="6.4.3", mcuTargetLiGolfN2="8.0.3",bmsTargetLiGolfN2="506";
        String vcmTargetLiUtil="2.1.0", mcuTargetLiUtil="8.0.1",bmsTargetLiUtil="2.14.2";
        String vcmTargetCRULA="2.0.1", mcuTargetCRULA="7.5.1";
        String vcmTargetCRULI="1.1.3", mcuTargetCRULI="7.5.1",bmsTargetCRULI="1.2.2";
        String vcmTargetVanguardGolfLithiumConsumerBriggs="6.4.3", mcuTargetVanguardGolfLithiumConsumerBriggs="8.0.3",bmsTargetVanguardGolfLithiumConsumerBriggs="2.14.2";
        String vcmTargetBASGL="1.5.0", mcuTargetBASGL="9.2.1",bmsTargetBASGL="2.14.2";
        String vcmTargetFFWDLSV="2.0.2", mcuTargetFFWDLSV="8.0.3",bmsTargetFFWDLSV="2.14.2";
        String iomTargetFFWDLSV="1.1.1";
        // Component versions come from preferences stored elsewhere; any of them may be missing,
        // in which case the comparison result depends on AppUtility.VersionCompare.
        SoftwareVersion softwareVersion = new SoftwareVersion(PrefManager.getStringDefault("DongleVersion", CCDTDiagApp.getAppContext()),
                PrefManager.getStringDefault("VCMVersion", CCDTDiagApp.getAppContext()),
                PrefManager.getStringDefault("MCUVersion", CCDTDiagApp.getAppContext()),
                PrefManager.getStringDefault("BMSVersion", CCDTDiagApp.getAppContext()),
                PrefManager.getStringDefault("IOMVersion", CCDTDiagApp.getAppContext()));

        try {
            // Maps a component label to its target; a HashMap keeps no order, so the lines of the
            // popup message may come out in any order.
            Map<String, String> detailsWithMeasures = new HashMap<>();
            // The dongle check runs for every car type, before the car type branches, against a
            // single fixed target.
            if ((AppUtility.VersionCompare(softwareVersion.getDongle(), "3.0.8")) != 0) {
                softwareVersion.setDongleavailable(true);
                detailsWithMeasures.put("CCDT-Dongle", "3.0.8");
            }

            // Any nonzero VersionCompare result flags a component, whether the stored version is
            // older or newer. Example for LionGolf with stored BMS 306, VCM 6.4.2 and MCU 8.0.3,
            // if VersionCompare reports only the VCM as different: bmsTarget and mcuTarget stay
            // empty and vcmTarget becomes 6.4.3.
            if (AppConstant.CARTYPE.equals(AppConstant.LionGolf)) {
                if ((AppUtility.VersionCompare(softwareVersion.getBms(), bmsTargetLiGolf)) != 0) {
                    softwareVersion.setBMSavailable(true);
                    bmsTarget = bmsTargetLiGolf;
                } else {
                    bmsTarget = "";
                }
                if ((AppUtility.VersionCompare(softwareVersion.getVcm(), vcmTargetLiGolf)) != 0) {
                    softwareVersion.setVCMavailable(true);
                    vcmTarget = vcmTargetLiGolf;
                } else {
                    vcmTarget = "";
                }
                if ((AppUtility.VersionCompare(softwareVersion.getMcu(), mcuTargetLiGolf)) != 0) {
                    softwareVersion.setMCUavailable(true);
                    mcuTarget = mcuTargetLiGolf;
                } else {
                    mcuTarget = "";
                }
                category = "LG Gen1 Lithium";
            } else if (AppConstant.CARTYPE.equals(AppConstant.LionGolfN2)) {
                if ((AppUtility.VersionCompare(softwareVersion.getBms(), bmsTargetLiGolfN2)) != 0) {
                    softwareVersion.setBMSavailable(true);
                    bmsTarget = bmsTargetLiGolfN2;
                } else {
                    bmsTarget = "";
                }
                if ((AppUtility.VersionCompare(softwareVersion.getVcm(), vcmTargetLiGolfN2)) != 0) {
                    softwareVersion.setVCMavailable(true);
                    vcmTarget = vcmTargetLiGolfN2;
                } else {
                    vcmTarget = "";
                }
                if ((AppUtility.VersionCompare(softwareVersion.getMcu(), mcuTargetLiGolfN2)) != 0) {
                    softwareVersion.setMCUavailable(true);
                    mcuTarget = mcuTargetLiGolfN2;
                } else {
                    mcuTarget = "";
                }
                category = "LG Gen2 Lithium";
            } else if (AppConstant.CARTYPE.equals(AppConstant.FLAGolf)) {
                if ((AppUtility.VersionCompare(softwareVersion.getVcm(), vcmTargetFlaGolf)) != 0) {
                    softwareVersion.setVCMavailable(true);
                    vcmTarget = vcmTargetFlaGolf;
                } else {
                    vcmTarget = "";
                }
                if ((AppUtility.VersionCompare(softwareVersion.getMcu(), mcuTargetFlaGolf)) != 0) {
                    softwareVersion.setMCUavailable(true);
                    mcuTarget = mcuTargetFlaGolf;
                } else {
                    mcuTarget = "";
                }
                category = "AC-FLA";
            } else if (AppConstant.CARTYPE.equals(AppConstant.Tabasco)) {
                if ((AppUtility.VersionCompare(softwareVersion.getVcm(), vcmTargetTabasco)) != 0) {
                    softwareVersion.setVCMavailable(true);
                    vcmTarget = vcmTargetTabasco;
                } else {
                    vcmTarget = "";
                }
                if ((AppUtility.VersionCompare(softwareVersion.getMcu(), mcuTargetTabasco)) != 0) {
                    softwareVersion.setMCUavailable(true);
                    mcuTarget = mcuTargetTabasco;
                } else {
                    mcuTarget = "";
                }
                if ((AppUtility.VersionCompare(softwareVersion.getBms(), bmsTargetTabasco)) != 0) {
                    softwareVersion.setBMSavailable(true);
                    bmsTarget = bmsTargetTabasco;
                } else {
                    bmsTarget = "";
                }
                category = "Vanguard Golf Full Vcm";
            } else if(AppConstant.CARTYPE.equals(AppConstant.LiUtil7000Wh)){
                if ((AppUtility.VersionCompare(softwareVersion.getVcm(), vcmTargetLiUtil)) != 0) {
                    softwareVersion.setVCMavailable(true);
                    vcmTarget = vcmTargetLiUtil;
                } else {
                    vcmTarget = "";
                }
                if ((AppUtility.VersionCompare(softwareVersion.getMcu(), mcuTargetLiUtil)) != 0) {
                    softwareVersion.setMCUavailable(true);
                    mcuTarget = mcuTargetLiUtil;
                } else {
                    mcuTarget = "";
                }
                if ((AppUtility.VersionCompare(softwareVersion.getBms(), bmsTargetLiUtil)) != 0) {
                    softwareVersion.setBMSavailable(true);
                    bmsTarget = bmsTargetLiUtil;
                } else {
                    bmsTarget = "";
                }
                category = AppConstant.LiUtil7000Wh;
            }
            else if(AppConstant.CARTYPE.equals(AppConstant.CRU_LA)){
                if ((AppUtility.VersionCompare(softwareVersion.getVcm(), vcmTargetCRULA)) != 0) {
                    softwareVersion.setVCMavailable(true);
                    vcmTarget = vcmTargetCRULA;
                } else {
                    vcmTarget = "";
                }
                if ((AppUtility.VersionCompare(softwareVersion.getMcu(), mcuTargetCRULA)) != 0) {
                    softwareVersion.setMCUavailable(true);
                    mcuTarget = mcuTargetCRULA;
                } else {
                    mcuTarget = "";
                }
                category = "CRU-Lead Acid";
            }
            else if(AppConstant.CARTYPE.equals(AppConstant.Consumer_Briggs)){
                if ((AppUtility.VersionCompare(softwareVersion.getVcm(), vcmTargetVanguardGolfLithiumConsumerBriggs)) != 0) {
                    softwareVersion.setVCMavailable(true);
                    vcmTarget = vcmTargetVanguardGolfLithiumConsumerBriggs;
                } else {
                    vcmTarget = "";
                }
                if ((AppUtility.VersionCompare(softwareVersion.getMcu(), mcuTargetVanguardGolfLithiumConsumerBriggs)) != 0) {
                    softwareVersion.setMCUavailable(true);
                    mcuTarget = mcuTargetVanguardGolfLithiumConsumerBriggs;
                } else {
                    mcuTarget = "";
                }
                if ((AppUtility.VersionCompare(softwareVersion.getBms(), bmsTargetVanguardGolfLithiumConsumerBriggs)) != 0) {
                    softwareVersion.setBMSavailable(true);
                    bmsTarget = bmsTargetVanguardGolfLithiumConsumerBriggs;
                } else {
                    bmsTarget = "";
                }
                category = "Vanguard Lithium Consumer";
            }
            else if(AppConstant.CARTYPE.equals(AppConstant.CRU_Li)){
                if ((AppUtility.VersionCompare(softwareVersion.getVcm(), vcmTargetCRULI)) != 0) {
                    softwareVersion.setVCMavailable(true);
                    vcmTarget = vcmTargetCRULI;
                } else {
                    vcmTarget = "";
                }
                if ((AppUtility.VersionCompare(softwareVersion.getMcu(), mcuTargetCRULI)) != 0) {
                    softwareVersion.setMCUavailable(true);
                    mcuTarget = mcuTargetCRULI;
                } else {
                    mcuTarget = "";
                }
                if ((AppUtility.VersionCompare(softwareVersion.getBms(), bmsTargetCRULI)) != 0) {
                    softwareVersion.setBMSavailable(true);
                    bmsTarget = bmsTargetCRULI;
                } else {
                    bmsTarget = "";
                }
                category = "CRU-Lithium";
            }
            else if(AppConstant.CARTYPE.equals(AppConstant.BAS_GL)){

                if ((AppUtility.VersionCompare(softwareVersion.getVcm(), vcmTargetBASGL)) != 0) {
                    softwareVersion.setVCMavailable(true);
                    vcmTarget = vcmTargetBASGL;
                } else {
                    vcmTarget = "";
                }
                // When isAPBEnabled is set, the MCU is not compared at all, so mcuTarget stays
                // empty and this method never flags the MCU for this car type.
                if(!AppConstant.isAPBEnabled){
                    if ((AppUtility.VersionCompare(softwareVersion.getMcu(), mcuTargetBASGL)) != 0) {
                        softwareVersion.setMCUavailable(true);
                        mcuTarget = mcuTargetBASGL;
                    } else {
                        mcuTarget = "";
                    }
                }
                if ((AppUtility.VersionCompare(softwareVersion.getBms(), bmsTargetBASGL)) != 0) {
                    softwareVersion.setBMSavailable(true);
                    bmsTarget = bmsTargetBASGL;
                } else {
                    bmsTarget = "";
                }
                category = "Vanguard Golf Vcm Lite";
            } else if(AppConstant.CARTYPE.equals(AppConstant.FFWD_LSV)){
                if ((AppUtility.VersionCompare(softwareVersion.getVcm(), vcmTargetFFWDLSV)) != 0) {
                    softwareVersion.setVCMavailable(true);
                    vcmTarget = vcmTargetFFWDLSV;
                } else {
                    vcmTarget = "";
                }
                // Same MCU exception as the BAS_GL branch: with isAPBEnabled set the MCU is
                // skipped.
                if(!AppConstant.isAPBEnabled){
                    if ((AppUtility.VersionCompare(softwareVersion.getMcu(), mcuTargetFFWDLSV)) != 0) {
                        softwareVersion.setMCUavailable(true);
                        mcuTarget = mcuTargetFFWDLSV;
                    } else {
                        mcuTarget = "";
                    }}
                if ((AppUtility.VersionCompare(softwareVersion.getBms(), bmsTargetFFWDLSV)) != 0) {
                    softwareVersion.setBMSavailable(true);
                    bmsTarget = bmsTargetFFWDLSV;
                } else {
                    bmsTarget = "";
                }
                // IOM is compared only in this branch; for every other car type iomTarget stays
                // empty.
                if ((AppUtility.VersionCompare(softwareVersion.getIom(), iomTargetFFWDLSV)) != 0) {
                    softwareVersion.setIOMavailable(true);
                    iomTarget = iomTargetFFWDLSV;
                } else {
                    iomTarget = "";
                }
                category = "Onward 4F LSV";
            }

            // Every target literal is non-empty, so an empty target means the component was not
            // flagged; only flagged components are added next to the dongle entry.
            if (!vcmTarget.isEmpty()) {
                detailsWithMeasures.put("VCM", vcmTarget);
            }
            if (!mcuTarget.isEmpty()) {
                detailsWithMeasures.put("MCU", mcuTarget);
            }
            if (!bmsTarget.isEmpty()) {
                detailsWithMeasures.put("BMS", bmsTarget);
            }
            if (!iomTarget.isEmpty()) {
                detailsWithMeasures.put("IOM", iomTarget);
            }

            // The title is built on every run, even when no popup follows; with an unknown car
            // type the category is empty and the title ends in a space.
            softwareVersion.setPopuptitle(getResources().getString(R.string.software_update_recommend)+" "+category);
            // The popup appears only when the dongle, VCM, MCU, BMS or IOM is flagged.
            if (softwareVersion.isVCMavailable() || softwareVersion.isDongleavailable()
                    || softwareVersion.isMCUavailable() || softwareVersion.isBMSavailable()
                    || softwareVersion.isIOMavailable()) {
                // Builds one line per map entry, for example "VCM should be updated to 6.4.3"
                // followed by a newline.
                StringBuffer stringBuffer = new StringBuffer();
                for (Map.Entry<String, String> entry : detailsWithMeasures.entrySet()) {
                    stringBuffer.append("" + entry.getKey() + " should be updated to " + entry.getValue() + "" + "\n");
                }
                softwareVersion.setPopupmessage("" + stringBuffer.toString());
                showUpdateNotification(getActivity(), softwareVersion.getPopuptitle(), softwareVersion.getPopupmessage());
            }
        }catch (Exception e){
            FileWrite.Log((e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace())), "Log File", "Subscribe", "Exception - allComponentsVersionCheck", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Builds the dialog only when none is pending; if one already exists, the new title and
     * message are ignored. The Ok handler only clears the reference, which allows the next check
     * to build another dialog.
     */
    private void showUpdateNotification(Activity activity, String title, String message) {
     try {
         if (updateNotificationDialog == null) {
             updateNotificationDialog = new CCDTAlertDialog(activity);
             updateNotificationDialog.builder()
                     .setTitle(title).setMessage(message)
                     .setPositiveBtnBackground(R.color.colorAccent)
                     .setPositiveBtnText("Ok").isCancellable(false)
                     .setTitlebgcolor(R.color.colorAccent)
                     .setTitleIcon(R.drawable.info, CCDTAlertDialog.Icon.Visible)
                     .OnPositiveClicked(new View.OnClickListener() {
                         @Override
                         public void onClick(View view) {
                             updateNotificationDialog = null;
                         }
                     }).build();
         }
     }catch (Exception e){
         FileWrite.Log((e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace())), "Log File", "Subscribe", "Exception - showUpdateNotification", CCDTDiagApp.getAppContext());
     }
    }


    /**
     * ThreeDOTAction calls this directly on its popup menu. The share and clear items are made
     * visible only when both exist in the menu; otherwise they keep the visibility the menu
     * resource gives them.
     */
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        try {
            if (menu.findItem(R.id.action_share) != null) {
                MenuItem item = menu.findItem(R.id.action_share);
                MenuItem item2 = menu.findItem(R.id.action_clear);

                if (item != null && item2 != null) {
                    item.setVisible(true);
                    item2.setVisible(true);
                }
            }
        } catch (Exception e) {
             FileWrite.Log((e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace())), "Log File", "Subscribe", "Exception - onPrepareOptionsMenu", CCDTDiagApp.getAppContext());

        }
    }

    /**
     * Anchors a popup to the three-dot button, inflates main_menu into it, applies
     * onPrepareOptionsMenu, then wires each item to a toast or a log helper. Exceptions inside an
     * item click and while building the popup are logged separately.
     */
    public void ThreeDOTAction() {

        try{
            PopupMenu popupMenu = new PopupMenu(getContext(), buttonThreeDot);
        popupMenu.getMenuInflater().inflate(R.menu.main_menu, popupMenu.getMenu());

            onPrepareOptionsMenu(popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                try {
                    switch (item.getItemId()) {
                        case R.id.action_settings:
                            AppUtility.showToastAtCenter(R.string.ccdt_app_version, AppConstant.DiagAppVersion, Toast.LENGTH_SHORT, Gravity.CENTER);
                            break;
                        case R.id.action_dongle:
                            AppUtility.showToastAtCenter(R.string.dongle_version, PrefManager.getStringDefault("DongleVersion", getContext()), Toast.LENGTH_SHORT, Gravity.CENTER);
                            break;
                        case R.id.action_hw:
                            // hardwareType 0 shows HW V1, 1 shows HW V2, and any other value shows
                            // NA.
                            String hwVersion = "NA";
                            if (AppConstant.hardwareType == 0) {
                                hwVersion = "HW V1";
                            } else if (AppConstant.hardwareType == 1) {
                                hwVersion = "HW V2";
                            }
                            AppUtility.showToastAtCenter(R.string.hw_version, hwVersion, Toast.LENGTH_SHORT, Gravity.CENTER);
                            break;
                        case R.id.action_btfw:
                            // Concatenating with an empty string turns the value into text
                            // whatever its type.
                            AppUtility.showToastAtCenter(R.string.btfw_version, "" + AppConstant.dongleHwVersion, Toast.LENGTH_SHORT, Gravity.CENTER);
                            break;
                        case R.id.action_share:
                            showLogDialog(getActivity());
                            break;
                        case R.id.action_clear:
                            clearLogDialog(getActivity());
                            break;

                    }
                }catch (Exception e){
                       FileWrite.Log((e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace())), "Log File", "Subscribe", "Exception - ThreeDOTAction - Header", CCDTDiagApp.getAppContext());
                }
                // Returns true for every item, so the click counts as handled even when no case
                // matches.
                return true;
            }
        });

        popupMenu.show();
    } catch (Exception e){
       FileWrite.Log((e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace())), "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
    }
    }


    /**
     * Shows a password-protected dialog that turns logging on; when logging is already on, only
     * the disable and cancel buttons stay visible.
     */
    public static void EnableLogWrite(Activity activity) {
        try {
            LayoutInflater inflater = activity.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.alert_dialog_log, null);
            EditText userInput = dialogView.findViewById(R.id.userInputPassword);

            // The buttons get null listeners so that they exist; their real handlers are attached
            // in onShow, because AlertDialog dismisses itself after a click through its own
            // listeners, and a wrong password must keep the dialog open.
            AlertDialog alertDialog = new AlertDialog.Builder(activity)
                    .setView(dialogView)
                    .setTitle(activity.getResources().getString(R.string.enable_log_pref))
                    .setPositiveButton(R.string.enable, null)
                    .setNegativeButton(R.string.disable, null)
                    .setNeutralButton(R.string.cancel, null)
                    .create();

            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // Dialog buttons can only be fetched with getButton once the dialog is shown,
                    // which is why the wiring happens in this listener.
                    AlertDialog alert = (AlertDialog) dialog;
                    final Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The typed text must equal the log_password string resource exactly;
                            // on a match logging is enabled and the dialog closes, otherwise an
                            // error is set on the field and the dialog stays.
                            if (userInput.getText().toString().equals(activity.getString(R.string.log_password))) {
                                PrefManager.enableLogging(true, CCDTDiagApp.getAppContext());
                                alertDialog.dismiss();
                            } else {
                                userInput.setError("password mismatch");
                            }
                        }
                    });
                    final Button button1 = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                    // Shows only the action that applies: with logging on, the enable button and
                    // password field are hidden; with it off, the disable button is hidden.
                    if (PrefManager.isLogEnabled(CCDTDiagApp.getAppContext())) {
                        button.setVisibility(View.GONE);
                        userInput.setVisibility(View.GONE);
                    } else button1.setVisibility(View.GONE);

                    // The disable button only dismisses the dialog.
                    button1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });
                    // Cancel only dismisses the dialog.
                    final Button button2 = alert.getButton(DialogInterface.BUTTON_NEUTRAL);
                    button2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });
                }
            });

            alertDialog.show();
        }catch (Exception e){
                  FileWrite.Log((e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace())), "Log File", "Subscribe", "Exception - EnableLogWrite", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Lists whichever of the two log files exist, lets the user pick one, and shares a copy of the
     * chosen file when a network is available. With no log files it shows a toast instead of a
     * dialog.
     */
    public static void showLogDialog(Activity activity) {

        try {
            ArrayList<Uri> list = new ArrayList<>();
            ArrayList<String> labels = new ArrayList<>();

            // Both logs live at fixed paths under the app's private files directory; their labels
            // double as the file base names used to rebuild the path when Share is pressed.
            File file = new File(CCDTDiagApp.getAppContext().getFilesDir(), "/subscribe/DiagAppLog.txt");
            if (file.exists()) {
                // FileProvider needs a provider with this authority and a path covering the file;
                // otherwise getUriForFile throws IllegalArgumentException, which the outer catch
                // logs.
                Uri uri = FileProvider.getUriForFile(activity, "com.cc.ccdtdiagapp.provider", file);
                list.add(uri);
                labels.add("DiagAppLog");
            }
            File file1 = new File(CCDTDiagApp.getAppContext().getFilesDir(), "/upgrade/UpgradeLog.txt");
            if (file1.exists()) {
                Uri uri = FileProvider.getUriForFile(activity, "com.cc.ccdtdiagapp.provider", file1);
                list.add(uri);
                labels.add("UpgradeLog");
            }

            if (labels.size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getResources().getString(R.string.logfile_choose));
                // All is offered only when both logs exist, so a single log gives a one-item list.
                if (labels.size() > 1) {
                    labels.add("All");
                }
                String[] items = labels.toArray(new String[labels.size()]);
                // A one-element array lets the selection lambda change the choice, because a
                // captured local must be effectively final. It starts at the item listed first,
                // which the list preselects.
                String[] choosedItem = {items[0]};

                // which is the index of the tapped row in items, so the choice is stored as its
                // label.
                builder.setSingleChoiceItems(items, 0, (DialogInterface dialog, int which) -> {
                    choosedItem[0] = items[which];
                });
                builder.setPositiveButton("Share", (DialogInterface dialog, int which) -> {
                    // A single log's directory follows from its label: UpgradeLog maps to
                    // /upgrade/UpgradeLog.txt, and anything else, here DiagAppLog, to
                    // /subscribe/DiagAppLog.txt.
                    if (!choosedItem[0].equals("All")) {

                        String dirName;
                        if (choosedItem[0].equals("UpgradeLog"))
                            dirName = "/upgrade/";
                        else dirName = "/subscribe/";

                        File file2 = new File(CCDTDiagApp.getAppContext().getFilesDir(), dirName + choosedItem[0] + ".txt");
                        try {
                            // Checked again because the file may have been removed between opening
                            // the dialog and pressing Share.
                            if (file2.exists()) {
                                // Without a network connection nothing is written or shared; the
                                // user only sees a toast.
                                if (InternetUtility.checkInternetConnection(activity)) {
                                    // Device details are logged first, so they are written before
                                    // the copy below is made.
                                    FileWrite.Log(DeviceInfo.getDeviceInfo(activity),
                                            "Log File", "Subscribe", "Device Info",
                                            CCDTDiagApp.getAppContext());

                                    // The copy sits beside its source with a _ccdt suffix, for
                                    // example /subscribe/DiagAppLog_ccdt.txt.
                                    File file2enc = new File(CCDTDiagApp.getAppContext().getFilesDir(),
                                            dirName + choosedItem[0] + "_ccdt.txt");

                                        // The output file, not the original log, is what the share
                                        // intent receives.
                                        CryptoUtils.encryptLog("LOG_KEY_16_CHARS",file2,file2enc);

                                    InternetUtility.callShareIntent(Objects.requireNonNull(activity), file2enc, "plain/text");

                                } else {
                                    AppUtility.showToastAtCenter(R.string.sharingWithOutInternet, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                                }
                            } else {
                                AppUtility.showToastAtCenter(R.string.fileDoesNotExists, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                            }
                        } catch (Exception e) {
                            FileWrite.Log((e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace())), "Log File",
                                    "Subscribe", "Exception", CCDTDiagApp.getAppContext());
                        }
                    }
                });
                // A null listener leaves Cancel with the default behaviour of just closing the
                // dialog.
                builder.setNegativeButton("Cancel", null);
                builder.create().show();

            } else {
                AppUtility.showToastAtCenter(R.string.fileNotfound, "", Toast.LENGTH_SHORT, Gravity.CENTER);
            }
        } catch (Exception e) {
            FileWrite.Log((e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace())),
                    "Log File", "Subscribe", "Exception - showLogDialog", CCDTDiagApp.getAppContext());
        }

    }

    /**
     * Asks for confirmation before FileWrite.clearALlLogFiles runs; cancel does nothing beyond
     * what CCDTAlertDialog does on a button press.
     */
    public static void clearLogDialog(Activity activity) {
        try {
            CCDTAlertDialog notificationDialog = new CCDTAlertDialog(activity);
            notificationDialog.builder()
                        .setTitle(activity.getResources().getString(R.string.warning))
                        .setMessage(activity.getResources().getString(R.string.alert_clear_log_files))
                        .setNegativeBtnText(activity.getResources().getString(R.string.cancel))
                        .setPositiveBtnBackground(R.color.red)
                        .setPositiveBtnText(activity.getResources().getString(R.string.ok)).isCancellable(false)
                        .setTitlebgcolor(R.color.red)
                        .setTitleIcon(R.drawable.fault, CCDTAlertDialog.Icon.Visible)
                        .OnPositiveClicked(view -> { FileWrite.clearALlLogFiles();
                        }).OnNegativeClicked(view -> {
                        }).build();


        } catch (Exception e) {
            FileWrite.Log((e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace())), "Log File", "Subscribe", "Exception - clearLogDialog", CCDTDiagApp.getAppContext());
        }
    }

    private void askUserForExtStorageSharedSpace() {

        String prefExtParentRoot = PreferenceManager.getDefaultSharedPreferences(CCDTDiagApp.getAppContext()).getString("enggParentRoot", "");
        if (prefExtParentRoot != null && !prefExtParentRoot.isEmpty()) {
        }

    }


    /**
     * Shows a number for the car type string: LiG is 1, LiGN2 is 2, and so on up to FFWD-LSV as 10.
     */
    public void setVehicleTypeForTest(String cartype) {

     // Starts at -1, so a car type matching no case shows -1. A null car type makes the string
     // switch throw NullPointerException, which is caught and logged.
     try {
         int variant = -1;
         switch (cartype) {
             case "LiG":
                 variant=1;
                 break;
             case "LiGN2":
                 variant=2;
                 break;
             case "FLA":
                 variant=3;
                 break;
             case "Vanguard":
                 variant=4;
                 break;
             case "Utility Lithium":
                 variant=5;
                 break;
             case "CRU-LA":
                 variant=6;
                 break;
             case "Consumer-Briggs":
                 variant=7;
                 break;
             case "CRU-Li":
                 variant=8;
                 break;
             case "BAS-GL":
                 variant=9;
                 break;
             case "FFWD-LSV":
                 variant=10;
                 break;
         }
         // The number is turned into text first, because TextView.setText(int) would treat it as a
         // string resource id and fail.
         variantTxt.setText(""+variant);
     }catch (Exception e){
         FileWrite.Log((e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace())), "Log File", "Subscribe", "Exception - setVehicleTypeForTest", CCDTDiagApp.getAppContext());
     }
    }

}
