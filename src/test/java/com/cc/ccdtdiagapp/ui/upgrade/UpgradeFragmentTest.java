package com.cc.ccdtdiagapp.ui.upgrade;

import android.preference.PreferenceManager;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.ui.HomePage;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.DongleShadow;
import standin.HostDriver;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DongleShadow.class)
public class UpgradeFragmentTest {

    @Rule
    public final HostDriver host = new HostDriver();

    private JsonObject values;

    private void connect(String ess, String finalizeSetting, String vehicleType) throws Exception {
        host.start("stubs/vehicles/lig.json");
        values = host.dongle.state.getAsJsonObject("values");
        values.addProperty("ESS", ess);
        values.addProperty("Finalize Setting", finalizeSetting);
        values.addProperty("Vehicle Type", vehicleType);
        host.connect();
        host.waitUntil("the car type", () -> AppConstant.isCartypeEnabled);
    }

    /** Opens Upgrade from the home page and lists the files. */
    private List<String> fileList() {
        host.click(R.id.btnUpgrade);
        host.click(R.id.btn_fileDownload);
        waitForListAndVersions();
        List<String> files = new ArrayList<>();
        RadioGroup group = host.top().findViewById(R.id.fileListRadioGroup);
        for (int i = 0; i < group.getChildCount(); i++)
            files.add(((TextView) group.getChildAt(i)).getText().toString());
        return files;
    }

    private void waitForListAndVersions() {
        host.waitUntil("the file list and the versions", () -> host.top().<RadioGroup>findViewById(R.id.fileListRadioGroup).getChildCount() > 0
                && AppConstant.upgradeStatus == AppConstant.UPGRADE_STATE.NONE);
    }

    private void upgrade(String file) {
        host.clickText(file);
        host.click(R.id.btn_Upgrade);
    }

    private String text(int id) {
        return host.top().<TextView>findViewById(id).getText().toString();
    }

    @Test
    public void listDependsOnTheCarTypeAndAsksForItWithTheVcmOff() throws Exception {
        connect("LG-Gen1 Lithium", "LTFF", "G1");
        File engg = new File(CCDTDiagApp.getAppContext().getCacheDir(), "engg");
        engg.mkdirs();
        new File(engg, "VCM_9.9.9.zip").createNewFile();
        new File(engg, "notes.zip").createNewFile();
        PreferenceManager.getDefaultSharedPreferences(CCDTDiagApp.getAppContext()).edit().putString("enggParentRoot", engg.toURI().toString()).apply();
        assertEquals(List.of("CCDT dongle [LiG] 3.0.9.zip", "MCU [LiG] 8.0.3.zip", "VCM [LiG] 6.4.3.zip", "[Engg] VCM_9.9.9.zip"),
                fileList().stream().sorted().collect(java.util.stream.Collectors.toList()));
        host.waitForText(host.top().getString(R.string.vehicleSoftware) + "\t:\t6.4.2");

        host.dongle.state.addProperty("silent", true);
        host.click(R.id.btn_fileDownload);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        host.settle();
        assertEquals(AppConstant.UPGRADE_STATE.NONE, AppConstant.upgradeStatus);
        assertFalse(host.screenText().contains(host.top().getString(R.string.wait)));
        host.dongle.state.remove("silent");

        host.dongle.setVcmOn(false);
        host.waitUntil("the VCM off", () -> !AppConstant.VCM_STATUS_ON);
        host.click(R.id.btn_fileDownload);
        host.clickText("Onward 4F LSV");
        host.clickText(host.top().getString(R.string.ok));
        host.waitForText("VIO [FFWD-LSV] IOM [FFWD-LSV] 1.1.1.zip");
        assertEquals(AppConstant.FFWD_LSV, AppConstant.CARTYPE);
    }

    @Test
    public void vcmImageIsFlashedAndTheNewVersionShown() throws Exception {
        connect("LG-Gen1 Lithium", "LTFF", "G1");
        fileList();
        host.dongle.state.getAsJsonArray("activeFaults").add(12);
        upgrade("VCM [LiG] 6.4.3.zip");
        host.waitForText(host.top().getString(R.string.vcmUpdateWarning));
        host.clickText(host.top().getString(R.string.ok));

        host.dongle.state.add("activeFaults", new com.google.gson.JsonArray());
        host.click(R.id.btn_Upgrade);
        host.waitForText(host.top().getString(R.string.upgradeCompleted));
        assertEquals("6.4.3", values.get("VCM Version").getAsString());
        host.clickText("Ok");
        host.waitForText(host.top().getString(R.string.vehicleSoftware) + "\t:\t6.4.3");
        waitForListAndVersions();
        upgrade("VCM [LiG] 6.4.3.zip");
        host.waitForText(host.top().getString(R.string.sameImageExists));
        assertEquals(AppConstant.UPGRADE_STATE.NONE, AppConstant.upgradeStatus);
    }

