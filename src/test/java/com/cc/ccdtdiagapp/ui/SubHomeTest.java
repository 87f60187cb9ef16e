/*
 * Robolectric tests of SubHome, the page with left buttons and a centre fragment. They check which
 * fragment centerinside holds by tag. They also check that the left buttons stay disabled until a
 * CAR_STATUS arrives after the VCM is switched off. Finally, they check that the dual VCM popup
 * and the car type take effect on this page too.
 */
package com.cc.ccdtdiagapp.ui;

import android.widget.Button;

import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.ui.upgrade.UpgradeFragment;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.DongleShadow;
import standin.HostDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DongleShadow.class)
public class SubHomeTest {

    @Rule
    public final HostDriver host = new HostDriver();

    @Test
    public void leftButtonsWaitForCarStatusThenSwitchPages() throws Exception {
        host.start("stubs/vehicles/lig.json");
        host.connect();
        host.click(R.id.btnCar);
        SubHome subHome = (SubHome) host.top();
        // The Car button on home must open SubHome with the fragment tagged "Car", and Fault is
        // still disabled at this point.
        assertEquals("Car", subHome.getSupportFragmentManager().findFragmentById(R.id.centerinside).getTag());
        assertFalse(subHome.<Button>findViewById(R.id.btnFault).isEnabled());
        // Switching the VCM off leads to the CAR_STATUS that enables the left buttons; waiting on
        // Fault avoids clicking it while it is still disabled.
        host.dongle.setVcmOn(false);
        host.waitUntil("CAR_STATUS", () -> subHome.<Button>findViewById(R.id.btnFault).isEnabled());
        host.click(R.id.btnFault);
        assertEquals("Fault", subHome.getSupportFragmentManager().findFragmentById(R.id.centerinside).getTag());
        // After the switch to the Fault page, the Vehicle button is expected to be disabled.
        assertFalse(subHome.<Button>findViewById(R.id.btnVehicle).isEnabled());
    }

    @Test
    public void dualVcmPopupOpensUpgradeInReplaceVcmMode() throws Exception {
        host.start("stubs/vehicles/lig.json");
        host.connect();
        host.click(R.id.btnBMS);
        SubHome subHome = (SubHome) host.top();
        // The dual VCM is raised only after SubHome is open, so the popup must appear over this
        // page, and its UPDATE must swap centerinside to UpgradeFragment.
        host.dongle.detectDualVcm();
        host.waitForText(subHome.getString(R.string.dual_vcm_message));
        host.clickText("UPDATE");
        assertTrue(subHome.getSupportFragmentManager().findFragmentById(R.id.centerinside) instanceof UpgradeFragment);
        assertTrue(AppConstant.forReplaceVCM);
    }

    @Test
    public void upgradeStaysGreyForAnInvalidCarType() throws Exception {
        host.start("stubs/vehicles/lig.json");
        // An empty Finalize Setting makes the car type "Invalid"; waiting for it before clicking
        // Car means SubHome opens with that type.
        host.dongle.state.getAsJsonObject("values").addProperty("Finalize Setting", "");
        host.connect();
        host.waitUntil("the car type", () -> AppConstant.CARTYPE.equals("Invalid"));
        host.click(R.id.btnCar);
        SubHome subHome = (SubHome) host.top();
        host.dongle.setVcmOn(false);
        host.waitUntil("CAR_STATUS", () -> subHome.<Button>findViewById(R.id.btnFault).isEnabled());
        // Even after CAR_STATUS enables Fault, Upgrade must stay disabled for the invalid car
        // type.
        assertFalse(subHome.<Button>findViewById(R.id.btnUpgrade).isEnabled());
    }
}
