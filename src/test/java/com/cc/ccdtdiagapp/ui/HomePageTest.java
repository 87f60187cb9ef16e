package com.cc.ccdtdiagapp.ui;

import android.widget.Button;

import com.cc.ccdtdiagapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.DongleShadow;
import standin.HostDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DongleShadow.class)
public class HomePageTest {

    @Test
    public void homeOpensWithHeaderAndButtonsAndChargerShowsItsToast() throws Exception {
        HostDriver host = new HostDriver("stubs/vehicles/lig.json");
        HomePage home = (HomePage) host.connect();
        assertNotNull(home.findViewById(R.id.buttonthreedot));
        int[] buttons = {R.id.btnBMS, R.id.btnCar, R.id.btnVCM, R.id.btnMCU, R.id.btnUpgrade, R.id.btnFault,
                R.id.btnConfig, R.id.btnVDU, R.id.btnDashboard, R.id.btnCharger};
        for (int button : buttons)
            assertTrue(home.<Button>findViewById(button).isEnabled());
        host.click(R.id.btnCharger);
        assertEquals(home.getString(R.string.development_in_progress), ShadowToast.getTextOfLatestToast());
    }
}