    @Test
    public void mcuFileSendsOsThenAppAndABridgeFirstWhenTheMajorVersionChanges() throws Exception {
        connect("LG-Gen1 Lithium", "LTFF", "G1");
        host.dongle.state.addProperty("packetDelayMs", 60);
        fileList();
        upgrade("MCU [LiG] 8.0.3.zip");
        host.waitForText(host.top().getString(R.string.mcuOsPacketsTransferInfo));
        host.waitForText(host.top().getString(R.string.mcuAppPacketsTransferInfo));
        host.waitForText(host.top().getString(R.string.upgradeCompleted));
        assertEquals("8.0.3", values.get("MCU Version").getAsString());
        host.clickText("Ok");

        values.addProperty("MCU Version", "7.5.1");
        host.click(R.id.btn_fileDownload);
        host.waitForText("7.5.1");
        waitForListAndVersions();
        upgrade("MCU [LiG] 8.0.3.zip");
        host.clickText(host.top().getString(R.string.ok));
        host.waitForText("MCU Bridge update is complete. Proceeding with the MCU update...");
        assertEquals("7.5.1", values.get("MCU Version").getAsString());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        host.waitForText(host.top().getString(R.string.upgradeCompleted));
        assertEquals("8.0.3", values.get("MCU Version").getAsString());
    }

    @Test
    public void imageAfterAnMcuUpgradeIsSentAsItself() throws Exception {
        connect("LG-Gen1 Lithium", "LTFF", "G1");
        fileList();
        upgrade("MCU [LiG] 8.0.3.zip");
        host.waitForText(host.top().getString(R.string.upgradeCompleted));
        host.clickText("Ok");
        waitForListAndVersions();
        upgrade("VCM [LiG] 6.4.3.zip");
        host.waitForText(host.top().getString(R.string.upgradeCompleted));
        assertEquals("6.4.3", values.get("VCM Version").getAsString());
        assertEquals(1, host.dongle.partsReceived);
    }

    @Test
    public void bmsImageWaitsForTheBmsVersionsAndIomFlashes() throws Exception {
        connect("Vanguard Lithium", "LTGL", "FW");
        assertEquals(AppConstant.FFWD_LSV, AppConstant.CARTYPE);
        fileList();
        upgrade("BMS [FFWD-LSV] 2.14.2.zip");
        host.waitForText(host.top().getString(R.string.bmsUpdateWarning));
        host.clickText(host.top().getString(R.string.ok));
        values.addProperty("BMS HW Version", "0");
        host.click(R.id.btn_Upgrade);
        host.waitForText(host.top().getString(R.string.upgradeCompleted));
        assertEquals("2.14.2", values.get("BMS Version").getAsString());
        host.clickText("Ok");
        waitForListAndVersions();
        upgrade("VIO [FFWD-LSV] IOM [FFWD-LSV] 1.1.1.zip");
        host.waitForText(host.top().getString(R.string.upgradeCompleted));
        assertEquals("1.1.1", values.get("IOM Version").getAsString());
    }

    @Test
    public void nackAndCorruptedFileEndTheUpgradeWithTheirMessage() throws Exception {
        connect("LG-Gen1 Lithium", "LTFF", "G1");
        fileList();
        host.dongle.state.addProperty("nack", 35);
        host.dongle.state.add("errorCodes", new com.google.gson.Gson().toJsonTree(new int[]{1, 2, 3}));
        upgrade("VCM [LiG] 6.4.3.zip");
        host.waitForText("The ECU rejected the image.\nCode - 2.1.3");

        connect("LG-Gen1 Lithium", "LTFF", "G1");
        fileList();
        File zip = new File(CCDTDiagApp.getAppContext().getFilesDir(), "bin/download/VCM_6.4.3.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("VCM_6.4.3.hex"));
            out.write(new byte[600]);
        }
        upgrade("VCM [LiG] 6.4.3.zip");
        host.waitForText(host.top().getString(R.string.ecuFileCorrupted));
        assertEquals("6.4.2", values.get("VCM Version").getAsString());
    }

