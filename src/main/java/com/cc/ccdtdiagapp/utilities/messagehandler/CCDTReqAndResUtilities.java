/*
 * Turns diagnostic replies from the vehicle controller into stored preferences and into lists of
 * FaultDataModel rows for display, and starts a few outgoing requests. loadVersionResponse reads a
 * positional list of values and stores the fields through PrefManager. Until a valid type is
 * found, it also decides the global AppConstant.CARTYPE and its flags and broadcasts whether the
 * ESS was recognised. Snapshot and fault-attribute replies go from byte array to hex string and
 * through Mapper with a JSON mapping asset. The resulting entries are then walked in order,
 * pairing a days entry with a later ms entry into one row. Fault-list replies are decoded from
 * fixed byte offsets and named through the FaultDetails table in ActiveFault.json, and several
 * branches read the CARTYPE that loadVersionResponse sets.
 */
package com.cc.ccdtdiagapp.utilities.messagehandler;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.ui.faults.FaultDataModel;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.InitializeConstantVariable;
import com.cc.ccdtdiagapp.utilities.others.PrefManager;
import com.cc.ccdtdiagapp.utilities.others.TimeUtility;
import com.cc.ccdtdiagapp.utilities.others.Version;
import com.cc.ccdtdiagapp.utilities.parser.Converter;
import com.cc.ccdtdiagapp.utilities.parser.Mapper;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONObject;

import static com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager.FAULTLIST_ALL;
import static com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager.FAULTLIST_SINCE_RESET;
import static com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager.READ_GROUP;
import static com.cc.ccdtdiagapp.utilities.messagehandler.CCDTReqAndRespManager.WRITE;

/**
 * Holds only static methods and no fields; state shared between calls lives in AppConstant statics
 * and PrefManager preferences.
 */
public class CCDTReqAndResUtilities {

