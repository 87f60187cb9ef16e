/*
 * Robolectric tests of the fault pages reached through the home Fault button. The pages are four
 * tabs of active faults, all faults, faults since reset and snapshots, plus the detail pages that
 * row clicks open and the clear and reset actions. Every test enters through faultPage, and
 * expected rows join a row's texts with newlines.
 */
package com.cc.ccdtdiagapp.ui.faults;

import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.ui.SubHome;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.DongleShadow;
import standin.HostDriver;

import static com.cc.ccdtdiagapp.ui.ContainerFragmentTest.selectTab;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DongleShadow.class)
public class FaultPagesTest {

    @Rule
    public final HostDriver host = new HostDriver();

    private void faultPage() throws Exception {
        host.start("stubs/vehicles/lig.json");
        host.connect();
        // The car type must be LionGolf before the Fault button is clicked, so the page opens with
        // that type already set.
        host.waitUntil("the car type", () -> AppConstant.CARTYPE.equals(AppConstant.LionGolf));
        host.click(R.id.btnFault);
    }

    @Test
    public void tabsShowActiveAllSinceResetAndSnapshotRows() throws Exception {
        faultPage();
        // Active rows read source, code, description and severity. Code 12 is in the stub but not
        // active, so isDTC12Active stays false.
        host.waitForText("MCU\n31\nMotor over temperature\nMedium");
        assertFalse(AppConstant.isDTC12Active);
        selectTab(host, 1);
        // Rows on the all-faults and since-reset tabs add two counts between the description and
        // the severity.
        host.waitForText("VCM\n12\nVCM flash memory fault\n4\n1\nHigh");
        String all = host.screenText();
        assertTrue(all.contains("MCU\n31\nMotor over temperature\n2\n2\nMedium"));
        assertTrue(all.contains("BMS\n45\nCell under voltage\n1\n0\nHigh"));
        // A code with no known description, such as 150, shows as "Unknown Fault" with its counts.
        assertTrue(all.contains("150\nUnknown Fault\n3\n3"));
        selectTab(host, 2);
        // The since-reset tab must drop the under-voltage row that the all-faults tab showed while
        // keeping the VCM flash fault.
        host.waitUntil("the since-reset list", () -> !host.screenText().contains("Cell under voltage"));
        assertTrue(host.screenText().contains("VCM flash memory fault\n4\n1"));
        selectTab(host, 3);
        // Snapshot rows hold the time, the index and the snapshot name, under a Vehicle Time
        // header.
        host.waitForText("03/10/2024:11:00:00\n1\nSnapShot 1");
        assertTrue(host.screenText().contains("Vehicle Time"));
    }

    @Test
    public void rowsOpenTheFaultAttributesAndTheSnapshotContents() throws Exception {
        faultPage();
        host.waitForText("Motor over temperature");
        host.clickText("Motor over temperature");
        host.waitForText("Occurrence Count\n2");
        String attributes = host.screenText();
        assertTrue(attributes, attributes.contains("First Occurrence Time\n24/09/2024:02:00:00"));
        // "1200 Miles" is Converter's "value unit" fallback, shown when the distance unit
        // preference is not Km; the attribute page must also omit List All.
        assertTrue(attributes.contains("Odometer At Fault\n1200 Miles"));
        assertFalse(attributes.contains("List All"));
        host.top().onBackPressed();
        host.settle();
        selectTab(host, 3);
        host.waitForText("SnapShot 1");
        host.clickText("SnapShot 1");
        // The snapshot detail shows values with their units, the fault it belongs to and its time.
        host.waitForText("Battery Voltage\n49 V");
        String snapshot = host.screenText();
        assertTrue(snapshot, snapshot.contains("MCU\nMotor over temperature"));
        assertTrue(snapshot.contains("Snap Shot Time\n03/10/2024:11:00:00"));
    }

    @Test
    public void clearFaultsAndResetCountsChangeWhatTheTabsShow() throws Exception {
        faultPage();
        host.waitForText("Motor over temperature");
        host.click(R.id.clearFaults);
        // YES confirms the clear; the same confirmation follows resetFaults below.
        host.clickText("YES");
        host.waitUntil("no active fault", () -> !host.screenText().contains("Motor over temperature"));
        // Clearing removes the fault from the active tab only; the since-reset tab still lists it
        // until a reset is confirmed.
        selectTab(host, 2);
        host.waitForText("Motor over temperature");
        host.click(R.id.resetFaults);
        host.clickText("YES");
        host.waitUntil("no fault since reset", () -> !host.screenText().contains("Motor over temperature"));
    }

    @Test
    public void backFromTheSharePageReopensTheFaultTab() throws Exception {
        faultPage();
        ((SubHome) host.top()).sendPageNoAfterShare(2);
        host.settle();
        host.waitForText("VCM flash memory fault\n4\n1");
        assertFalse(host.screenText().contains("Cell under voltage"));
    }
}