    @Test
    public void pageIsFreeAfterARefusalAndADongleStoredImageIsInstalled() throws Exception {
        connect("LG-Gen1 Lithium", "LTFF", "G1");
        fileList();
        host.dongle.state.addProperty("nack", 37);
        upgrade("VCM [LiG] 6.4.3.zip");
        host.waitForText("Battery voltage is too low for an upgrade.");
        host.clickText(host.top().getString(R.string.ok));
        host.dongle.state.remove("nack");
        host.click(R.id.btn_Upgrade);
        host.waitForText(host.top().getString(R.string.upgradeCompleted));
        assertEquals("6.4.3", values.get("VCM Version").getAsString());
        host.clickText("Ok");
        waitForListAndVersions();

        host.dongle.state.addProperty("nack", 26);
        upgrade("VCM [LiG] 6.4.3.zip");
        host.waitUntil("the NACK", () -> AppConstant.upgradeStatus == AppConstant.UPGRADE_STATE.RECEIVED_HEADER_RESPONSE);
        host.clickText(host.top().getString(R.string.cancel));
        host.clickText(host.top().getString(R.string.upgradeCancel));
        host.waitUntil("the cancel", () -> AppConstant.upgradeStatus == AppConstant.UPGRADE_STATE.NONE);

        host.dongle.state.addProperty("nack", 28);
        host.dongle.state.addProperty("flashStepMs", 300);
        values.addProperty("VCM Version", "6.4.2");
        upgrade("VCM [LiG] 6.4.3.zip");
        host.waitForText(host.top().getString(R.string.imageAlreadyExists));
        host.waitForText(host.top().getString(R.string.upgradeCompleted));
        assertEquals("6.4.3", values.get("VCM Version").getAsString());
    }

    @Test
    public void cancelIsAcceptedDuringTheTransferAndRejectedOnceFlashing() throws Exception {
        connect("LG-Gen1 Lithium", "LTFF", "G1");
        host.dongle.state.addProperty("packetDelayMs", 100);
        host.dongle.state.addProperty("flashStepMs", 2000);
        fileList();
        upgrade("VCM [LiG] 6.4.3.zip");
        host.waitForText(host.top().getString(R.string.packetsTransferringMsg));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.clickText(host.top().getString(R.string.cancel));
        host.clickText(host.top().getString(R.string.upgradeCancel));
        host.waitUntil("the cancel", () -> AppConstant.upgradeStatus == AppConstant.UPGRADE_STATE.NONE);
        assertFalse(new File(CCDTDiagApp.getAppContext().getFilesDir(), "bin/download/VCM_6.4.3.hex").exists());

        upgrade("VCM [LiG] 6.4.3.zip");
        host.waitForText(host.top().getString(R.string.packetsTransferringMsg));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.clickText(host.top().getString(R.string.cancel));
        host.waitUntil("the flashing", () -> host.dongle.flashing);
        host.clickText(host.top().getString(R.string.upgradeCancel));
        host.waitUntil("the rejection", () -> host.top().getString(R.string.cancelRejected).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        host.waitForText(host.top().getString(R.string.upgradeCompleted));
    }

    @Test
    public void replaceVcmModeListsOnlyTheReplacementImages() throws Exception {
        host.start("stubs/vehicles/lig.json");
        host.dongle.state.addProperty("dualVcm", true);
        host.connect();
        host.waitForText(host.top().getString(R.string.dual_vcm_message));
        host.clickText("UPDATE");
        host.waitForText("VCM_2.0.2.zip");
        RadioGroup group = host.top().findViewById(R.id.fileListRadioGroup);
        assertEquals(1, group.getChildCount());
        assertFalse(host.top().findViewById(R.id.versionLayout).isShown());
    }

    @Test
    public void staleFilesAreWarnedAboutOnOpening() throws Exception {
        host.start("stubs/vehicles/lig.json");
        PrefManager.setLongDefaults("LAST_INTERNET_ACCESS", System.currentTimeMillis() - 31 * 24 * 3600 * 1000L, CCDTDiagApp.getAppContext());
        shadowOf(CCDTDiagApp.getAppContext().getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        host.connect();
        host.click(R.id.btnUpgrade);
        host.waitForText(host.top().getString(R.string.staleUpgradeWarning));
    }

    @Test
    public void homeReopenedDuringAnUpgradeShowsProgressNackAndCompletion() throws Exception {
        connect("LG-Gen1 Lithium", "LTFF", "G1");
        host.dongle.state.addProperty("flashStepMs", 300);
        host.dongle.state.addProperty("nack", 43);
        fileList();
        upgrade("VCM [LiG] 6.4.3.zip");
        host.waitUntil("the flashing", () -> host.dongle.flashing);
        host.dongle.setVcmOn(false);
        host.dongle.setVcmOn(true);
        host.waitUntil("home", () -> host.top() instanceof HomePage);
        host.waitForText("Upgrade retry in progress.");
        host.waitForText(host.top().getString(R.string.upgradePercentage));
        host.waitForText(host.top().getString(R.string.upgradeCompleted));
        host.clickText("Ok");
        host.waitUntil("the new version", () -> text(R.id.serialno).endsWith("6.4.3"));
    }
}