    /**
     * Reads a common-ID reply whose values arrive in a fixed order: 0 BMS, 1 VCM, 2 MCU, 3 part
     * number, 4 serial, 5 vehicle type, 6 ESS, 7 finalize setting, 8 days, 9 ms, 10 VCM serial, 11
     * setting lock, 12 to 14 part-number pieces, 15 battery, 16 odometer, 17 APB, 18 IOM. Each
     * index is read only when the list is long enough, so a short reply leaves the later fields
     * empty instead of throwing. Returns the display string built from type, part number, serial
     * and VCM version.
     */
    public static String loadVersionResponse(String ReadDataByCommonIDRes, Context context) {
        // Every field starts empty, so a null or empty reply, or one that fails part way, still
        // reaches the saves below; with both time parts empty the VehicleTime preference becomes
        // ": UTC".
        String BMSVersion = "", VCMVersion = "", MCUVersion = "", time = "", VehicleTime = "", vcmSerialNo = "",
                finalVersionString = "", VehicleType = "", CarSerialNo = "", VehicleESS = "", vcmSwPart = "",
                partNo1 = "", partNo2 = "", partNo3 = "", BatteryType = "", OdometerValue = "", IOMVersion = "";
        try {
            if (ReadDataByCommonIDRes != null && !ReadDataByCommonIDRes.isEmpty()) {
                // getParametersValues yields the ordered value list; a null result is checked by
                // every read below.
                Vector versionlist = AppUtility.getParametersValues(ReadDataByCommonIDRes);
                // The VCM and MCU values are reformatted by their Version extractors; only the MCU
                // text is trimmed first.
                VCMVersion = versionlist != null && versionlist.size() > 1 ? Version.extractVcmVersion(versionlist.get(1).toString()) : "";
                MCUVersion = versionlist != null && versionlist.size() > 2 ? Version.extractMcuVersion(versionlist.get(2).toString().trim()) : "";

                String pn = versionlist != null && versionlist.size() > 3 ? versionlist.get(3).toString().trim() : "";
                String sno = versionlist != null && versionlist.size() > 4 ? versionlist.get(4).toString().trim() : "";
                String genName = versionlist != null && versionlist.size() > 5 ? versionlist.get(5).toString().trim() : "";
                VehicleESS = versionlist != null && versionlist.size() > 6 ? versionlist.get(6).toString().trim() : "";
                VehicleType = genName;
                // The car serial joins the three values with no separator, so type "AB", part
                // "123" and serial "45" give "AB12345", while finalVersionString writes the same
                // values as "AB 123-45".
                CarSerialNo = genName + pn + sno;

                // Detection runs only while isCartypeEnabled is false. A recognised type sets it
                // true below, so later replies keep the same CARTYPE and flags; an "Invalid"
                // result leaves it false and the next reply tries again. The four flags are
                // cleared first so a new detection starts from false.
                if (!AppConstant.isCartypeEnabled) {
                    AppConstant.isNonLiftedVanguardConsumer = false;
                    AppConstant.isLiftedVanguardConsumer = false;
                    AppConstant.isLSVVariant = false;
                    AppConstant.isCafeExpress = false;
                    // Index 7 picks the vehicle family; within "LTFF" and "LI UTILITY" the ESS
                    // text from index 6 narrows it, and "LTGL" and one "LTFF" branch also look at
                    // the vehicle type from index 5.
                    String finalizeSetting = versionlist != null && versionlist.size() > 7 ? versionlist.get(7).toString().trim() : "";

                    switch (finalizeSetting) {
                        case "LTFF":
                            switch (VehicleESS) {
                                case "LG-Gen1 Lithium":
                                    AppConstant.CARTYPE = AppConstant.LionGolf;
                                    break;
                                case "AC-FLA":
                                    AppConstant.CARTYPE = AppConstant.FLAGolf;
                                    break;
                                case "LG-Gen2 Lithium":
                                    AppConstant.CARTYPE = AppConstant.LionGolfN2;
                                    break;
                                case "Vanguard Lithium":
                                    // The vehicle-type lists decide here: a type in
                                    // vanguardConsumerVT gets the consumer car type and may set
                                    // any of the three flags, since a type can sit in more than
                                    // one of the lists; a type only in vanguardGolfVT gets the
                                    // golf type; any other type gives "Invalid".
                                    if (Arrays.asList(AppConstant.vanguardConsumerVT).contains(VehicleType)) {
                                        AppConstant.CARTYPE = AppConstant.Consumer_Briggs;
                                        if (Arrays.asList(AppConstant.vanguardConsumerLSVNL).contains(VehicleType)) {
                                            AppConstant.isNonLiftedVanguardConsumer = true;
                                        }
                                        if (Arrays.asList(AppConstant.vanguardConsumerLSVL).contains(VehicleType)) {
                                            AppConstant.isLiftedVanguardConsumer = true;
                                        }
                                        if (Arrays.asList(AppConstant.LSVVariants).contains(VehicleType)) {
                                            AppConstant.isLSVVariant = true;
                                        }
                                    } else if (Arrays.asList(AppConstant.vanguardGolfVT).contains(VehicleType)) {
                                        AppConstant.CARTYPE = AppConstant.Tabasco;
                                    } else {
                                        AppConstant.CARTYPE = "Invalid";
                                    }
                                    break;
                                default:
                                    AppConstant.CARTYPE = "Invalid";
                                    break;
                            }
                            break;

                        case "LI UTILITY":
                            switch (VehicleESS) {
                                case "Vanguard Lithium":
                                    AppConstant.CARTYPE = AppConstant.LiUtil7000Wh;
                                    // isCafeExpress is set only for the exact, case-sensitive
                                    // vehicle type "ZP".
                                    if (VehicleType.equals("ZP")) {
                                        AppConstant.isCafeExpress = true;
                                    }
                                    break;
                                default:
                                    AppConstant.CARTYPE = "Invalid";
                                    break;
                            }
                            break;

                        case "CRU Lead":
                            // Both CRU families set the LSV flag no matter what the ESS or vehicle
                            // type is.
                            AppConstant.CARTYPE = AppConstant.CRU_LA;
                            AppConstant.isLSVVariant = true;
                            break;

                        case "CRU Li":
                            AppConstant.CARTYPE = AppConstant.CRU_Li;
                            AppConstant.isLSVVariant = true;
                            break;

                        case "LTCP":
                            AppConstant.CARTYPE = AppConstant.FLAGolf;
                            break;

                        case "LTGL":
                            // For "LTGL" the vehicle type alone chooses between the LSV type,
                            // which also sets the LSV flag, and BAS_GL.
                            if (VehicleType.equals(AppConstant.FFWD_LSV_VEHICLE_TYPE)) {
                                AppConstant.CARTYPE = AppConstant.FFWD_LSV;
                                AppConstant.isLSVVariant = true;
                            } else {
                                AppConstant.CARTYPE = AppConstant.BAS_GL;
                            }
                            break;

                        default:
                            AppConstant.CARTYPE = "Invalid";
                            break;
                    }
                    // Only a recognised type loads the car details map and ends detection; both
                    // outcomes send the same local broadcast action, told apart by the
                    // isInvalidESS extra.
                    if (!AppConstant.CARTYPE.equals("Invalid")) {
                        InitializeConstantVariable.CarDetails("DiagAppUI-DataIDMap.json");
                        AppConstant.isCartypeEnabled = true;
                        Intent intent = new Intent("WARNING_ON_OUT_OF_DATE_OR_ESS_INVALID");
                        intent.putExtra("isInvalidESS", false);
                        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
                    }else {
                        AppConstant.isInvalidEssPopUpShowed = false;
                        Intent intent = new Intent("WARNING_ON_OUT_OF_DATE_OR_ESS_INVALID");
                        intent.putExtra("isInvalidESS", true);
                        LocalBroadcastManager.getInstance(CCDTDiagApp.getAppContext()).sendBroadcast(intent);
                    }
                }
                // The BMS value at index 0 is kept as received for LionGolf and LionGolfN2 and
                // reformatted by extractBmsVersion for every other CARTYPE, "Invalid" included.
                // Because detection may have happened on an earlier reply, this uses whatever
                // CARTYPE is current.
                BMSVersion = versionlist != null && versionlist.size() > 0 ? (AppConstant.CARTYPE.equals(AppConstant.LionGolf) || AppConstant.CARTYPE.equals(AppConstant.LionGolfN2)) ? versionlist.get(0).toString() : Version.extractBmsVersion(versionlist.get(0).toString()) : "";

                // Index 8 becomes days and index 9 a time of day; they are joined later as
                // "days:time UTC".
                time = versionlist != null && versionlist.size() > 8 ? TimeUtility.timeInDaysSH(versionlist.get(8).toString().trim()) : "";

                VehicleTime = versionlist != null && versionlist.size() > 9 ? TimeUtility.timeinMsSH(versionlist.get(9).toString().trim()) : "";

                vcmSerialNo = versionlist != null && versionlist.size() > 10 ? versionlist.get(10).toString().trim() : "";

                // Only the two "Not Configured" values store false; any other text, empty
                // included, stores true, and a reply without index 11 leaves the stored setting as
                // it was.
                if (versionlist != null && versionlist.size() > 11) {
                    String FinalizeSettingLock = versionlist.get(11).toString().trim();
                    if (FinalizeSettingLock.equals("Not ConfiguredVal1") || FinalizeSettingLock.equals("Not ConfiguredVal2")) {
                        PrefManager.setFinalizeSetting(false);
                    } else {
                        PrefManager.setFinalizeSetting(true);
                    }
                }
                // Example: type "AB", part "123", serial "45" and VCM version "1.2" give a tab,
                // "AB 123-45", three tabs and "1.2".
                finalVersionString = "\t" + VehicleType + " " + pn + "-" + sno + "\t\t\t" + VCMVersion;

                // The three part-number pieces are concatenated in order, and only the first is
                // passed false to VcmPartNo. The result is saved at once, so it stays stored even
                // if a later index fails.
                partNo1 = versionlist != null && versionlist.size() > 12 ? Version.VcmPartNo(versionlist.get(12).toString().trim(), false) : "";
                partNo2 = versionlist != null && versionlist.size() > 13 ? Version.VcmPartNo(versionlist.get(13).toString().trim(), true) : "";
                partNo3 = versionlist != null && versionlist.size() > 14 ? Version.VcmPartNo(versionlist.get(14).toString().trim(), true) : "";
                vcmSwPart = partNo1 + partNo2 + partNo3;
                PrefManager.setStringDefaults("VcmPartNumber", vcmSwPart, context);

                 BatteryType = versionlist != null && versionlist.size() > 15 ? versionlist.get(15).toString().trim() : "";
                 OdometerValue = versionlist != null && versionlist.size() > 16 ? versionlist.get(16).toString().trim() : "";
                // Only the exact text "Enable" turns isAPBEnabled on; any other value turns it
                // off, and a missing index 17 keeps the previous setting.
                if (versionlist!=null && versionlist.size() > 17)
                    if (versionlist.get(17).toString().trim().equals("Enable"))
                        AppConstant.isAPBEnabled = true;
                    else
                        AppConstant.isAPBEnabled = false;

                // The IOM version at index 18 goes through the same extractor as the VCM version.
                IOMVersion =versionlist != null && versionlist.size() > 18 ?  Version.extractVcmVersion(versionlist.get(18).toString()) : "";
            }
        } catch (Exception e) {
            // Errors are logged and not rethrown; the saves below then store the values set before
            // the failure and "" for the rest.
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()),
                    "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }
        // All twelve values are written on each call, replacing what an earlier reply stored, even
        // with empty strings.
        PrefManager.setStringDefaults("MCUVersion", MCUVersion, context);
        PrefManager.setStringDefaults("CarSerialNo", CarSerialNo, context);
        PrefManager.setStringDefaults("VehicleTime", time + ":" + VehicleTime + " UTC", context);
        PrefManager.setStringDefaults("VcmSerialNumber", vcmSerialNo, context);
        PrefManager.setStringDefaults("finalVersionString", finalVersionString, context);
        PrefManager.setStringDefaults("BMSVersion", BMSVersion, context);
        PrefManager.setStringDefaults("VCMVersion", VCMVersion, context);
        PrefManager.setStringDefaults("VehicleType", VehicleType, context);
        PrefManager.setStringDefaults("VehicleESS", VehicleESS, context);
        PrefManager.setStringDefaults("BatteryType", BatteryType, context);
        PrefManager.setStringDefaults("OdometerValue", OdometerValue, context);
        PrefManager.setStringDefaults("IOMVersion", IOMVersion, context);

        return finalVersionString;
    }

