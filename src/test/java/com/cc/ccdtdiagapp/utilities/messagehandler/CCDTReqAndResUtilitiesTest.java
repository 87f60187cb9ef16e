package com.cc.ccdtdiagapp.utilities.messagehandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.DongleShadow;
import standin.HostDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DongleShadow.class)
public class CCDTReqAndResUtilitiesTest {

    /** Connects to a vehicle with the given ESS and finalize setting; returns the isInvalidESS extras broadcast. */
    private static List<Boolean> versionsOf(String ess, String finalizeSetting) throws Exception {
        HostDriver host = new HostDriver("stubs/vehicles/lig.json");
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
}
