/*
 * Gathers stateless helpers for version comparison, number and time formatting, reading JSON
 * assets and replies, and handing requests to the CCDTReqAndRespManager service. Requests go
 * through the shared RequestParams: a caller sets it, then sendRequestToService turns it into
 * intent extras, so the set must come first. The JSON helpers never throw. They log through
 * FileWrite.Log and return null, "" or false instead, so callers must check those values. Settings
 * lookups read the Settings.json asset again on every call.
 */
package com.cc.ccdtdiagapp.utilities.others;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.Toast;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager;
import com.cc.ccdtdiagapp.utilities.messagehandler.RequestParams;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager.UNSUBSCRIBE;

/**
 * Static helpers shared by the screens and the message handling.
 */
public class AppUtility {

    /**
     * Matches three dot-separated digit runs; group 1 is the major number.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");

    /**
     * Compares two dotted versions part by part. Numeric parts compare as numbers, other parts as
     * text; a missing part counts as 0 and null as "". Returns -1, 0 or 1.
     */
    public static int VersionCompare(String a, String b) {
        // Null becomes "", which splits into one empty part, so null against "1" compares "" with
        // "1" as text and returns -1.
        String[] partsA = (a == null ? "" : a.trim()).split("\\.");
        String[] partsB = (b == null ? "" : b.trim()).split("\\.");
        int length = Math.max(partsA.length, partsB.length);
        for (int i = 0; i < length; i++) {
            // Missing parts count as "0", so "1.2" and "1.2.0" compare equal.
            String partA = i < partsA.length ? partsA[i].trim() : "0";
            String partB = i < partsB.length ? partsB[i].trim() : "0";
            int result;
            // Numbers compare by value, so "1.10" is greater than "1.9" (10 > 9); "1.a" against
            // "1.b" falls back to compareTo and returns -1.
            if (partA.matches("\\d+") && partB.matches("\\d+")) {
                result = Long.compare(Long.parseLong(partA), Long.parseLong(partB));
            } else {
                result = partA.compareTo(partB);
            }
            if (result != 0) {
                // Reduces compareTo's distance to -1 or 1, so callers can test against exact
                // values.
                return result < 0 ? -1 : 1;
            }
        }
        return 0;
    }

    public static boolean containsIgnoreCase(String s, String sub) {
        // Locale.ROOT keeps the result the same on every device language. Both arguments must be
        // non-null.
        return s.toLowerCase(Locale.ROOT).contains(sub.toLowerCase(Locale.ROOT));
    }