    /**
     * Exact, case-sensitive match against four type codes; null or any other text returns false.
     */
    public static boolean isUtilityVehicle(String iVehicleType) {
        ArrayList<String> utilityVehicleTypes = new ArrayList<>(Arrays.asList("EL", "EM", "ET", "EX"));
        return utilityVehicleTypes.contains(iVehicleType);
    }

    /**
     * Converts the snapshot reply to a hex string, maps it with Snapshot.json under the "CCDT",
     * "LI" and "FAULTSNAPSHOT" keys, and builds the rows from the resulting JSON.
     */
    public static ArrayList<FaultDataModel> showSnapshotList(byte[] response) {

        try {

            // Spaces are removed so the parser receives one unbroken hex string.
            String FaultsnapshotResponse = AppUtility.ByteArraytoHexString(response).trim().replace(" ", "");
            String MappingJsonString = FileWrite.loadJSONFromAssetCommon("Snapshot.json");
            String CommonIdResponseJSON = new Mapper().Parser(MappingJsonString, "CCDT", "LI", "FAULTSNAPSHOT", FaultsnapshotResponse);
            return loadSnapshotTable(CommonIdResponseJSON);

        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()),
                    "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }
        // Null means a failure here or in loadSnapshotTable; an empty list means no entry produced
        // a row.
        return null;
    }

