/*
 * Reads JSON assets into memory: the data-ID table is kept in a static field, and the software
 * image lists are returned as a map. Both methods log failures and never throw.
 */
package com.cc.ccdtdiagapp.utilities.others;

import android.content.Context;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Loads the asset tables the app keeps in memory.
 */
public class InitializeConstantVariable {

    /** Group name -> {field name -> {"ID", "Length", "Type", "Unit"}} of the car's data IDs. */
    public static JSONObject dataIDMap;

    /** Keeps the "CCDT" -> "LI" object of the asset in dataIDMap. */
    public static void CarDetails(String assetName) {
        try {
            JSONObject json = new JSONObject(FileWrite.loadJSONFromAssetCommon(assetName));
            // Only the "CCDT" → "LI" object is kept. If either level is missing, the exception is
            // logged and dataIDMap keeps its previous value, which is null before the first
            // successful load.
            dataIDMap = json.getJSONObject("CCDT").getJSONObject("LI");
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - CarDetails - InitializeConstantVariable", CCDTDiagApp.getAppContext());
        }
    }

    /** Reads {"key": ["image.zip", ...], ...} into key -> Vector of the image names. */
    public static HashMap<String, Vector> CarTypeSwImages(Context context, String assetName) {
        HashMap<String, Vector> images = new HashMap<>();
        try {
            // A null result from ReadActiveJSONObject makes keys() throw, so a missing asset ends
            // with an empty map.
            JSONObject json = AppUtility.ReadActiveJSONObject(context, assetName);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A value that is not an array stops the loop; keys read before it stay in the
                // map, and the rest are skipped.
                JSONArray names = json.getJSONArray(key);
                Vector list = new Vector();
                for (int i = 0; i < names.length(); i++) {
                    list.add(names.getString(i));
                }
                // HashMap does not keep the asset's key order.
                images.put(key, list);
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - CarTypeSwImages - InitializeConstantVariable", CCDTDiagApp.getAppContext());
        }
        return images;
    }
}
