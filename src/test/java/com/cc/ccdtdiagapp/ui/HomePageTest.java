/*
 * Robolectric tests of the home page: which buttons it enables, where each leads and which popups
 * the vehicle's state triggers. Every test starts the host on the same vehicle stub. Tests that
 * vary the vehicle edit the stub's values before connect, so the change is read while connecting.
 * The session flag and AppConstant values are static, so several tests wait on them rather than on
 * the screen.
 */
package com.cc.ccdtdiagapp.ui;

import android.widget.Button;

import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.ui.upgrade.UpgradeFragment;
import com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;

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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DongleShadow.class)
public class HomePageTest {

    @Rule
    public final HostDriver host = new HostDriver();

    /**
     * All ten home buttons; the tests check each one's enabled state against the expected value.
     */
    static final int[] BUTTONS = {R.id.btnBMS, R.id.btnCar, R.id.btnVCM, R.id.btnMCU, R.id.btnUpgrade, R.id.btnFault,
            R.id.btnConfig, R.id.btnVDU, R.id.btnDashboard, R.id.btnCharger};

    @Test
    public void homeOpensWithHeaderAndButtonsAndChargerShowsItsToast() throws Exception {
        host.start("stubs/vehicles/lig.json");
        HomePage home = (HomePage) host.connect();
        assertNotNull(home.findViewById(R.id.buttonthreedot));
        for (int button : BUTTONS)
            assertTrue(home.<Button>findViewById(button).isEnabled());
        // The charger button opens no page and only shows the development_in_progress toast.
        host.click(R.id.btnCharger);
        assertEquals(home.getString(R.string.development_in_progress), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAConnectedServiceHomeGoesToConnect() throws Exception {
        host.start("stubs/vehicles/lig.json");
        // A home page launched without connect has no service behind it and must forward to
        // ConnectActivity.
        host.launch(HomePage.class);
        assertTrue(host.top() instanceof ConnectActivity);
    }

    @Test
    public void buttonsOpenSubHomeOnTheirItemOnceASessionExists() throws Exception {
        host.start("stubs/vehicles/lig.json");
        host.connect();
        // With the session flag cleared, the next click waits for a new session, so the first Car
        // click leaves the home page on top until a session is created again.
        CCDTReqAndRespManager.isSessionCreate = false;
        host.click(R.id.btnCar);
        assertTrue(host.top() instanceof HomePage);
        host.waitUntil("a new session", () -> CCDTReqAndRespManager.isSessionCreate);
        int[] buttons = {R.id.btnBMS, R.id.btnCar, R.id.btnVCM, R.id.btnMCU, R.id.btnUpgrade, R.id.btnFault, R.id.btnConfig, R.id.btnVDU, R.id.btnDashboard};
        // Item names in button order: the VDU button reports "Write" and the dashboard button
        // reports "Settings". The charger is left out because it opens no SubHome.
        String[] items = {"BMS", "Car", "VCM", "MCU", "Upgrade", "Fault", "Config", "Write", "Settings"};
        for (int i = 0; i < buttons.length; i++) {
            host.click(buttons[i]);
            assertEquals(items[i], ((SubHome) host.top()).clickedItem);
            // Finishing SubHome and settling brings the home page back on top before the next
            // button is clicked.
            host.top().finish();
            host.settle();
        }
        // A dual VCM reported after the pages were visited must still raise its message on the
        // home page.
        host.dongle.detectDualVcm();
        host.waitForText(host.top().getString(R.string.dual_vcm_message));
    }

    @Test
    public void invalidEssWarnsAndGreysUpgrade() throws Exception {
        host.start("stubs/vehicles/lig.json");
        host.dongle.state.getAsJsonObject("values").addProperty("ESS", "Unknown ESS");
        HomePage home = (HomePage) host.connect();
        // An ESS value the app does not recognise shows invalidCarType and greys Upgrade, while
        // Car stays enabled.
        host.waitForText(home.getString(R.string.invalidCarType));
        assertFalse(home.<Button>findViewById(R.id.btnUpgrade).isEnabled());
        assertTrue(home.<Button>findViewById(R.id.btnCar).isEnabled());
    }

    @Test
    public void lowEndDongleLeavesOnlyUpgrade() throws Exception {
        host.start("stubs/vehicles/lig.json");
        host.dongle.state.addProperty("lowEndDongle", true);
        // These VCM and MCU versions equal the targets that the version check in HeaderTest names.
        host.dongle.state.getAsJsonObject("values").addProperty("VCM Version", "6.4.3");
        host.dongle.state.getAsJsonObject("values").addProperty("MCU Version", "8.0.3");
        HomePage home = (HomePage) host.connect();
        host.waitForText(home.getString(R.string.dongle_update_recommend));
        for (int button : BUTTONS)
            assertEquals(button == R.id.btnUpgrade, home.<Button>findViewById(button).isEnabled());
        host.clickText("Ok");
        assertEquals("Upgrade", ((SubHome) host.top()).clickedItem);
    }

    @Test
    public void dualVcmUpdateOpensUpgradeForReplacingTheVcm() throws Exception {
        host.start("stubs/vehicles/lig.json");
        host.dongle.state.addProperty("dualVcm", true);
        HomePage home = (HomePage) host.connect();
        host.waitForText(home.getString(R.string.dual_vcm_message));
        host.clickText("UPDATE");
        SubHome subHome = (SubHome) host.top();
        // UPDATE on the dual VCM popup must load UpgradeFragment into centerinside and set
        // forReplaceVCM.
        assertTrue(subHome.getSupportFragmentManager().findFragmentById(R.id.centerinside) instanceof UpgradeFragment);
        assertTrue(AppConstant.forReplaceVCM);
    }

    @Test
    public void backStopsTheService() throws Exception {
        host.start("stubs/vehicles/lig.json");
        // Back from the home page must land on ConnectActivity with no service left and
        // isServiceAvailable false.
        host.connect().onBackPressed();
        host.waitUntil("the connect page", () -> host.top() instanceof ConnectActivity);
        assertNull(host.service());
        assertFalse(CCDTReqAndRespManager.isServiceAvailable());
    }
}
