package com.cc.ccdtdiagapp.utilities.messagehandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.ui.faults.FaultDataModel;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import standin.DongleShadow;
import standin.HostDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DongleShadow.class)
public class CCDTReqAndResUtilitiesTest {

    @Rule
    public final HostDriver host = new HostDriver();

    /** Connects to a vehicle with the given ESS and finalize setting; returns the isInvalidESS extras broadcast. */
    private List<Boolean> versionsOf(String ess, String finalizeSetting) throws Exception {
        host.start("stubs/vehicles/lig.json");
        host.dongle.state.getAsJsonObject("values").addProperty("ESS", ess);
        host.dongle.state.getAsJsonObject("values").addProperty("Finalize Setting", finalizeSetting);
        List<Boolean> invalidEss = new ArrayList<>();
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                invalidEss.add(intent.getBooleanExtra("isInvalidESS", false));
            }
        }, new IntentFilter("WARNING_ON_OUT_OF_DATE_OR_ESS_INVALID"));
        host.connect();
        host.waitUntil("the versions", () -> !invalidEss.isEmpty());
        return invalidEss;
    }

    private static String pref(String key) {
        return PrefManager.getStringDefault(key, CCDTDiagApp.getAppContext());
    }

    @Test
    public void versionResponseGivesTheCarTypeAndTheVersions() throws Exception {
        assertEquals(List.of(false), versionsOf("LG-Gen1 Lithium", "LTFF"));
        assertEquals(AppConstant.LionGolf, AppConstant.CARTYPE);
        assertEquals("306", pref("BMSVersion"));
        assertEquals("6.4.2", pref("VCMVersion"));
        assertEquals("8.0.1", pref("MCUVersion"));
        assertEquals("G11012002", pref("CarSerialNo"));
        assertEquals("1234 Miles", pref("OdometerValue"));

        assertEquals(List.of(false), versionsOf("AC-FLA", "LTFF"));
        assertEquals(AppConstant.FLAGolf, AppConstant.CARTYPE);
        assertEquals("0.1.50", pref("BMSVersion"));

        assertEquals(List.of(true), versionsOf("Unknown ESS", "LTFF"));
        assertEquals("Invalid", AppConstant.CARTYPE);
        assertFalse(AppConstant.isCartypeEnabled);
    }

    @Test
    public void utilityVehiclesAreTheFourCodesExactly() {
        assertTrue(CCDTReqAndResUtilities.isUtilityVehicle("EL"));
        assertTrue(CCDTReqAndResUtilities.isUtilityVehicle("EX"));
        assertFalse(CCDTReqAndResUtilities.isUtilityVehicle("el"));
        assertFalse(CCDTReqAndResUtilities.isUtilityVehicle(null));
    }

    @Test
    public void writtenValuesReachTheVehicleAndTheReplyReadsBack() throws Exception {
        host.start("stubs/vehicles/lig.json");
        host.connect();
        List<String> written = new ArrayList<>();
        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                written.addAll(CCDTReqAndResUtilities.loadWriteConfigResponse(intent.getStringExtra("responseBytes")));
            }
        }, new IntentFilter("WriteConfigReq"));
        HashMap<String, Integer> values = new HashMap<>();
        values.put("Speed Limit", 15);
        values.put("Reverse Buzzer", null);
        CCDTReqAndResUtilities.writeSelectedValues(values);
        host.waitUntil("the write reply", () -> !written.isEmpty());
        assertEquals(List.of("15 mph", "1"), written);
        assertEquals(15, host.dongle.state.getAsJsonObject("values").get("Speed Limit").getAsInt());
        assertEquals(1, host.dongle.state.getAsJsonObject("values").get("Reverse Buzzer").getAsInt());
    }

    @Test
    public void faultRulesForUnknownCodesAndBadInput() {
        List<FaultDataModel> faults = CCDTReqAndResUtilities.updateActiveFaults(new ArrayList<>(List.of(12, 0, 200, 7)));
        assertEquals("VCM flash memory fault", faults.get(0).getFaultDescription());
        for (int i = 1; i < 4; i++)
            assertEquals("Unknown Fault", faults.get(i).getFaultDescription());
        assertEquals(200, faults.get(2).getDtcCode());

        HashMap<String, ArrayList<Integer>> snapshots = new HashMap<>();
        snapshots.put("SnapShot_Time_Days", new ArrayList<>(List.of(1, 2)));
        snapshots.put("SnapShot_Time_Ms", new ArrayList<>(List.of(1000)));
        assertNull(CCDTReqAndResUtilities.updateFaultsSnapshotList(snapshots));

        assertEquals(List.of("", "7"), CCDTReqAndResUtilities.loadWriteConfigResponse(
                "{\"Parameters\":{\"a\":{\"Value\":\"\",\"Unit\":\"V\"},\"b\":{\"Value\":\"7\"}}}"));
        assertNull(CCDTReqAndResUtilities.loadWriteConfigResponse("{\"Parameters\":1}"));
    }
}
