/*
 * Robolectric tests of the header shown on the home and sub pages: dongle name, part number and
 * version line, variant and the VCM connection icon. They also cover the version recommendation
 * popup and the return to the connect page when the link drops.
 */
package com.cc.ccdtdiagapp.ui.header;

import android.widget.ImageView;
import android.widget.TextView;

import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.ui.ConnectActivity;
import com.cc.ccdtdiagapp.ui.HomePage;
import com.cc.ccdtdiagapp.ui.SubHome;
import com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.DongleShadow;
import standin.HostDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DongleShadow.class)
public class HeaderTest {

    @Rule
    public final HostDriver host = new HostDriver();

    private static int icon(HostDriver host) {
        // The icon is read as the resource its background drawable was created from, so it can be
        // compared with the platform's presence drawables.
        return shadowOf(host.top().<ImageView>findViewById(R.id.vcmConnectionLost).getBackground()).getCreatedFromResId();
    }

    @Test
    public void showsTheDongleTheVersionsAndTheVcmState() throws Exception {
        host.start("stubs/vehicles/lig.json");
        HomePage home = (HomePage) host.connect();
        // The version line fills in after connect, so the checks wait until it is non-empty.
        host.waitUntil("the version line", () -> home.<TextView>findViewById(R.id.serialno).getText().length() > 0);
        assertEquals("CCDT-LiG-Demo", home.<TextView>findViewById(R.id.txtDevice).getText().toString());
        // The serial line starts with a tab and has three tabs between the part number and the VCM
        // version.
        assertEquals("\tG1 101-2002\t\t\t6.4.2", home.<TextView>findViewById(R.id.serialno).getText().toString());
        assertEquals("1", home.<TextView>findViewById(R.id.txtVariant).getText().toString());
        assertEquals(android.R.drawable.presence_online, icon(host));

        host.click(R.id.btnCar);
        host.dongle.setVcmOn(false);
        // Switching the VCM off on a sub page must turn the icon offline and show noDiagnostics.
        host.waitUntil("VCM lost", () -> icon(host) == android.R.drawable.presence_offline);
        assertEquals(host.top().getString(R.string.noDiagnostics), ShadowToast.getTextOfLatestToast());

        // A new VCM version is set before the VCM comes back, so the reconnect must return to
        // HomePage with a serial line ending in that version.
        host.dongle.state.getAsJsonObject("values").addProperty("VCM Version", "6.4.3");
        host.dongle.setVcmOn(true);
        host.waitUntil("home with the new version", () -> host.top() instanceof HomePage
                && host.top().<TextView>findViewById(R.id.serialno).getText().toString().endsWith("6.4.3"));
    }

    @Test
    public void versionCheckListsWhatDiffersFromTheTargets() throws Exception {
        host.start("stubs/vehicles/lig.json");
        HomePage home = (HomePage) host.connect();
        // The recommendation names the vehicle and lists each ECU whose version differs from its
        // target; BMS and the dongle lines must be absent.
        host.waitForText(home.getString(R.string.software_update_recommend) + " LG Gen1 Lithium");
        String screen = host.screenText();
        assertTrue(screen.contains("VCM should be updated to 6.4.3"));
        assertTrue(screen.contains("MCU should be updated to 8.0.3"));
        assertFalse(screen.contains("BMS should"));
        assertFalse(screen.contains("CCDT-Dongle should"));

        host.start("stubs/vehicles/lig.json");
        com.google.gson.JsonObject values = host.dongle.state.getAsJsonObject("values");
        // These values describe another vehicle that has an IOM, whose version must then be listed
        // against its own target.
        values.addProperty("ESS", "Vanguard Lithium");
        values.addProperty("Finalize Setting", "LTGL");
        values.addProperty("Vehicle Type", "FW");
        values.addProperty("VCM Version", "2.0.2");
        values.addProperty("MCU Version", "8.0.3");
        values.addProperty("BMS Version", "2.14.2");
        values.addProperty("IOM Version", "1.1.0");
        host.connect();
        // home belongs to the previous start but still supplies the string resource.
        host.waitForText(home.getString(R.string.software_update_recommend) + " Onward 4F LSV");
        assertTrue(host.screenText().contains("IOM should be updated to 1.1.1"));
    }

    @Test
    public void aLostLinkStopsTheServiceAndReturnsToConnect() throws Exception {
        host.start("stubs/vehicles/lig.json");
        host.connect();
        host.click(R.id.btnVCM);
        assertTrue(host.top() instanceof SubHome);
        // Dropping the dongle link must end on ConnectActivity with Dongle_Session_Closed shown
        // and the service stopped.
        host.dongle.drop();
        host.waitUntil("the connect page", () -> host.top() instanceof ConnectActivity);
        assertEquals(host.top().getString(R.string.Dongle_Session_Closed), ShadowToast.getTextOfLatestToast());
        assertFalse(CCDTReqAndRespManager.isServiceAvailable());
    }
}