    /**
     * Loads the snapshot table using the given JSON string and returns an ArrayList of FaultDataModel objects.
     *
     * @param jsonStr the JSON string to extract the snapshot table data from.
     * @return an ArrayList of FaultDataModel objects containing the snapshot table data, or null if the data cannot be read.
     */
    private static ArrayList<FaultDataModel> loadSnapshotTable(String jsonStr) {
        // The strings declared here carry a days value from its entry to the matching ms entry,
        // which builds the row. This relies on Gson's JsonObject keeping entries in the order they
        // appear in the JSON. A ms entry read before its days entry is joined with "", giving ":"
        // followed by the time.
        ArrayList<FaultDataModel> mList = new ArrayList<>();
        String days = "", saved_days = "", saved_since_days = "", item_name = "", CaliTimeDays = "";
        Iterator parametersIterator = null;
        try {
            // Holds the per-fault bits that intTo16bit produces from the FaultLog_X_NewFaults
            // value; bit indexes 0 to 15 match the entries counted 1 to 16 below.
            Vector FaultLogNewFaults = new Vector();
            Gson gson = new Gson();
            JsonElement element = gson.fromJson(jsonStr, JsonElement.class);
            JsonObject obj = element.getAsJsonObject();
            JsonObject Parameters = obj.get("Parameters").getAsJsonObject();
            Set<Map.Entry<String, JsonElement>> entries = Parameters.entrySet();

            // The FaultDetails table is read once per call and keyed by fault code as text; if
            // ActiveFault.json cannot be read, the whole call returns null.
            JSONObject faultResJsonObj = AppUtility.ReadActiveJSONObject(CCDTDiagApp.getAppContext(), "ActiveFault.json").getJSONObject("CCDT").getJSONObject("DataID").getJSONObject("FaultDetails");

            // This first pass only collects the new-fault bits, so they are ready even for entries
            // that come before FaultLog_X_NewFaults in the order.
            for (java.util.Map.Entry<String, JsonElement> entry : entries) {
                JsonObject ParametersObject = Parameters.get(entry.getKey()).getAsJsonObject();
                if (entry.getKey().equals("FaultLog_X_NewFaults") && (ParametersObject.get("Value")) != null) {
                    String item_value = ParametersObject.get("Value").toString().replaceAll("\"", "");
                    AppUtility.intTo16bit(item_value, FaultLogNewFaults);
                }
            }
            // The second pass walks the same entries again from the start and builds the rows.
            parametersIterator = entries.iterator();
            int iter = 0;
            while (parametersIterator.hasNext()) {
                java.util.Map.Entry parameter = (java.util.Map.Entry) parametersIterator.next();
                FaultDataModel mitem;
                JsonObject ParametersObject;
                try {
                    // An entry whose value is not a JSON object is skipped but still counted,
                    // keeping later entries on their own bits.
                    mitem = new FaultDataModel();
                    ParametersObject = Parameters.get((String) parameter.getKey()).getAsJsonObject();
                    item_name = parameter.getKey().toString();
                } catch (Exception e) {
                    iter++;
                    continue;
                }
                // iter counts entries in the order they are processed, and entries 1..16 take
                // their active flag from bit iter-1. For example, the entry at iter 3 reads
                // FaultLogNewFaults.get(2). A missing or non-numeric bit skips the entry, as does
                // a failure in the block below; iter still counts it, so later entries keep their
                // own bits.
                if (iter >= 1 && iter < 17) {
                    try {
                        // Any integer other than 1, including 0, marks the fault as not active.
                        if (Integer.parseInt(FaultLogNewFaults.get(iter - 1).toString()) == 1) {
                            mitem.setActiveFault(true);
                        } else {
                            mitem.setActiveFault(false);
                        }
                    }catch (Exception e) {
                        iter++;
                        continue;
                    }

                }
                try {

                    if (ParametersObject.has("Unit")) {
                        String Unit = ParametersObject.get("Unit").toString();
                        // Value and Unit are JSON text, so the surrounding quotes are stripped
                        // before Converter formats the value with its unit.
                        String Value1 = ParametersObject.get("Value").toString().replaceAll("\"", "");
                        String Value2 = Converter.UnitConverter(Unit.replaceAll("\"", ""), Value1);

                        // The days value is only stored here; FaultLog_X_Time_ms adds the row, and
                        // only for the "LiG", BAS_GL and "LiGN2" car types, so other types show no
                        // snapshot time.
                        if (item_name.equals("FaultLog_X_Time_Days")) {
                            days = Value2;
                        } else if (item_name.equals("FaultLog_X_Time_ms")) {

                            if (AppConstant.CARTYPE.equalsIgnoreCase("LiG") || AppConstant.CARTYPE.equalsIgnoreCase(AppConstant.BAS_GL) || AppConstant.CARTYPE.equalsIgnoreCase("LiGN2")) {
                                mitem.setEcuName("Snap Shot Time");
                                mitem.setFaultDescription(days + ":" + Value2);
                                mitem.setDtcCode(-1);
                                mList.add(mitem);
                            }
                        } else if (item_name.equals("LastOccur_Days")) {
                            saved_days = Value2;

                        } else if (item_name.equals("LastOccur_ms")) {

                            // Unlike the snapshot time, the last-occurrence row is added for every
                            // car type.
                            mitem.setEcuName("Last Occurrence Time");
                            mitem.setFaultDescription(saved_days + ":" + Value2);
                            mitem.setDtcCode(-1);
                            mList.add(mitem);

                        } else if (item_name.equals("LastOccur_SinceDays")) {
                            // The LastOccur_SinceDays value becomes the left half of the "since
                            // Reset" row.
                            saved_since_days = Value2;

                        } else if (item_name.equals("LastOccur_Sincems")) {

                            mitem.setEcuName("Last Occurrence Time - since Reset");
                            mitem.setFaultDescription(saved_since_days + ":" + Value2);
                            mitem.setDtcCode(-1);
                            mList.add(mitem);

                        } else if (item_name.equals("Vehicle_Time_Days")) {
                            // The stored days are joined later by the Vehicle_Time_ms entry.
                            CaliTimeDays = Value2;
                            // With a ms entry to follow, that entry's "days : ms" row is the only one.
                            if ((AppConstant.CARTYPE.equalsIgnoreCase("LiG") || AppConstant.CARTYPE.equalsIgnoreCase("LiGN2")) && !Parameters.has("Vehicle_Time_ms")) {
                                mitem.setEcuName("Vehicle Time");
                                mitem.setFaultDescription(Value2);
                                mitem.setDtcCode(-1);
                                mList.add(mitem);
                            }
                        } else if (item_name.equals("Vehicle_Time_ms")) {

                            if (AppConstant.CARTYPE.equalsIgnoreCase("LiG") || AppConstant.CARTYPE.equalsIgnoreCase("LiGN2")) {
                                mitem.setEcuName("Vehicle Time");
                                // This pair is joined with " : ", spaces included, while the other
                                // pairs use ":".
                                mitem.setFaultDescription(CaliTimeDays + " : " + Value2);
                                mitem.setDtcCode(-1);
                                mList.add(mitem);
                            }
                        } else {
                            // Any other entry with a unit becomes a row named after its key,
                            // showing the converted value.
                            mitem.setEcuName(item_name);
                            mitem.setFaultDescription(Value2);
                            mitem.setDtcCode(-1);
                            mList.add(mitem);
                        }

                    } else {
                        // The sixteen code entries each hold a fault code. A code found in
                        // FaultDetails gives a full row with ECU, description, severity and the
                        // table's DTC. A code not found but nonzero gives an "Unknown Fault" row
                        // with that code. A code not found that is 0 or does not parse adds no
                        // row.
                        if (item_name.equals("FaultLog_X_Code_1") || item_name.equals("FaultLog_X_Code_2") || item_name.equals("FaultLog_X_Code_3")
                                || item_name.equals("FaultLog_X_Code_4") || item_name.equals("FaultLog_X_Code_5") || item_name.equals("FaultLog_X_Code_6")
                                || item_name.equals("FaultLog_X_Code_7") || item_name.equals("FaultLog_X_Code_8") || item_name.equals("FaultLog_X_Code_9")
                                || item_name.equals("FaultLog_X_Code_10") || item_name.equals("FaultLog_X_Code_11") || item_name.equals("FaultLog_X_Code_12")
                                || item_name.equals("FaultLog_X_Code_13") || item_name.equals("FaultLog_X_Code_14") || item_name.equals("FaultLog_X_Code_15") || item_name.equals("FaultLog_X_Code_16")) {
                            int iCode = 0;
                            String Value = ParametersObject.get("Value").toString().replaceAll("\"", "");
                            try {
                                iCode = Integer.parseInt(Value);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (faultResJsonObj.has(Value)) {
                                JSONObject FaultDetailsJObject = faultResJsonObj.getJSONObject(Value);
                                JSONObject FaultSeverity = FaultDetailsJObject.getJSONObject("Fault Severity");
                                mitem.setEcuName(FaultDetailsJObject.getString("ECU"));
                                mitem.setFaultDescription(FaultDetailsJObject.getString("Fault Description"));
                                // The severity comes from the "FLA" column only when CARTYPE is
                                // exactly "FLA"; every other type reads the "LiG" column.
                                if (AppConstant.CARTYPE.equals("FLA"))
                                    mitem.setFaultSeverity(FaultSeverity.getString("FLA"));
                                else
                                    mitem.setFaultSeverity(FaultSeverity.getString("LiG"));
                                // A non-numeric "DTC CODE" throws here, which skips this entry
                                // through the catch below.
                                mitem.setDtcCode(Integer.parseInt(FaultDetailsJObject.getString("DTC CODE")));
                                mList.add(mitem);
                            } else if (iCode != 0) {
                                mitem.setEcuName("");
                                mitem.setFaultDescription("Unknown Fault");
                                mitem.setFaultSeverity("");
                                mitem.setDtcCode(iCode);
                                mList.add(mitem);
                            }
                        } else if (item_name.equals("VCM SW Version")) {
                            // The VCM software version is reformatted by extractVcmVersion before
                            // display.
                            String Version1 = Version.extractVcmVersion(ParametersObject.get("Value").toString().replaceAll("\"", ""));
                            mitem.setEcuName(item_name);
                            mitem.setFaultDescription(Version1);
                            mitem.setDtcCode(-1);
                            mList.add(mitem);
                        } else if (!item_name.equals("FaultLog_X_NewFaults") && !item_name.equals("Snap Shot index")) {
                            String Value1 = ParametersObject.get("Value").toString().replaceAll("\"", "");
                            mitem.setEcuName(item_name);
                            mitem.setFaultDescription(Value1);
                            mitem.setDtcCode(-1);
                            mList.add(mitem);
                        }
                    }
                }catch (Exception e) {
                    iter++;
                    continue;
                }

                iter++;
            }
            return mList;

        } catch (Exception ex) {
            // A failure outside the per-entry handling, such as malformed JSON, a missing
            // Parameters object or an unreadable ActiveFault.json, returns null instead of a
            // partial list.
            Log.e("CCDT:", "loadSnapshotTable -->" + ex);
        }
        return null;
    }

    /**
     * This method is used to extract the fault attributes from a given byte array and return a formatted ArrayList<FaultDataModel>
     * @param response  a byte array containing fault attributes
     * @return an ArrayList<FaultDataModel> containing formatted fault attributes
     */
    public static ArrayList<FaultDataModel> showFaultListAttribute(byte[] response) {
        try {
            // Prepared the same way as the snapshot reply, but mapped with FaultAttribute.json
            // under the "FAULTATTRIBUTE" key; an empty array ends in the catch below and a null
            // result.
            String FaultAttributeResponse = AppUtility.ByteArraytoHexString(response).trim().replace(" ", "");
            String MappingJsonString = FileWrite.loadJSONFromAssetCommon("FaultAttribute.json");
            String CommonIdResponseJSON = new Mapper().Parser(MappingJsonString, "CCDT", "LI", "FAULTATTRIBUTE", FaultAttributeResponse);

            return loadFaultAttributeTable(response[0],CommonIdResponseJSON);

        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()),
                    "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }
        return null;
    }


    /**
     * This method is used to extract and format fault attributes from a JSON string and return an ArrayList<FaultDataModel>
     * @param faultId1 the first byte of the fault ID
     * @param jsonStr a JSON string containing fault attributes
     * @return an ArrayList<FaultDataModel> containing formatted fault attributes, or null if the data cannot be read
     */
    private static ArrayList<FaultDataModel> loadFaultAttributeTable(int faultId1,String jsonStr) {
        // Unlike loadSnapshotTable, there is no per-entry catch, so one entry that fails to format
        // makes the whole call return null. Units are formatted here rather than by Converter, and
        // no DTC code or active flag is set on these rows.
        ArrayList<FaultDataModel> mList = new ArrayList<>();
        String saved_since_days = "", item_name = "";
        Iterator parametersIterator = null;
        try {
            Gson gson = new Gson();
            JsonElement element = gson.fromJson(jsonStr, JsonElement.class);
            JsonObject obj = element.getAsJsonObject();
            JsonObject Parameters = obj.get("Parameters").getAsJsonObject();
            Set<Map.Entry<String, JsonElement>> entries = Parameters.entrySet();
            parametersIterator = entries.iterator();
            // These hold a days value until its ms partner arrives later in entry order, as in
            // loadSnapshotTable.
            String days1 = "", saved_days1 = "", CaliTimeDay = "";
            while (parametersIterator.hasNext()) {
                FaultDataModel mitem = new FaultDataModel();
                java.util.Map.Entry parameter = (java.util.Map.Entry) parametersIterator.next();
                JsonObject ParametersObject = Parameters.get((String) parameter.getKey()).getAsJsonObject();
                item_name = parameter.getKey().toString();
                if (ParametersObject.has("Unit")) {
                    String Unit = ParametersObject.get("Unit").toString();
                    String Value = ParametersObject.get("Value").toString().replaceAll("\"", "");
                    String modifiedUnit= Unit.replaceAll("\"", "");
                    String Value1="";
                    // Units match case-insensitively. "Ms" values are parsed as long and formatted
                    // as a time, "Days" values as int through msToCalendarDays, and "Miles" as a
                    // distance; any other unit is appended after a space. A value that does not
                    // parse throws, and the list is lost.
                    if(modifiedUnit.equalsIgnoreCase("Ms")){
                        Value1 = AppUtility.formatHHMMSS(Long.parseLong(Value));
                    }
                    else if(modifiedUnit.equalsIgnoreCase("Days")){
                        Value1 = AppUtility.msToCalendarDays(Integer.parseInt(Value));
                    }
                    else if (modifiedUnit.equalsIgnoreCase("Miles")) {
                        // The distance preference decides the unit. "Km" in any case, after
                        // trimming, converts through mphTOkmph and keeps at most two decimals, so
                        // a converted 1.23456 shows as "1.23 Km" and 5.0 as "5 Km". Anything else,
                        // empty included, shows the value and the unit text as received.
                        String saved_distance_unit = PrefManager.getPrefManager(CCDTDiagApp.getAppContext()).getDistanceUnit();
                        if (!saved_distance_unit.isEmpty()) {
                            //if the distance unit is kilometres
                            if (saved_distance_unit.trim().equalsIgnoreCase("Km")) {
                                double distanceInKm = AppUtility.mphTOkmph(Double.valueOf(Value));
                                DecimalFormat df = new DecimalFormat("##.##");
                                Value1 = df.format(distanceInKm) + "";
                                Value1 = Value1 + " "+ "Km";
                            } else
                                Value1 = Value + " " + modifiedUnit;

                        } else
                            Value1 = Value + " " + modifiedUnit;
                    }
                    else{
                        Value1 = Value + " " + modifiedUnit;
                    }

                    // The first-occurrence days value is stored and shown with the later "First
                    // Occurance Reset TimeStamp(Ms)" entry; keys must match the mapping text
                    // character for character.
                    if (item_name.equals("First Occurance TimeStamp(Days)")) {
                        days1 = Value1;
                    }
                    else if (item_name.equals("First Occurance Reset TimeStamp(Ms)")) {

                        // The four timing pairs produce rows only for the "LiG", "LiC" and "LiGN2"
                        // car types; for other types both halves of each pair are dropped.
                        if (AppConstant.CARTYPE.equalsIgnoreCase("LiG") || AppConstant.CARTYPE.equalsIgnoreCase("LiC") || AppConstant.CARTYPE.equalsIgnoreCase("LiGN2")){
                            mitem.setEcuName("First Occurrence Time");
                            mitem.setFaultDescription(days1 + ":" + Value1);
                            mList.add(mitem);
                        }
                    }
                    else if (item_name.equals("LastOccur_Days")) {
                        saved_days1 = Value1;
                    } else if (item_name.equals("LastOccur_ms")) {

                        if (AppConstant.CARTYPE.equalsIgnoreCase("LiG") || AppConstant.CARTYPE.equalsIgnoreCase("LiC") || AppConstant.CARTYPE.equalsIgnoreCase("LiGN2")) {
                            mitem.setEcuName("Last Occurrence Time");
                            mitem.setFaultDescription(saved_days1 + ":" + Value1);
                            mList.add(mitem);
                        }

                    } else if (item_name.equals("LastOccur_SinceDays")) {
                        saved_since_days = Value1;
                    } else if (item_name.equals("LastOccur_Sincems")) {

                        if (AppConstant.CARTYPE.equalsIgnoreCase("LiG") || AppConstant.CARTYPE.equalsIgnoreCase("LiC") || AppConstant.CARTYPE.equalsIgnoreCase("LiGN2")) {
                            mitem.setEcuName("Last Occurrence Time - since Reset");
                            mitem.setFaultDescription(saved_since_days + ":" + Value1);
                            mList.add(mitem);
                        }

                    }else if (item_name.equals("Vehicle_Time_Days")) {
                        CaliTimeDay = Value1;
                    } else if (item_name.equals("Vehicle_Time_ms")) {

                        if (AppConstant.CARTYPE.equalsIgnoreCase("LiG") || AppConstant.CARTYPE.equalsIgnoreCase("LiC") || AppConstant.CARTYPE.equalsIgnoreCase("LiGN2")){
                            mitem.setEcuName("Vehicle Time");
                            mitem.setFaultDescription(CaliTimeDay + ":" + Value1);
                            mList.add(mitem);
                        }

                    } else {

                        // Other entries with a unit become rows named after their key.
                        mitem.setEcuName(item_name);
                        mitem.setFaultDescription(Value1);
                        mList.add(mitem);
                    }
                } else {
                    // Entries without a unit are shown raw; one without a "Value" makes get return
                    // null, and the resulting exception voids the whole list.
                    String Value = ParametersObject.get("Value").toString().replaceAll("\"", "");
                    mitem.setEcuName(item_name);
                    mitem.setFaultDescription(Value);
                    mList.add(mitem);
                }
            }
            return mList;

        } catch (Exception ex) {
            Log.e("CCDT:", "loadFaultAttributeTable -->" + ex);
        }
        return null;
    }


    /**
     * updates the list of active faults based on the given integer array list and returns an ArrayList of FaultDataModel objects.
     * @param iDTCList An ArrayList of integers representing the list of active faults.
     * @return An ArrayList of FaultDataModel objects, each representing an active fault.
     */
    public static ArrayList<FaultDataModel> updateActiveFaults(ArrayList<Integer> iDTCList) {
        // Builds one row per code in input order, so the result matches the input in size. Null
        // input returns null, and an empty list returns an empty list. Only codes from 1 to 164
        // are looked up in FaultDetails; any other code, 0 and negatives included, becomes
        // "Unknown Fault" with its own number, so 200 gives DTC 200.
        ArrayList<FaultDataModel> faultItemsList = new ArrayList<>();
        if (iDTCList == null)
            return null;
        try {
            JSONObject faultResJsonObj = AppUtility.ReadActiveJSONObject(CCDTDiagApp.getAppContext(), "ActiveFault.json").getJSONObject("CCDT").getJSONObject("DataID").getJSONObject("FaultDetails");
            for (int i = 0; i < iDTCList.size(); i++) {
                int iDTCValue = iDTCList.get(i);
                FaultDataModel mitem = new FaultDataModel();
                if (iDTCValue > 0 && iDTCValue <= 164) {
                    if (faultResJsonObj.has(String.valueOf(iDTCValue))) {
                        JSONObject FaultDetailsJObject = faultResJsonObj.getJSONObject("" + iDTCValue);
                        JSONObject FaultSeverity = FaultDetailsJObject.getJSONObject("Fault Severity");
                        if (AppConstant.CARTYPE.equals("FLA"))
                            mitem.setFaultSeverity(FaultSeverity.getString("FLA"));
                        else
                            mitem.setFaultSeverity(FaultSeverity.getString("LiG"));
                        String strFaultDescription=FaultDetailsJObject.getString("Fault Description");
                        // An empty description in the table is shown as "Unknown Fault".
                        if(strFaultDescription.isEmpty()){
                            strFaultDescription="Unknown Fault";
                        }
                        mitem.setFaultDescription(strFaultDescription);
                        // The DTC shown is the table's "DTC CODE", not the input value, so the two
                        // can differ; a non-numeric entry throws, and the call returns null.
                        mitem.setDtcCode(Integer.parseInt(FaultDetailsJObject.getString("DTC CODE")));
                        mitem.setEcuName(FaultDetailsJObject.getString("ECU"));

                    } else {
                        mitem.setFaultSeverity("");
                        mitem.setFaultDescription("Unknown Fault");
                        mitem.setDtcCode(iDTCValue);
                        mitem.setEcuName("");
                    }
                } else {
                    mitem.setFaultSeverity("");
                    mitem.setFaultDescription("Unknown Fault");
                    mitem.setDtcCode(iDTCValue);
                    mitem.setEcuName("");
                }
                faultItemsList.add(mitem);
            }
            return faultItemsList;
        } catch (Exception ex) {
            Log.e("CCDT:", "LoadActiveFaultTable -->" + ex);
        }
        return null;
    }

    /**
     * Updates the list of all faults with the given response and filter ID.
     *
     * @param response The response containing the list of all faults.
     * @param filterID The filter ID to apply to the list of all faults.
     * @return A new list of all faults with the given response and filter ID applied.
     */
    public static ArrayList<FaultDataModel> updateListAllFaults(byte[] response, int filterID) {
        try {
            // Byte 10 is the fault set counter and byte 11 the fault count. FAULTLIST_ALL keeps
            // faults with a non-zero total count, and FAULTLIST_SINCE_RESET keeps faults with a
            // non-zero since-reset count. Both also drop faults with an empty description. Any
            // other filterID returns the list unfiltered. The iterator's remove is used because removing from mList
            // directly while iterating would throw.
            ArrayList<FaultDataModel> mList = getFaultsListForAFaultSet(response, response[10], response[11]);
            // The filter sits inside a loop over the list size. The first pass leaves only kept
            // faults, so later passes find nothing to remove, and an empty list is returned
            // unchanged.
            for (int i = 0; i < mList.size(); i++) {
                if (filterID == FAULTLIST_ALL) {
                    for (Iterator<FaultDataModel> iterator = mList.iterator(); iterator.hasNext(); ) {
                        final FaultDataModel faultDataModel = iterator.next();
                        if (faultDataModel.getFaultCountTotal() != 0 && !faultDataModel.getFaultDescription().isEmpty()) {
                            continue;
                        }
                        iterator.remove();
                    }
                } else if (filterID == FAULTLIST_SINCE_RESET) {
                    for (Iterator<FaultDataModel> iterator = mList.iterator(); iterator.hasNext(); ) {
                        final FaultDataModel faultDataModel = iterator.next();
                        if (faultDataModel.getFaultCountSinceReset() != 0 && !faultDataModel.getFaultDescription().isEmpty()) {
                            continue;
                        }
                        iterator.remove();
                    }
                }
            }
            return mList;
        } catch (Exception e) {
            Log.e("CCDT :: ", "ListAllFaultResponse -->" + e);
        }
        return null;
    }

    /**
     * Generates a list of FaultDataModel objects for the given fault set and byte array response.
     * @param response The byte array response from the CCDT command.
     * @param faultSetCounter The current fault set counter.
     * @param noOfFaults The number of faults in the response.
     * @return An ArrayList of FaultDataModel objects for the given fault set.
     */
    private static ArrayList<FaultDataModel> getFaultsListForAFaultSet(byte[] response, int faultSetCounter, int noOfFaults) {
        // The count step must run first because it creates one item per fault;
        // extractOtherFaultDetails only updates those items by index. Each helper catches its own
        // errors, so this can return a partly filled list rather than null.
        ArrayList<FaultDataModel> mList = new ArrayList<>();
        try {
            Log.i("Faults for set " + faultSetCounter, Arrays.toString(response));
            extractFaultCountAndSinceResetCount(response, mList);
            extractOtherFaultDetails(response, faultSetCounter, mList);
        } catch (Exception ex) {
            Log.e("FaultDataManager :: ", "getFaultsListForAFaultSet -->" + ex);
        }
        return mList;
    }

    /**
     * Extracts other fault details from the response and populates the fault list.
     *
     * @param response The byte array response from the CCDT command.
     * @param faultSetCounter The number of the current fault set.
     * @param mList The list to be populated with fault data.
     */
    private static void extractOtherFaultDetails(byte[] response, int faultSetCounter, ArrayList<FaultDataModel> mList) {
        try {
            // Bytes 12 to 19 hold the active flags, lowest bit first. Example: with three faults
            // and byte 12 equal to 5 (binary 101), items 0 and 2 become active and item 1
            // inactive. Reading stops once the last fault's bit is set, so at most 64 flags are
            // read.
            int noOfFaults = response[11], faultNo = 1, iPos = 0;
            // To collect active faults having value 1
            for (int i = 12; i <= 19; i++) {
                byte b = response[i];
                for (int j = 0; j < 8; j++) {
                    boolean bit = (b & 0x1) == 1 ? true : false;
                    mList.get(iPos).setActiveFault(bit);
                    b >>= 1;
                    if (iPos == noOfFaults - 1) {
                        break;
                    }
                    iPos++;
                }
                if (iPos == noOfFaults - 1) {
                    break;
                }
            }

            // Codes run from (faultSetCounter - 1) * 30 + 1, one per item in order, so set 1
            // starts at 1 and set 2 at 31. The loop stops after noOfFaults items or after code
            // 164, whichever comes first. For set 6 with 20 faults, codes 151 to 164 fill the
            // first 14 items, and the other six keep only their counts and flags.
            int faultCode = ((faultSetCounter - 1) * 30);
            JSONObject faultResJsonObj = AppUtility.ReadActiveJSONObject(CCDTDiagApp.getAppContext(), "ActiveFault.json").getJSONObject("CCDT").getJSONObject("DataID").getJSONObject("FaultDetails");
            do {
                if (faultNo > noOfFaults)
                    break;
                faultCode++;
                // A code found in FaultDetails fills severity, description, table DTC and ECU; a
                // missing code gives "Unknown Fault" with the computed code as DTC.
                if (faultResJsonObj.has("" + faultCode)) {
                    JSONObject FaultDetailsJObject = faultResJsonObj.getJSONObject("" + faultCode);
                    JSONObject FaultSeverity = FaultDetailsJObject.getJSONObject("Fault Severity");
                    if (AppConstant.CARTYPE.equals("FLA"))
                        mList.get(faultNo - 1).setFaultSeverity(FaultSeverity.getString("FLA"));
                    else
                        mList.get(faultNo - 1).setFaultSeverity(FaultSeverity.getString("LiG"));
                    mList.get(faultNo - 1).setFaultDescription(FaultDetailsJObject.getString("Fault Description"));
                    mList.get(faultNo - 1).setDtcCode(Integer.parseInt(FaultDetailsJObject.getString("DTC CODE")));
                    mList.get(faultNo - 1).setEcuName(FaultDetailsJObject.getString("ECU"));
                    faultNo++;
                } else {
                    mList.get(faultNo - 1).setFaultSeverity("");
                    mList.get(faultNo - 1).setFaultDescription("Unknown Fault");
                    mList.get(faultNo - 1).setDtcCode(faultCode);
                    mList.get(faultNo - 1).setEcuName("");
                    faultNo++;
                }
            } while (faultCode != 164);
        } catch (Exception e) {
            // An error leaves the items filled so far unchanged, and the caller still returns the
            // list.
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()),
                    "Log File", "Subscribe", "Exception", CCDTDiagApp.getAppContext());
        }
    }

    /**
     * Extracts the total fault count and the fault count since reset from the given byte array response and
     * adds them to the given ArrayList of FaultDataModel objects, mList.
     *
     * @param response The byte array response from the CCDT command.
     * @param mList    The list to be populated with fault data.
     */
    private static void extractFaultCountAndSinceResetCount(byte[] response, ArrayList<FaultDataModel> mList) {
        try {
            // Counts start at byte 20 with eight bytes per fault: four for the total and four for
            // the since-reset count, each read by FourbyteArraytoInt. Fault 1 uses bytes 20-23 and
            // 24-27, and fault 2 uses bytes 28-35. A fault count of zero or below adds no items,
            // and an error keeps the items made so far.
            int noOfFaults = response[11], start = 20;
            for (int i = 1; i <= noOfFaults; i++) {
                FaultDataModel mitem = new FaultDataModel();
                //Extract Total_Fault_COUNT
                mitem.setFaultCountTotal(AppUtility.FourbyteArraytoInt(Arrays.copyOfRange(response, start, start + 4)));
                //Extract fault count since reset
                if (start + 4 != 500) {
                    mitem.setFaultCountSinceReset(AppUtility.FourbyteArraytoInt(Arrays.copyOfRange(response, start + 4, start + 8)));
                    start += 8;
                }
                mList.add(mitem);
            }
        } catch (Exception e) {
            Log.e("FaultDataManager :: ", "extractFaultCountAndSinceResetCount -->" + e);
        }
    }

    /**
     * This method sets the parameters required for finding active faults and sends a request to the service.
     * @param periodicity seconds between the periodic replies, 0 for a single reply
     * @param context the context in which this method is called
     */
    public static void setRequestParametersForActiveFaults(int periodicity, Context context) {
        // The ResponseFor preference and the READ_GROUP request for the "ActiveFault" group are
        // both set before sendRequestToService is called.
        PrefManager.setStringDefaults("ResponseFor", "ActiveFault", context);
        RequestParams.getRequestParams(CCDTDiagApp.getAppContext()).setRequestParams(READ_GROUP, "ActiveFault", periodicity);
        AppUtility.sendRequestToService(context);
    }

    /**
     * Expects lists under "SnapShot_Time_Days" and "SnapShot_Time_Ms", with the ms list at least
     * as long as the days list; a missing key or short list throws, and null is returned. Each
     * snapshot becomes a row "SnapShot n" with DTC n and a "days:time" description. For LionGolf
     * and LionGolfN2, an extra "Vehicle Time" row repeats the last snapshot's time, so three
     * snapshots give DTC 1, 2 and 3 plus a Vehicle Time row with DTC 3.
     */
    public static ArrayList<FaultDataModel> updateFaultsSnapshotList(HashMap<String, ArrayList<Integer>> mHmap) {
        try {
            int nSize = mHmap.get("SnapShot_Time_Days").size();
            ArrayList<FaultDataModel> mList = new ArrayList<>();
            if (nSize > 0) {
                for (int i = 0; i < nSize; i++) {
                    FaultDataModel mitem = new FaultDataModel();
                    long miSecs = Long.parseLong(mHmap.get("SnapShot_Time_Ms").get(i).toString());
                    String formattedTime = AppUtility.formatHHMMSS(miSecs);
                    int iDays = Integer.parseInt(mHmap.get("SnapShot_Time_Days").get(i).toString());
                    String miDays = AppUtility.msToCalendarDays(iDays);
                    mitem.setEcuName("SnapShot " + (i + 1));
                    mitem.setDtcCode(i + 1);
                    mitem.setFaultDescription(miDays + ":" + formattedTime);
                    mList.add(mitem);
                }
                if (AppConstant.CARTYPE.equals(AppConstant.LionGolf) || AppConstant.CARTYPE.equals(AppConstant.LionGolfN2)) {
                    FaultDataModel snapshotDutItem = new FaultDataModel();
                    long miSecs = Long.parseLong(mHmap.get("SnapShot_Time_Ms").get(nSize - 1).toString());
                    String formattedTime = AppUtility.formatHHMMSS(miSecs);
                    int iDays = Integer.parseInt(mHmap.get("SnapShot_Time_Days").get(nSize - 1).toString());
                    String miDays = AppUtility.msToCalendarDays(iDays);
                    snapshotDutItem.setEcuName("Vehicle Time");
                    snapshotDutItem.setDtcCode(nSize);
                    snapshotDutItem.setFaultDescription(miDays + ":" + formattedTime);
                    mList.add(snapshotDutItem);
                }
            }
            // When nSize is 0, the empty list is returned without reading the ms list.
            return mList;

        } catch (Exception e) {
            Log.e("CCDT ::", "Exception in updateFaultsSnapshotList -->" + e);
            return null;
        }
    }

    /**
     * Sends a request to write the selected calibration values to the VCM.
     * @param Parameters a HashMap containing the selected calibration values, with the CalibrationName as the key and the selected value as the value
     */
    public static void writeSelectedValues(HashMap<String, Integer> Parameters) {
        // Only entries with a non-null value are sent, with names and values kept in two parallel
        // lists in the map's iteration order, which HashMap does not fix.
        ArrayList<Object> ParametersValues = new ArrayList<>();
        ArrayList<Object> ParametersNames = new ArrayList<>();
        for (Map.Entry thisEntry : Parameters.entrySet()) {
            if (thisEntry.getValue() != null) {
                ParametersValues.add(thisEntry.getValue());
                ParametersNames.add(thisEntry.getKey());
            }
        }
        // The NV memory write flag is appended last, so the request carries at least one value,
        // and the count passed on includes it.
        ParametersValues.add(1);
        ParametersNames.add("VCM NV Memory Write");

        PrefManager.setStringDefaults("ResponseFor", "WriteConfigReq", CCDTDiagApp.getAppContext());
        byte[] DidArray = new byte[]{};
        // Starts the WRITE service with the stored SessionID, the parallel name and value lists,
        // their size and an empty DID array.
        CCDTDiagApp.startIntentServiceWithGivenExtras(WRITE, 1,
                PrefManager.getIntDefault("SessionID", CCDTDiagApp.getAppContext()), 0, 0, ParametersValues.size(), ParametersNames, ParametersValues,
                DidArray, "", "");
    }

    /**
     * This method takes a string with the response for the Writeconfig command
     * and extracts the value of the write command
     * and returns an ArrayList with the extracted values
     */
    public static ArrayList<String> loadWriteConfigResponse(String jsonStr) {
        // Returns one string per non-null entry of "Parameters", in entry order. With a unit, a
        // value "12" and unit "V" give "12 V", while an empty or missing value gives "" with no
        // unit; without a unit, the value text is used. A null or empty input, or JSON without
        // Parameters, gives an empty list.
        ArrayList<String> vals = new ArrayList<>();
        try {
            Gson gson = new Gson();
            if (jsonStr != null && jsonStr != "") {
                JsonElement element = gson.fromJson(jsonStr, JsonElement.class);
                if (element != null && !element.isJsonNull()) {
                    JsonObject obj = element.getAsJsonObject();
                    if (obj != null && !obj.isJsonNull()) {
                        JsonElement Parameterselement = obj.get("Parameters");
                        if (Parameterselement != null && !Parameterselement.isJsonNull()) {
                            JsonObject Parameters = Parameterselement.getAsJsonObject();
                            if (Parameters != null && !Parameters.isJsonNull()) {
                                Set<Map.Entry<String, JsonElement>> entries = Parameters.entrySet();
                                for (java.util.Map.Entry<String, JsonElement> en : entries) {
                                    JsonElement key = Parameters.get(en.getKey());
                                    if (key != null && !key.isJsonNull()) {
                                        JsonObject ParametersObject = key.getAsJsonObject();
                                        String val="";
                                        if (ParametersObject.has("Unit")) {
                                            String unit = ParametersObject.get("Unit").toString() != null && ParametersObject.get("Unit").toString() != "" ? ParametersObject.get("Unit").toString().replaceAll("\"", "") : "";
                                            String Value = ParametersObject.has("Value") && ParametersObject.get("Value").toString() != null && ParametersObject.get("Value").toString() != "" ? ParametersObject.get("Value").toString().replaceAll("\"", "") : "";
                                            if (Value !=null && Value.length() > 0) {
                                                val = Value + " " + unit;
                                            }

                                        } else {
                                            String Value = ParametersObject.has("Value") && ParametersObject.get("Value").toString() != null && ParametersObject.get("Value").toString() != "" ? ParametersObject.get("Value").toString().replaceAll("\"", "") : "";
                                            val = Value;

                                        }

                                        // Empty strings are still added, so positions follow the
                                        // order of the non-null entries.
                                        vals.add(val);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Malformed JSON, or a non-object where an object is expected, throws and returns
            // null, not the values gathered so far.
            return null;
        }
        return vals;
    }


}
