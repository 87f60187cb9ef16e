/*
 * Robolectric tests of the tabbed data pages opened from the home buttons, run with DongleShadow
 * installed as a shadow. Each test starts the host on a vehicle stub, connects and opens a page.
 * It then waits for rows whose label, value and unit are joined by newlines in the expected text.
 */
package com.cc.ccdtdiagapp.ui;

import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.google.android.material.tabs.TabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.DongleShadow;
import standin.HostDriver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DongleShadow.class)
public class ContainerFragmentTest {

    @Rule
    public final HostDriver host = new HostDriver();

    public static void selectTab(HostDriver host, int position) {
        // getTabAt returns null for a position past the last tab, so a bad position fails here
        // with a NullPointerException; settle lets the selected page load before the caller checks
        // it.
        host.top().<TabLayout>findViewById(R.id.tabLayout).getTabAt(position).select();
        host.settle();
    }

    @Test
    public void eachTabShowsItsGroupFromTheVehicleAndPeriodicReadsEndOnPause() throws Exception {
        host.start("stubs/vehicles/lig.json");
        host.connect();
        host.click(R.id.btnCar);
        host.waitForText("Speed\n12\nmph");
        // Opening the car page must start a periodic subscription on the dongle. Going back must
        // end it and leave isPrevOnePeriodicReq false.
        assertTrue(host.dongle.subscribed());
        selectTab(host, 5);
        host.waitForText("EPS Current\n3\nA");
        host.top().onBackPressed();
        host.settle();
        host.waitUntil("the unsubscribe", () -> !host.dongle.subscribed());
        assertFalse(AppConstant.isPrevOnePeriodicReq);

        // Each of the three pages is opened, switched to its second tab and closed with back
        // before the next button is clicked, since the buttons live on the home page.
        int[] buttons = {R.id.btnBMS, R.id.btnMCU, R.id.btnVCM};
        String[] secondTab = {"Cell Count\n16", "MCU Hardware\nHW2", "VCM Build\nB6402"};
        for (int i = 0; i < buttons.length; i++) {
            host.click(buttons[i]);
            selectTab(host, 1);
            host.waitForText(secondTab[i]);
            host.top().onBackPressed();
            host.settle();
        }
    }

    @Test
    public void bmsOfAnFlaCarAlwaysAsksForUsage() throws Exception {
        host.start("stubs/vehicles/lig.json");
        // The ESS value is changed before connect so the vehicle reports it while connecting.
        // Waiting for the FLA car type keeps the BMS page from opening under an earlier type.
        host.dongle.state.getAsJsonObject("values").addProperty("ESS", "AC-FLA");
        host.connect();
        host.waitUntil("the car type", () -> AppConstant.CARTYPE.equals(AppConstant.FLAGolf));
        host.click(R.id.btnBMS);
        host.waitForText("Charge Cycles\n140");
    }

    @Test
    public void settingsPageOffersTheLogSwitch() throws Exception {
        host.start("stubs/vehicles/lig.json");
        host.connect();
        host.click(R.id.btnDashboard);
        host.clickText(host.top().getString(R.string.enable_log));
        // enable_log is the settings row to click; enable_log_pref is the text that must appear
        // after the click.
        host.waitForText(host.top().getString(R.string.enable_log_pref));
    }
}
