/*
 * Picks a display format from the unit name, compared without regard to case. Time units go to
 * AppUtility's formatters, and miles are converted only when the saved distance unit preference is
 * Km. Every other pair, including miles under any other preference, falls through to "value unit".
 */
package com.cc.ccdtdiagapp.utilities.parser;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;

import java.text.DecimalFormat;

/**
 * Turns a raw value and its unit into display text.
 */
public class Converter {

    /**
     * "Ms" gives "HH:mm:ss", "Days" a calendar date, "Miles" kilometres when the distance unit is
     * "Km"; anything else is "value unit".
     */
    public static String UnitConverter(String unit, String value) {
        if (unit.equalsIgnoreCase("Ms")) {
            return AppUtility.formatHHMMSS(Long.parseLong(value));
        } else if (unit.equalsIgnoreCase("Days")) {
            return AppUtility.msToCalendarDays(Integer.parseInt(value));
        } else if (unit.equalsIgnoreCase("Miles")) {
            String distanceUnit = PrefManager.getPrefManager(CCDTDiagApp.getAppContext()).getDistanceUnit();
            if (distanceUnit.trim().equalsIgnoreCase("Km")) {
                double distanceInKm = AppUtility.mphTOkmph(Double.parseDouble(value));
                // "##.##" keeps at most two fraction digits and drops trailing zeros, so 16.0934
                // becomes "16.09 Km" and 20.0 becomes "20 Km"; the integer part is not limited to
                // two digits.
                return new DecimalFormat("##.##").format(distanceInKm) + " Km";
            }
        }
        return value + " " + unit;
    }
}