    /** Shows getString(stringRes) + extra as a toast at the given gravity. */
    public static void showToastAtCenter(int stringRes, String extra, int duration, int gravity) {
        // Uses the application context, so the toast can be shown without an activity.
        Context context = CCDTDiagApp.getAppContext();
        Toast toast = Toast.makeText(context, context.getString(stringRes) + extra, duration);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    /** Days since 1970-01-01 as "dd/MM/yyyy" (UTC). */
    public static String msToCalendarDays(int days) {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The long literal makes the product a long. Int multiplication would overflow for dates
        // after early 1970; for example, 20000 days is 1.728e12 ms. One day gives "02/01/1970".
        return format.format(new Date(days * 86400000L));
    }

    /** Milliseconds within a day as "HH:mm:ss". */
    public static String formatHHMMSS(long ms) {
        // The remainder drops whole days, so 90061000 ms becomes 3661 s, which prints as
        // "01:01:01".
        long seconds = (ms % 86400000L) / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    /** Big-endian int from the first 4 bytes. */
    public static int FourbyteArraytoInt(byte[] b) {
        // Masking with 0xFF stops sign extension. The bytes 00 00 01 FF give 511 instead of a
        // negative value. The array needs at least 4 bytes.
        return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
    }

    /** Upper-case hex bytes separated by single spaces, e.g. "0A 1B". */
    public static String ByteArraytoHexString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // An empty array gives "".
        for (int i = 0; i < b.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b[i] & 0xFF));
        }
        return sb.toString();
    }

    /** Adds the 16 low bits of the number in value to out as Integers 0/1, lowest bit first. */
    public static void intTo16bit(String value, Vector out) {
        // Only the low 16 bits are used. "5" adds 1,0,1 and then thirteen 0s, and "-1" adds
        // sixteen 1s from its two's complement form.
        int number = Integer.parseInt(value.trim());
        for (int i = 0; i < 16; i++) {
            out.add((number >> i) & 1);
        }
    }

    public static double mphTOkmph(double miles) {
        // Uses the exact international mile.
        return miles * 1.609344;
    }

    /** A copy of base's configuration with the font scale reset to 1.0. */
    public static Configuration applyDefaultScreenConfig(Context base) {
        // Works on a copy, so the base context's own configuration is left unchanged.
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.fontScale = 1.0f;
        return configuration;
    }

    /** The asset parsed as a JSONObject, null on failure. */
    public static JSONObject ReadActiveJSONObject(Context context, String assetName) {
        try {
            // Callers must handle null, which is returned when the asset is missing or is not
            // JSON.
            return new JSONObject(FileWrite.loadJSONFromAssetCommon(assetName));
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - ReadActiveJSONObject - AppUtility", CCDTDiagApp.getAppContext());
        }
        return null;
    }

    /**
     * The values of {"Parameters":{name:{"Value":v,"Unit":u}}} in order, as "v u" where a unit is
     * present. Null when the text does not parse.
     */
    public static Vector getParametersValues(String json) {
        Vector values = new Vector();
        try {
            // Values follow the order of the members in the JSON. For example,
            // {"Speed":{"Value":"12","Unit":"mph"},"Gear":{"Value":"D"}} gives ["12 mph","D"]. A
            // missing "Parameters" object causes an exception that ends in null.
            JsonObject parameters = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("Parameters");
            for (Map.Entry<String, JsonElement> entry : parameters.entrySet()) {
                JsonObject parameter = entry.getValue().getAsJsonObject();
                // A missing Value gives "", or " mph" if only a unit is present.
                String value = parameter.has("Value") ? parameter.get("Value").getAsString() : "";
                if (parameter.has("Unit")) {
                    value = value + " " + parameter.get("Unit").getAsString();
                }
                values.add(value);
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - getParametersValues - AppUtility", CCDTDiagApp.getAppContext());
            return null;
        }
        return values;
    }

    /** The text at section -> key of the Settings.json asset, "" when absent. */
    public static String SettingsKeyValue(String section, String key) {
        try {
            // The asset is read again on every call; a missing section or key gives "".
            JSONObject settings = new JSONObject(FileWrite.loadJSONFromAssetCommon("Settings.json"));
            JSONObject sectionObject = settings.optJSONObject(section);
            if (sectionObject != null) {
                return sectionObject.optString(key, "");
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - SettingsKeyValue - AppUtility", CCDTDiagApp.getAppContext());
        }
        return "";
    }

    public static String getStatusMessageForGenericFailure(int code) {
        // The code is used as a decimal key, so 5 looks up "5" under "Generic Status".
        return SettingsKeyValue("Generic Status", "" + code);
    }

    /**
     * True when the MCU needs a bridge flash first ("double flash"): the last "a.b.c" version in
     * the file name has another major number than mcuVersion. False when either does not parse.
     */
    public static boolean compareVersionFromUpgradeFileForDF(String upgradeFileName, String mcuVersion) {
        try {
            String fileMajor = null;
            Matcher fileMatcher = VERSION_PATTERN.matcher(upgradeFileName);
            // Keeps the last match. For "X_2.0.1.bin" with mcuVersion "1.4.7", the majors are 2
            // and 1, so the result is true; "1.9.0" against "1.4.7" gives false.
            while (fileMatcher.find()) {
                fileMajor = fileMatcher.group(1);
            }
            Matcher mcuMatcher = VERSION_PATTERN.matcher(mcuVersion);
            // A version with fewer than three parts, such as "2.0", does not match, so the result
            // is false.
            if (fileMajor == null || !mcuMatcher.find()) {
                return false;
            }
            return Integer.parseInt(fileMajor) != Integer.parseInt(mcuMatcher.group(1));
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - compareVersionFromUpgradeFileForDF - AppUtility", CCDTDiagApp.getAppContext());
        }
        return false;
    }

    /**
     * Hands the request set in RequestParams to CCDTReqAndRespManager.
     */
    public static void sendRequestToService(Context context) {
        // Reads whatever was set last, so setRequestParams must come before this call.
        RequestParams params = RequestParams.getRequestParams(context);
        Intent intent = new Intent(context, CCDTReqAndRespManager.class);
        intent.putExtra("commandId", params.getCommandId());
        intent.putExtra("dataIdGroup", params.getDataIdGroup());
        intent.putExtra("periodicity", params.getPeriodicity());
        context.startService(intent);
    }

    /**
     * Ends the periodic replies that the dongle sends.
     */
    public static void sendUnsubscribeRequest() {
        // The flag is cleared first, so later code no longer treats a periodic request as running.
        AppConstant.isPrevOnePeriodicReq = false;
        // The empty group and periodicity 0 go with UNSUBSCRIBE, since no data is asked for.
        RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).setRequestParams(UNSUBSCRIBE, "", 0);
        sendRequestToService(CCDTDiagApp.getAppContext());
    }
}
