/*
 * Hosts the section screen: a header fragment on top, a column of side buttons, and one center
 * pane whose content is swapped by loadFragment according to the chosen section. The section comes
 * first from the "clickedItem" intent extra (callHomeAction) and later from button taps (onClick).
 * Each fragment swap disables the side buttons until a "CAR_STATUS" local broadcast re-enables
 * them. ContainerFragment reports the selected page through sendPageNumber, and sendPageRequest
 * turns each section/page pair into a RequestParams setting that it sends to the service. Static
 * flags in AppConstant and in this class, such as isDualVCMDetected, are shared with other
 * screens; the "DUAL_VCM_DETECTED" broadcast uses that flag to decide whether to show a popup that
 * can redirect to the upgrade pane.
 */
package com.cc.ccdtdiagapp.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.ui.customconfig.CustomConfig;
import com.cc.ccdtdiagapp.ui.graph.GraphFragment;
import com.cc.ccdtdiagapp.ui.header.Header;
import com.cc.ccdtdiagapp.ui.share.ShareFileFragment;
import com.cc.ccdtdiagapp.ui.upgrade.UpgradeFragment;
import com.cc.ccdtdiagapp.ui.writeconfig.WriteConfig;
import com.cc.ccdtdiagapp.utilities.alertdialog.CCDTAlertDialog;
import com.cc.ccdtdiagapp.utilities.appupdatemanager.InternetUtility;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndResUtilities;
import com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager;
import com.cc.ccdtdiagapp.utilities.messagehandler.RequestParams;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.cc.ccdtdiagapp.utilities.others.SystemWindow;

import java.util.ArrayList;

import static com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager.FAULTLIST_ALL;
import static com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager.FAULTLIST_SINCE_RESET;
import static com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager.READ_GROUP;
import static com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager.SNAPSHOT_LIST;
import static com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager.WRITE;

/**
 * Acts as the page-number callback for ContainerFragment and as the after-share callback for
 * ShareFileFragment, so those fragments drive the requests and fragment swaps that follow.
 */
public class SubHome extends AppCompatActivity implements View.OnClickListener, ContainerFragment.SendPageNumber, ShareFileFragment.SendPageNoAfterShare {

