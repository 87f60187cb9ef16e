/*
 * Robolectric tests of the header's three-dot menu and of the app version checks. They cover the
 * version toasts, sharing and clearing logs, the password dialog that turns logging on, the
 * warning after a long time offline and the effect of a newer store version. Menu items are fired
 * straight through the popup's listener, and log files are checked at fixed paths under the app's
 * files directory.
 */
package com.cc.ccdtdiagapp.ui.header;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.ui.HomePage;
import com.cc.ccdtdiagapp.ui.SubHome;
import com.cc.ccdtdiagapp.utilities.appupdatemanager.AppUpdateChecker;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.DongleShadow;
import standin.HostDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DongleShadow.class)
public class HeaderMenuTest {

    @Rule
    public final HostDriver host = new HostDriver();

    private final File filesDir = CCDTDiagApp.getAppContext().getFilesDir();

    private void menu(int item) {
        host.click(R.id.buttonthreedot);
        // ShadowPopupMenu returns the last shown popup, so the click just above must open the menu
        // before its listener is fetched.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calling the listener with the item picks it without touching the popup's list; settle
        // lets the result show before the caller checks it.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        host.settle();
    }

    private static void setInternet(boolean on) {
        ConnectivityManager manager = CCDTDiagApp.getAppContext().getSystemService(ConnectivityManager.class);
        // Only the offline case is simulated, by clearing the active network; true leaves
        // connectivity as it was.
        if (!on)
            shadowOf(manager).setActiveNetworkInfo(null);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void menuShowsTheVersionsAndSharesOrClearsTheLogs() throws Exception {
        host.start("stubs/vehicles/lig.json");
        // Logging is turned on before connect, so the session traffic is written to the diagnostic
        // log that share encrypts.
        PrefManager.enableLogging(true, CCDTDiagApp.getAppContext());
        HomePage home = (HomePage) host.connect();
        menu(R.id.action_settings);
        assertEquals("App version: 1.0", toast());
        menu(R.id.action_dongle);
        assertEquals("Dongle version: 3.0.8", toast());
        menu(R.id.action_hw);
        assertEquals("HW version: HW V2", toast());
        menu(R.id.action_btfw);
        assertEquals("BT FW version: 2", toast());

        menu(R.id.action_share);
        host.clickText("Share");
        File encrypted = new File(filesDir, "subscribe/DiagAppLog_ccdt.txt");
        assertTrue(encrypted.exists());
        // ISO-8859-1 maps every byte to one char, so the search covers the raw file bytes, and the
        // plain request text must not be found in them.
        assertFalse(new String(Files.readAllBytes(encrypted.toPath()), "ISO-8859-1").contains("Session Request"));
        // The first launched intent is the share chooser. Its EXTRA_INTENT is the ACTION_SEND
        // whose stream URI uses the app's content authority.
        Intent send = host.otherApps.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.cc.ccdtdiagapp.provider", send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getAuthority());

        // With logging off and the diagnostic log removed, share must encrypt the upgrade log
        // instead.
        PrefManager.enableLogging(false, CCDTDiagApp.getAppContext());
        new File(filesDir, "subscribe/DiagAppLog.txt").delete();
        new File(filesDir, "upgrade").mkdirs();
        Files.write(new File(filesDir, "upgrade/UpgradeLog.txt").toPath(), "VCM image sent".getBytes());
        menu(R.id.action_share);
        host.clickText("Share");
        assertTrue(new File(filesDir, "upgrade/UpgradeLog_ccdt.txt").exists());
        PrefManager.enableLogging(true, CCDTDiagApp.getAppContext());

        // With no network, the Share click must show sharingWithOutInternet.
        setInternet(false);
        menu(R.id.action_share);
        host.clickText("Share");
        assertEquals(home.getString(R.string.sharingWithOutInternet), toast());

        menu(R.id.action_clear);
        host.clickText(home.getString(R.string.ok));
        // Clear must delete the diagnostic log; with logging then off, share shows fileNotfound
        // and no Share dialog is clicked.
        assertFalse(new File(filesDir, "subscribe/DiagAppLog.txt").exists());
        PrefManager.enableLogging(false, CCDTDiagApp.getAppContext());
        menu(R.id.action_share);
        assertEquals(home.getString(R.string.fileNotfound), toast());
    }

    @Test
    public void logSwitchOnTheSettingsPageWantsThePassword() throws Exception {
        host.start("stubs/vehicles/lig.json");
        host.connect();
        host.click(R.id.btnDashboard);
        host.clickText(host.top().getString(R.string.enable_log));
        EditText password = ShadowDialog.getLatestDialog().findViewById(R.id.userInputPassword);
        // A wrong entry sets "password mismatch" as the field error and leaves logging off. The
        // log_password string resource is accepted, turns logging on and dismisses the dialog.
        password.setText("guess");
        host.clickText(host.top().getString(R.string.enable));
        assertEquals("password mismatch", password.getError().toString());
        assertFalse(PrefManager.isLogEnabled(CCDTDiagApp.getAppContext()));
        password.setText(host.top().getString(R.string.log_password));
        host.clickText(host.top().getString(R.string.enable));
        assertTrue(PrefManager.isLogEnabled(CCDTDiagApp.getAppContext()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void staleVersionWarningAfterLongOfflineCanBeSnoozed() throws Exception {
        host.start("stubs/vehicles/lig.json");
        // 31 * 24 * 3600 is the int 2,678,400, and the 1000L factor makes the product a long of
        // 2,678,400,000 ms, more than an int holds; the last access is thus 31 days back.
        PrefManager.setLongDefaults("LAST_INTERNET_ACCESS", System.currentTimeMillis() - 31 * 24 * 3600 * 1000L, CCDTDiagApp.getAppContext());
        setInternet(false);
        host.connect();
        host.waitForText(host.top().getString(R.string.staleVersionWarning));
        // versionCheck with no network shows alreadyUpdatedVersion and leaves DISABLED_FOR at -1,
        // and the warning shows again on the next start.
        host.clickText(host.top().getString(R.string.versionCheck));
        assertEquals(host.top().getString(R.string.alreadyUpdatedVersion), toast());
        assertEquals(-1, PrefManager.getLongDefault("DISABLED_FOR", CCDTDiagApp.getAppContext()));

        host.start("stubs/vehicles/lig.json");
        host.connect();
        host.waitForText(host.top().getString(R.string.staleVersionWarning));
        host.clickText(host.top().getString(R.string.disable));
        // disable stores a positive DISABLED_FOR, and the third start must then not show the
        // warning.
        assertTrue(PrefManager.getLongDefault("DISABLED_FOR", CCDTDiagApp.getAppContext()) > 0);

        host.start("stubs/vehicles/lig.json");
        host.connect();
        // Waiting until the VCM version is stored lets this start get past reading versions before
        // the warning's absence is checked.
        host.waitUntil("the versions", () -> PrefManager.getStringDefault("VCMVersion", CCDTDiagApp.getAppContext()) != null);
        assertFalse(host.screenText().contains(host.top().getString(R.string.staleVersionWarning)));
    }

    @Test
    public void aNewerStoreVersionGreysUpgradeAndTheInvalidEssPopupOpensTheStore() throws Exception {
        host.start("stubs/vehicles/lig.json");
        FakeAppUpdateManager store = new FakeAppUpdateManager(CCDTDiagApp.getAppContext());
        store.setUpdateAvailable(2);
        // The fake manager reports an update with version code 2 and replaces AppUpdateChecker's
        // manager before connect, so the check during connect sees it.
        AppUpdateChecker.appUpdateManager = store;
        HomePage home = (HomePage) host.connect();
        assertTrue(PrefManager.getBooleanDefault("PLAY_STORE_VERSION_AVAILABLE", CCDTDiagApp.getAppContext()));
        // A newer store version stores PLAY_STORE_VERSION_AVAILABLE and greys Upgrade on home and
        // on SubHome alike.
        assertFalse(home.<Button>findViewById(R.id.btnUpgrade).isEnabled());
        host.click(R.id.btnCar);
        assertFalse(host.top().<Button>findViewById(R.id.btnUpgrade).isEnabled());
        assertTrue(host.top() instanceof SubHome);

        host.start("stubs/vehicles/lig.json");
        host.dongle.state.getAsJsonObject("values").addProperty("ESS", "Unknown ESS");
        host.connect();
        host.waitForText(host.top().getString(R.string.invalidCarType));
        // The update button on the invalid ESS popup must launch, as the latest intent, a store
        // details URI for the app's package.
        host.clickText(host.top().getString(R.string.ccdt_update_btn));
        assertEquals(Uri.parse("market://details?id=com.cc.ccdtdiagapp"), host.otherApps.get(host.otherApps.size() - 1).getData());
    }
}