    /**
     * Application context, set in onCreate; the fault write requests use it to read the session
     * ID.
     */
    private Context mContext;
    private Button btnVehicle, btnBattery, btnFault, btnConfig, btnWrite, btnGraph, btnUpgrade, btn_subhomevcm, btn_subhomemcu, btnAppSettings;
    /**
     * Static, so other classes can read them. isAppPaused is set only when the container was
     * paused at onPause; the next onResume turns it into isAppResumed.
     */
    public static boolean isAppPaused = false, isAppResumed = false;
    /**
     * Created in initView with the activity context; dualVCMDetectedPopup only builds one if it is
     * still null.
     */
    private CCDTAlertDialog ccdtAlertDialog;
    /**
     * Only created on Android 15 and later; it stays null on older versions.
     */
    SystemWindow systemWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before onLoad because callHomeAction uses the buttons it finds and the
        // clickedItem it reads from the extras.
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();
        initView();
        onLoad();
    }

    @Override
    protected void attachBaseContext(Context context) {
        // The override configuration is applied before the base context is attached, so it is in
        // place before any resources are loaded.
        applyOverrideConfiguration(AppUtility.applyDefaultScreenConfig(context));
        super.attachBaseContext(context);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // finish() only schedules the close, so the pause/resume flag handling below still runs on
        // this call.
        if(!CCDTReqAndRespManager.isServiceAvailable()){
            Toast.makeText(getApplicationContext(), "Service is not available", Toast.LENGTH_SHORT).show();
            finish();
        }
        // Completes the pause handshake: a pause recorded in onPause is reported once as a resume
        // and then cleared.
        if(isAppPaused){
            isAppPaused = false;
            isAppResumed = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a paused container counts as the app being paused; the periodic subscription is
        // dropped so requests stop while the screen is hidden.
        if(ContainerFragment.isContainerPaused){
            isAppPaused = true;
            AppUtility.sendUnsubscribeRequest();
        }
    }

    @Override
    public void onBackPressed(){
        // Marks these three popups as already shown before leaving, so code that checks the flags
        // treats them as shown.
        AppConstant.isInvalidEssPopUpShowed = true;
        AppConstant.isStaleVersionWarningPopUpShowed = true;
        AppConstant.versonCheckPopUpShowed = true;
        super.onBackPressed();
    }

    // PopUp screen when dual VCM detected
    private void dualVCMDetectedPopup(String message, String description){
        // Falls back to an application-context dialog only if initView did not create one.
        try {
            if(this.ccdtAlertDialog == null)
               this.ccdtAlertDialog = new CCDTAlertDialog(getApplicationContext());

            String positiveBtn = "";
            String negativeBtn = "UPDATE";
            int titleicon = R.drawable.info;

            // On the upgrade pane the popup is informational with a single OK button; elsewhere it
            // offers CANCEL and UPDATE. If clickedItem is null, equals throws and the catch below
            // logs it, so no popup appears.
            if(clickedItem.equals("Upgrade")) {
                positiveBtn = "OK";
                negativeBtn = "";
            }else{
                positiveBtn = "CANCEL";
            }

            // The dialog cannot be dismissed by tapping outside it; the positive button has no
            // action of its own.
            ccdtAlertDialog.builder()
                    .setTitle(message)
                    .setMessage(description)
                    .setPositiveBtnBackground(R.color.colorAccent)
                    .setPositiveBtnText(positiveBtn)
                    .setNegativeBtnText(negativeBtn)
                    .isCancellable(false)
                    .setTitlebgcolor(R.color.colorAccent)
                    .setTitleIcon(titleicon, CCDTAlertDialog.Icon.Visible)
                    .OnPositiveClicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    })
                    .OnNegativeClicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // A running periodic request is unsubscribed before moving to the
                            // upgrade pane.
                            if(AppConstant.isPrevOnePeriodicReq) {
                                AppUtility.sendUnsubscribeRequest();
                            }

                            // From any other pane UPDATE switches to the upgrade fragment; the tag
                            // contains "Upgrade", so loadFragment also keeps isDualVCMDetected
                            // true and highlights the upgrade button.
                            if(!clickedItem.equals("Upgrade")) {
                                AppConstant.isDualVCMDetected = true;
                                clickedItem = "Upgrade";
                                loadFragment(new UpgradeFragment(), "UpgradeHome - forReplaceVCM ", R.id.centerinside);
                            }
                        }
                    })
                    .build();


        }catch(Exception ex){
            // Failures are written to the app log file instead of being thrown to the caller.
            FileWrite.Log(ex.getMessage()+FileWrite.limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe",
                    "Exception"+" - dualVCMDetectedPopup - SubHome", CCDTDiagApp.getAppContext());
        }
    }

    private void loadSystemUI() {
        // On Android 15 and later the status bar is restyled and window insets are applied to the
        // root layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            this.systemWindow = new SystemWindow(this);
            this.systemWindow.makeStatusBarBlack();
            // On Android 15 and later the layout must be set after the status bar change and
            // before setInsets. setInsets looks up R.id.subHomeLayout, which only exists once
            // the content view is inflated.
            setContentView(R.layout.selectedhome);
            this.systemWindow.setInsets(R.id.subHomeLayout);
        } else {
            setContentView(R.layout.selectedhome);
        }
    }

    private void initView() {
        loadSystemUI();

        // Built with the activity context so it can be shown over this screen.
        ccdtAlertDialog = new CCDTAlertDialog(this);
        try {
            final IntentFilter intentFilter = new IntentFilter();
            // Both actions are handled by subhomeMessageReceiver; the registration is undone in
            // onDestroy.
            intentFilter.addAction("CAR_STATUS");
            intentFilter.addAction("DUAL_VCM_DETECTED");
            LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).registerReceiver(subhomeMessageReceiver, intentFilter);

            final Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                bundle.getString("cartype");
                // Decides the first section loaded by onLoad. Without extras it stays null, and
                // the switch in callHomeAction throws on null and only logs, so the center pane
                // stays empty.
                clickedItem = bundle.getString("clickedItem");
            }
        }catch (Exception ex){
            FileWrite.Log(ex.getMessage()+FileWrite.limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe",
                    "Exception"+" - initView(1) - SubHome", CCDTDiagApp.getAppContext());
        }

        btnVehicle = findViewById(R.id.btnVehicle);
        btnBattery = findViewById(R.id.btnBattery);
        btnFault = findViewById(R.id.btnFault);
        btnConfig = findViewById(R.id.btnConfig);
        btnWrite = findViewById(R.id.btnWrite);
        btnGraph = findViewById(R.id.btnGraph);
        btnUpgrade = findViewById(R.id.btnUpgrade);
        btn_subhomevcm = findViewById(R.id.btn_subhomevcm);
        btn_subhomemcu = findViewById(R.id.btn_subhomemcu);
        btnAppSettings = findViewById(R.id.btnAppSettings);
        // These two fault buttons start hidden and are shown by sendPageRequest only for the Fault
        // section.
        clearFaultsBtn =  findViewById(R.id.clearFaults);
        resetFaultsBtn =  findViewById(R.id.resetFaults);

        btnVehicle.setOnClickListener(this);
        btnBattery.setOnClickListener(this);
        btnFault.setOnClickListener(this);
        btnConfig.setOnClickListener(this);
        btnGraph.setOnClickListener(this);
        btnWrite.setOnClickListener(this);
        btn_subhomevcm.setOnClickListener(this);
        btn_subhomemcu.setOnClickListener(this);
        btnAppSettings.setOnClickListener(this);
        btnUpgrade.setOnClickListener(this);
        // Asks for confirmation before sending a write request; choosing No sends nothing.
        clearFaultsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(SubHome.this);
                alertDialog.setTitle(getResources().getString(R.string.confirmation));
                alertDialog.setMessage(getResources().getString(R.string.clear_faults));

                alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                alertDialog.setPositiveButton("YES",new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // "ResponseFor" records which request is outstanding, so the code handling
                        // the response can tell what it answers.
                        PrefManager.setStringDefaults("ResponseFor", "Faults_ClearFaults", getApplicationContext());
                        // The request carries one name and one value: the entry "Faults Clear
                        // Faults" set to 1.
                        ArrayList<Object> faultClearReq = new ArrayList<>();
                        faultClearReq.add("Faults Clear Faults");
                        ArrayList<Object> changeResetValue = new ArrayList<>();
                        changeResetValue.add(1);
                        // Sent as a WRITE command using the stored session ID and an empty byte
                        // payload.
                        CCDTDiagApp.startIntentServiceWithGivenExtras(WRITE,1,PrefManager.getIntDefault("SessionID",SubHome.this.mContext),
                                0,0,1,faultClearReq,changeResetValue,new byte[]{},"Subscribe","Write Request");
                    }
                });

                alertDialog.show();

            }
        });
        // Same confirm-then-write flow as clear faults, with a different ResponseFor marker and
        // request name.
        resetFaultsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(SubHome.this);
                alertDialog.setTitle(getResources().getString(R.string.confirmation));
                alertDialog.setMessage(getResources().getString(R.string.reset_fault));

                alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                alertDialog.setPositiveButton("YES",new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Marks the outstanding response as the fault-count clear rather than the
                        // fault clear.
                        PrefManager.setStringDefaults("ResponseFor", "Faults_ClearFaultCounts", getApplicationContext());
                        ArrayList<Object> faultCountClearReq = new ArrayList<>();
                        faultCountClearReq.add("Faults_ClearFaultCounts");
                        ArrayList<Object> faultCountChangeValue = new ArrayList<>();
                        faultCountChangeValue.add(1);
                        CCDTDiagApp.startIntentServiceWithGivenExtras(WRITE,1,PrefManager.getIntDefault("SessionID",SubHome.this.mContext),
                                0,0,1,faultCountClearReq,faultCountChangeValue,new byte[]{},"Subscribe","Write Request");
                    }
                });

                alertDialog.show();
            }
        });

        // Run once at setup and again whenever leftScrollEnable restores the buttons.
        upgradeFeatureAvailabilityCheck();

    }

    /**
     * Three outcomes: if CARTYPE is "Invalid", the button is disabled and dimmed to 0.175 alpha;
     * if online and the disable preference is true, it is also disabled; otherwise it is enabled
     * at full alpha. When offline the preference is never read, because && short-circuits, so the
     * button is enabled.
     */
    private void upgradeFeatureAvailabilityCheck(){
        try {
            if(AppConstant.CARTYPE.equals("Invalid")) {
                btnUpgrade.setEnabled(false);
                btnUpgrade.setClickable(false);
                btnUpgrade.setAlpha(0.175f);
            }else if (InternetUtility.checkInternetConnection(CCDTDiagApp.getAppContext()) && PrefManager.getBooleanDefault("IS_VEHICLE_UPDATE_FEATURE_DISABLE", getApplicationContext())){
                btnUpgrade.setEnabled(false);
                btnUpgrade.setClickable(false);
                btnUpgrade.setAlpha(0.175f);
            }else{
                btnUpgrade.setEnabled(true);
                btnUpgrade.setClickable(true);
                btnUpgrade.setAlpha(1.0f);
            }

        }catch(Exception ex){
            FileWrite.Log(ex.getMessage()+FileWrite.limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe",
                    "Exception"+" - upgradeFeatureAvailabilityCheck - SubHome", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * The header goes into its own title frame first, then the center pane for the starting
     * section.
     */
    private void onLoad() {
        try {
            loadFragment(new Header(), "Header", R.id.titleLayout);
            callHomeAction(clickedItem);
        }catch(Exception ex){
            FileWrite.Log(ex.getMessage()+FileWrite.limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe",
                    "Exception"+" - onLoad - SubHome", CCDTDiagApp.getAppContext());
        }
    }

    public  Button clearFaultsBtn,resetFaultsBtn;
    /**
     * Name of the current section, such as "Car" or "Upgrade"; the dual-VCM popup reads it to pick
     * its buttons.
     */
    public  String clickedItem;
    private  Intent intent;

    /**
     * Maps a section name to its button and fragment. Unlike onClick, it does not clear other
     * buttons' activated state first. "ReplaceVCM" loads the upgrade fragment with a distinct tag
     * but stores clickedItem as "Upgrade"; names not listed, for example "Graph", load nothing.
     */
    private void callHomeAction(String sHome) {

        // Hidden on every section change; sendPageRequest shows them again for the Fault section
        // only.
        clearFaultsBtn.setVisibility(View.INVISIBLE);
        resetFaultsBtn.setVisibility(View.INVISIBLE);
        CCDTDiagApp.hideKeyboard(SubHome.this);
        new ContainerFragment();
        clickedItem = sHome;
        try {

            switch (sHome) {
                case "Car":
                    btnVehicle.setActivated(true);
                    loadFragment(new ContainerFragment(), "Car", R.id.centerinside);
                    break;
                case "BMS":
                    btnBattery.setActivated(true);
                    loadFragment(new ContainerFragment(), "BMS", R.id.centerinside);
                    break;
                case "Fault":
                    btnFault.setActivated(true);
                    loadFragment(new ContainerFragment(), "Fault", R.id.centerinside);
                    break;
                case "Config":
                    // Config, Upgrade and Settings do not use periodic data, so the subscription
                    // is dropped before switching.
                    AppUtility.sendUnsubscribeRequest();
                    btnConfig.setActivated(true);
                    loadFragment(new CustomConfig(), "CustomConfig", R.id.centerinside);
                    break;
                case "Upgrade":
                case "ReplaceVCM":
                    AppUtility.sendUnsubscribeRequest();
                    btnUpgrade.setActivated(true);
                    if(sHome.equals("ReplaceVCM")) {
                        clickedItem = "Upgrade";
                        loadFragment(new UpgradeFragment(), "UpgradeHome - forReplaceVCM ", R.id.centerinside);
                    }else {
                        clickedItem = "Upgrade";
                        loadFragment(new UpgradeFragment(), "UpgradeHome", R.id.centerinside);
                   }
                    break;
                case "Write":
                    btnWrite.setActivated(true);
                    loadFragment(new WriteConfig(), "WriteConfig", R.id.centerinside);
                    break;
                case "VCM":
                    btn_subhomevcm.setActivated(true);
                    loadFragment(new ContainerFragment(), "VCM", R.id.centerinside);
                    break;
                case "MCU":
                    btn_subhomemcu.setActivated(true);
                    loadFragment(new ContainerFragment(), "MCU", R.id.centerinside);
                    break;
                case "Settings":
                    AppUtility.sendUnsubscribeRequest();
                    btnAppSettings.setActivated(true);
                    loadFragment(new ContainerFragment(), "Settings", R.id.centerinside);
                    break;
            }
        }catch (Exception ex){
            FileWrite.Log(ex.getMessage()+ FileWrite.limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe",
                    "Exception", CCDTDiagApp.getAppContext());
        }

    }

    /**
     * Clears the highlight on every side button so exactly one can be marked afterwards.
     */
    private void cleanAllButtonStates(){
        btnVehicle.setActivated(false);
        btnBattery.setActivated(false);
        btnFault.setActivated(false);
        btnConfig.setActivated(false);
        btnWrite.setActivated(false);
        btnGraph.setActivated(false);
        btnUpgrade.setActivated(false);
        btn_subhomevcm.setActivated(false);
        btn_subhomemcu.setActivated(false);
        btnAppSettings.setActivated(false);
    }

    /**
     * A tap clears the dual-VCM flag, highlights only the tapped button and replaces the center
     * pane. The upgrade case sets the flag again inside loadFragment because its tag contains
     * "Upgrade".
     */
    @Override
    public void onClick(View view) {

        AppConstant.isDualVCMDetected = false;
        cleanAllButtonStates();
        view.setActivated(true);

        clearFaultsBtn.setVisibility(View.INVISIBLE);
        resetFaultsBtn.setVisibility(View.INVISIBLE);
        CCDTDiagApp.hideKeyboard(this);
        switch (view.getId()) {
            case R.id.btnVehicle:
                clickedItem = "Car";
                loadFragment(new ContainerFragment(), "Car", R.id.centerinside);
                break;
            case R.id.btnFault:
                clickedItem = "Fault";
                loadFragment(new ContainerFragment(), "Fault", R.id.centerinside);
                break;
            case R.id.btnBattery:
                clickedItem = "BMS";
                loadFragment(new ContainerFragment(), "BMS", R.id.centerinside);
                break;
            case R.id.btnConfig:
                // As in callHomeAction, screens without periodic data first unsubscribe.
                AppUtility.sendUnsubscribeRequest();
                clickedItem = "Config";
                loadFragment(new CustomConfig(), "CustomConfig", R.id.centerinside);
                break;
            case R.id.btnWrite:
                clickedItem = "Write";
                loadFragment(new WriteConfig(), "WriteConfig", R.id.centerinside);
                break;
            case R.id.btnGraph:
                clickedItem = "Graph";
                loadFragment(new GraphFragment(), "Graph", R.id.centerinside);
                break;
            case R.id.btn_subhomevcm:
                clickedItem = "VCM";
                loadFragment(new ContainerFragment(), "VCM", R.id.centerinside);
                break;

            case R.id.btn_subhomemcu:
                clickedItem = "MCU";
                loadFragment(new ContainerFragment(), "MCU", R.id.centerinside);
                break;

            case R.id.btnAppSettings:
                AppUtility.sendUnsubscribeRequest();
                clickedItem = "Settings";
                loadFragment(new ContainerFragment(), "Settings", R.id.centerinside);
                break;
            case R.id.btnUpgrade:
                AppUtility.sendUnsubscribeRequest();
                clickedItem = "Upgrade";
                loadFragment(new UpgradeFragment(), "UpgradeHome", R.id.centerinside);
                break;
        }

    }

    /**
     * Called by each fragment load; the buttons stay disabled until a "CAR_STATUS" broadcast calls
     * leftScrollEnable.
     */
    public void leftScrollDisable(){
        btnVehicle.setClickable(false);
        btnBattery.setClickable(false);
        btnFault.setClickable(false);
        btnConfig.setClickable(false);
        btnWrite.setClickable(false);
        btnGraph.setClickable(false);
        btnUpgrade.setClickable(false);
        btn_subhomevcm.setClickable(false);
        btn_subhomemcu.setClickable(false);
        btnAppSettings.setClickable(false);


        btnVehicle.setEnabled(false);
        btnBattery.setEnabled(false);
        btnFault.setEnabled(false);
        btnConfig.setEnabled(false);
        btnWrite.setEnabled(false);
        btnGraph.setEnabled(false);
        btnUpgrade.setEnabled(false);
        btn_subhomevcm.setEnabled(false);
        btn_subhomemcu.setEnabled(false);
        btnAppSettings.setEnabled(false);

    }

    /**
     * Re-enables every button, then re-applies the upgrade rules, so the upgrade button may end up
     * disabled again.
     */
    public void leftScrollEnable(){
        btnVehicle.setEnabled(true);
        btnBattery.setEnabled(true);
        btnFault.setEnabled(true);
        btnConfig.setEnabled(true);
        btnWrite.setEnabled(true);
        btnGraph.setEnabled(true);
        btn_subhomevcm.setEnabled(true);
        btn_subhomemcu.setEnabled(true);
        btnAppSettings.setEnabled(true);


        btnVehicle.setClickable(true);
        btnBattery.setClickable(true);
        btnFault.setClickable(true);
        btnConfig.setClickable(true);
        btnWrite.setClickable(true);
        btnGraph.setClickable(true);
        btn_subhomevcm.setClickable(true);
        btn_subhomemcu.setClickable(true);
        btnAppSettings.setClickable(true);

        // Enabled first so upgradeFeatureAvailabilityCheck alone decides its final state.
        btnUpgrade.setEnabled(true);
        btnUpgrade.setClickable(true);
        upgradeFeatureAvailabilityCheck();
    }

    /**
     * True if at least one side button is enabled. For example, after leftScrollEnable with the
     * upgrade button disabled by its rules, the others are enabled, so this returns true.
     */
    public boolean checkForClickableOfButtons(){
        return btnVehicle.isEnabled() ||
                btnBattery.isEnabled() ||
                btnFault.isEnabled() ||
                btnConfig.isEnabled() ||
                btnWrite.isEnabled() ||
                btnGraph.isEnabled() ||
                btnUpgrade.isEnabled() ||
                btn_subhomevcm.isEnabled() ||
                btn_subhomemcu.isEnabled() ||
                btnAppSettings.isEnabled();
    }

    private Button buttonthreedot;

    /**
     * A tag containing "Upgrade" sets isDualVCMDetected, which keeps the receiver from showing the
     * dual-VCM popup while an upgrade pane is open; any other tag clears it. Side buttons are
     * locked until the next "CAR_STATUS".
     */
    public void loadFragment(Fragment fragment, String tag, int frameId) {
        try {
            if(tag.contains("Upgrade")) {
                cleanAllButtonStates();
                AppConstant.isDualVCMDetected = true;
                btnUpgrade.setActivated(true);
            }else
                AppConstant.isDualVCMDetected = false;

            // Resets the container pause marker so onPause does not treat the new fragment as
            // paused.
            ContainerFragment.isContainerPaused = false;
            leftScrollDisable();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Bundle bundle = new Bundle();
            // The tag doubles as the "homepage" argument that tells the fragment which section to
            // show.
            bundle.putString("homepage", tag);
            fragment.setArguments(bundle);
            // Nothing is added to the back stack, so Back does not step through earlier sections.
            ft.replace(frameId, fragment, tag);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();
        }catch (Exception ex){
            FileWrite.Log(ex.getMessage()+FileWrite.limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe",
                    "Exception"+" - loadFragment - SubHome", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Called by ContainerFragment when a page within the current section is shown.
     */
    @Override
    public void sendPageNumber(int position, String clickedItem) {
        sendPageRequest(position, clickedItem);
    }

    /**
     * Builds one request per section and page index. Fault pages each use their own command; BMS,
     * MCU, VCM and Car pages use READ_GROUP with a group name at AppConstant.PERIODICITY. An
     * unknown section sends nothing.
     */
    private  void sendPageRequest(int position, String clickedItem){

        try {
            AppConstant.isDualVCMDetected = false;
            Context applicationContext = getApplicationContext();

            // Leaving the share page pops it off the back stack before the new request is sent.
            if (AppConstant.isSharePageOpened) {
                AppConstant.isSharePageOpened = false;
                FragmentManager fragmentManager = getSupportFragmentManager();
                if (fragmentManager != null) {
                    fragmentManager.popBackStack();
                }
            }

            // Only the Fault section shows the clear and reset buttons.
            if (clickedItem.equals("Fault")) {
                clearFaultsBtn.setVisibility(View.VISIBLE);
                resetFaultsBtn.setVisibility(View.VISIBLE);
                ArrayList<Object> faultDelaytime = new ArrayList<>();
                faultDelaytime.add(30);
                switch (position) {
                    case 0: // active faults
                        // The periodic active-fault request is skipped while a fault attribute
                        // download is the outstanding response, so that response marker is not
                        // overwritten.
                        if (!PrefManager.getStringDefault("ResponseFor", CCDTDiagApp.getAppContext()).equals("Fault_Attribute_Download")) {
                            PrefManager.setStringDefaults("ResponseFor", "ActiveFault", CCDTDiagApp.getAppContext());
                            CCDTReqAndResUtilities.setRequestParametersForActiveFaults(AppConstant.PERIODICITY, getApplicationContext());
                        }
                        break;
                    case 1: // all faults
                        // Pages 1 to 3 are one-shot lists: they use periodicity 0 and are sent
                        // straight away.
                        PrefManager.setStringDefaults("ResponseFor", "FAULTLIST_ALL_COMMAND_ID", CCDTDiagApp.getAppContext());
                        RequestParams.getRequestParams(getApplicationContext()).setRequestParams(FAULTLIST_ALL, "", 0);
                        AppUtility.sendRequestToService(applicationContext);
                        break;
                    case 2: // faults since reset
                        PrefManager.setStringDefaults("ResponseFor", "FAULTLIST_SINCE_RESET_COMMAND_ID", CCDTDiagApp.getAppContext());
                        RequestParams.getRequestParams(getApplicationContext()).setRequestParams(FAULTLIST_SINCE_RESET, "", 0);
                        AppUtility.sendRequestToService(applicationContext);
                        break;
                    case 3: // fault snapshot
                        PrefManager.setStringDefaults("ResponseFor", "FAULT_SNAPSHOT_LIST_COMMAND_ID", CCDTDiagApp.getAppContext());
                        RequestParams.getRequestParams(getApplicationContext()).setRequestParams(SNAPSHOT_LIST, "", 0);
                        AppUtility.sendRequestToService(applicationContext);
                        break;
                }
            } else if (clickedItem.equals("BMS")) {
                // For these two car types every BMS page reads the usage group; for example, page
                // 0 is mapped to 2 and requests "BMSUsageId".
                if(AppConstant.CARTYPE.equals(AppConstant.FLAGolf) || AppConstant.CARTYPE.equals(AppConstant.CRU_LA))
                    position = 2;
                switch (position) {
                    case 0:
                        RequestParams.getRequestParams(applicationContext).setRequestParams(READ_GROUP, "BMSGeneralId", AppConstant.PERIODICITY);
                        break;
                    case 1:
                        RequestParams.getRequestParams(applicationContext).setRequestParams(READ_GROUP, "BMSAboutId", AppConstant.PERIODICITY);
                        break;
                    case 2:
                        RequestParams.getRequestParams(applicationContext).setRequestParams(READ_GROUP, "BMSUsageId", AppConstant.PERIODICITY);
                        break;
                }
                // Sent after the switch even when the position matched no case; in that case no
                // parameters are set here before sending.
                AppUtility.sendRequestToService(applicationContext);
            } else if (clickedItem.equals("MCU")) {
                // MCU pages 0 to 2 map to the general, about and usage groups.
                switch (position) {
                    case 0:
                        RequestParams.getRequestParams(applicationContext).setRequestParams(READ_GROUP, "MCUGeneralId", AppConstant.PERIODICITY);
                        break;
                    case 1:
                        RequestParams.getRequestParams(applicationContext).setRequestParams(READ_GROUP, "MCUAboutId", AppConstant.PERIODICITY);
                        break;
                    case 2:
                        RequestParams.getRequestParams(applicationContext).setRequestParams(READ_GROUP, "MCUUsageId", AppConstant.PERIODICITY);
                        break;

                }
                AppUtility.sendRequestToService(applicationContext);
            } else if (clickedItem.equals("VCM")) {
                // VCM has four pages, the last two being the input and output signal groups.
                switch (position) {
                    case 0:
                        RequestParams.getRequestParams(applicationContext).setRequestParams(READ_GROUP, "VCMGeneralId", AppConstant.PERIODICITY);
                        break;
                    case 1:
                        RequestParams.getRequestParams(applicationContext).setRequestParams(READ_GROUP, "VCMAboutId", AppConstant.PERIODICITY);
                        break;
                    case 2:
                        RequestParams.getRequestParams(applicationContext).setRequestParams(READ_GROUP, "VCMSignalsInputId", AppConstant.PERIODICITY);
                        break;
                    case 3:
                        RequestParams.getRequestParams(applicationContext).setRequestParams(READ_GROUP, "VCMSignalsOutputId", AppConstant.PERIODICITY);
                        break;
                }
                AppUtility.sendRequestToService(applicationContext);
            } else if (clickedItem.equals("Car")) {
                // Car has six pages, indexes 0 to 5, each reading its own group.
                switch (position) {
                    case 0:
                        RequestParams.getRequestParams(applicationContext).setRequestParams(READ_GROUP, "CarGeneralId", AppConstant.PERIODICITY);
                        break;
                    case 1:
                        RequestParams.getRequestParams(applicationContext).setRequestParams(READ_GROUP, "CarAboutId", AppConstant.PERIODICITY);
                        break;
                    case 2:
                        RequestParams.getRequestParams(applicationContext).setRequestParams(READ_GROUP, "CarConfigurationid", AppConstant.PERIODICITY);
                        break;
                    case 3:
                        RequestParams.getRequestParams(applicationContext).setRequestParams(READ_GROUP, "CarUsageId", AppConstant.PERIODICITY);
                        break;
                    case 4:
                        RequestParams.getRequestParams(applicationContext).setRequestParams(READ_GROUP, "FactoryConfiguration", AppConstant.PERIODICITY);
                        break;
                    case 5:
                        RequestParams.getRequestParams(applicationContext).setRequestParams(READ_GROUP, "EPS", AppConstant.PERIODICITY);
                        break;
                }
                AppUtility.sendRequestToService(applicationContext);
            }
        }catch(Exception ex){
            FileWrite.Log(ex.getMessage()+FileWrite.limitStackTrace(ex.getStackTrace()), "Log File", "Subscribe",
                    "Exception"+" - sendPageRequest - SubHome", CCDTDiagApp.getAppContext());
        }

    }

    /**
     * Unlike loadFragment, this leaves isDualVCMDetected and the button highlights unchanged. It
     * also passes the page to reopen and marks the fragment as coming from the share page.
     */
    public void loadFragmentAfterShare(Fragment fragment, String tag, int frameId, int faulPageIndex) {
        try{


            ContainerFragment.isContainerPaused = false;
            leftScrollDisable();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Bundle bundle = new Bundle();
            bundle.putString("homepage", tag);
            bundle.putInt("position", faulPageIndex);
            bundle.putBoolean("fromSharePage", true);
            fragment.setArguments(bundle);
            ft.replace(frameId, fragment, tag);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();
        }catch(Exception ex){
            FileWrite.Log(ex.getMessage()+FileWrite.limitStackTrace(ex.getStackTrace()),"Log File","Subscribe","Exception"+" - loadFragmentAfterShare - SubHome",CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Rebuilds the Fault container at the page that was open before sharing.
     */
    @Override
    public void sendPageNoAfterShare(int faultPageIndex) {
        Fragment fragment = new ContainerFragment();
        loadFragmentAfterShare(fragment, "Fault", R.id.centerinside, faultPageIndex);
    }

    /**
     * Registered in initView and unregistered in onDestroy.
     */
    private BroadcastReceiver subhomeMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A car status update unlocks the side buttons and is forwarded to fragments as
            // "CAR_STATUS_UI_UPDATE".
            if (intent.getAction().equals("CAR_STATUS")) {
                leftScrollEnable();
                Intent intent1 = new Intent("CAR_STATUS_UI_UPDATE");
                LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent1);

            } else if(intent.getAction().equals("DUAL_VCM_DETECTED")){
                Log.i("Dongle - Dual VCM","Detected");
                // The flag blocks the popup while an upgrade pane is open and after one popup has
                // been shown, so repeated broadcasts do not stack dialogs.
                if(!AppConstant.isDualVCMDetected){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            dualVCMDetectedPopup(getString(R.string.dual_vcm_detected), getString(R.string.dual_vcm_message));
                            // Set after the popup is requested, so later broadcasts are ignored
                            // until a tap or a non-upgrade fragment load clears the flag.
                            AppConstant.isDualVCMDetected = true;
                        }
                    });
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
       super.onDestroy();
        // The static flag is cleared so the next screen starts with popups allowed.
        AppConstant.isDualVCMDetected = false;
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).unregisterReceiver(subhomeMessageReceiver);
    }



}
