/*
 * Builds the list of upgrade package names on a background thread and passes it to the delegate on
 * the main thread. Zip files from the app's private download folder are listed first, filtered by
 * a per-car-type whitelist from SWimage.json. Zip files from an engineering folder, whose URI is
 * saved in shared preferences, follow. Both sources must pass the name check for the current car
 * type, and names are rewritten with tags from AppConstant. Car type and replace-VCM mode are read
 * from AppConstant globals, and renaming a download writes AppConstant.vehicleTag.
 */
package com.cc.ccdtdiagapp.ui.upgrade;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.filehandler.StorageUtil;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.InitializeConstantVariable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class LoadUpgradeFiles extends AsyncTask<String, String, List<String>> {
    /**
     * Must be set before the task finishes, because onPostExecute calls it without a null check.
     */
    public LoadUpgradeFilesResponse delegate = null;
    /**
     * Only the name check reads this field; whitelist choice and renaming read
     * AppConstant.forReplaceVCM instead.
     */
    private boolean forReplaceVCM = false;

    public interface LoadUpgradeFilesResponse {
        void processFiles(List<String> output);
    }

    public LoadUpgradeFiles(LoadUpgradeFilesResponse delegate, boolean forReplaceVCM) {
        this.delegate = delegate;
        this.forReplaceVCM = forReplaceVCM;
    }

    /**
     * params is ignored. A source that throws contributes only the names it gathered before
     * failing, and the other source is still listed.
     */
    protected List<String> doInBackground(String... params) {
        List<String> files = new ArrayList<String>();

        InitializeConstantVariable.CarDetails("DiagAppUI-DataIDMap.json");

        files.addAll(listUpgradeFiles("/bin/download/"));
        files.addAll(listUpgradeFiles("Engg"));

        return files;
    }

    protected void onPostExecute(List<String> result) {
        super.onPostExecute(result);
        // Runs on the main thread. result is never null but may be empty.
        delegate.processFiles(result);
    }

    /**
     * directoryName is either a path under getFilesDir() or the literal "Engg", which switches to
     * the saved engineering location.
     */
    private List<String> listUpgradeFiles(String directoryName) {
        Context context =CCDTDiagApp.getAppContext();
        List<String> dwnlFiles = new ArrayList<String>();
        try {
            if(!directoryName.equals("Engg")) {
                File f = new File(CCDTDiagApp.getAppContext().getFilesDir(), directoryName);

                File[] files = f.listFiles();
                // The whitelist key comes from the car type, and any CARTYPE without its own
                // branch falls back to "LIG". If the chosen key is absent, swImages stays null and
                // no download is listed.
                HashMap<String, Vector> m = InitializeConstantVariable.CarTypeSwImages(context, "SWimage.json");

                Vector swImages = null;
                if (AppConstant.forReplaceVCM) {
                    //key is FFWD-Replace
                    swImages = m.get("FFWD-Replace");
                } else {
                    if (AppConstant.CARTYPE.equals("FLA")) {
                        swImages = m.get("FLA");
                    } else if (AppConstant.CARTYPE.equals("Vanguard")) {
                        swImages = m.get("Vanguard");
                    } else {
                        if (AppConstant.CARTYPE.equals(AppConstant.LionGolfN2)) {
                            swImages = m.get("LIGN2");
                        } else if (AppConstant.CARTYPE.equals(AppConstant.LiUtil7000Wh)) {
                            swImages = m.get("Utility Lithium");
                        } else if (AppConstant.CARTYPE.equals(AppConstant.CRU_LA)) {
                            swImages = m.get("CRU-LA");
                        } else if (AppConstant.CARTYPE.equals(AppConstant.Consumer_Briggs)) {
                            swImages = m.get("Consumer-Briggs");
                        } else if (AppConstant.CARTYPE.equals(AppConstant.CRU_Li)) {
                            swImages = m.get("CRU-Li");
                        } else if (AppConstant.CARTYPE.equals(AppConstant.BAS_GL)) {
                            if (AppConstant.isAPBEnabled) {
                                swImages = m.get("BAS-GL-APB");
                            } else {
                                swImages = m.get("BAS-GL");
                            }
                        } else if (AppConstant.CARTYPE.equals(AppConstant.FFWD_LSV)) {
                            swImages = m.get("FFWD-LSV");
                        } else {
                            swImages = m.get("LIG");
                        }
                    }
                }

                // To add download folder's generated images from assets when the folder is not there yet.
                if(files==null){
                    FileWrite.unzipDownloadsFromAssets(context);
                    files = f.listFiles();
                }

                String currentFileNameStr;
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        currentFileNameStr = files[i].getName();
                        // A download is kept only if it is a .zip, passes the name check and
                        // equals a whitelist entry exactly. It is added once for each equal entry.
                        // For "Ccdt_1.zip", "Ccdt" becomes DongleUpdate_Tag, then replaceTag swaps
                        // every underscore in the result.
                        if (currentFileNameStr.endsWith(".zip") && checkForValidityBasedOnCarType(currentFileNameStr, forReplaceVCM)) {
                            if (swImages != null) {
                                for (int j = 0; j < swImages.size(); j++) {
                                    if (swImages.get(j).toString().equals(currentFileNameStr)) {
                                        if (currentFileNameStr.contains("Ccdt")) {
                                            dwnlFiles.add(replaceTag(currentFileNameStr.replace("Ccdt", AppConstant.DongleUpdate_Tag)));
                                        } else {
                                            dwnlFiles.add(replaceTag(currentFileNameStr));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else{
                try {
                    // With no saved URI this branch lists nothing. Its own catch logs failures
                    // separately from the download branch.
                    String enggParenPathUriString = PreferenceManager.getDefaultSharedPreferences(CCDTDiagApp.getAppContext()).getString("enggParentRoot", null);
                    if(enggParenPathUriString!=null) {
                        Uri enggParentPathUri=Uri.parse(enggParenPathUriString);
                        List<String> enggFiles = StorageUtil.listFiles(CCDTDiagApp.getAppContext(), enggParentPathUri);

                        if (enggFiles != null) {
                            for (String currentFileNameStr : enggFiles) {
                                // Engineering files skip the whitelist and replaceTag and only get
                                // the engineering prefix.
                                if (currentFileNameStr.endsWith(".zip") && checkForValidityBasedOnCarType(currentFileNameStr, forReplaceVCM)) {
                                    dwnlFiles.add(fileAfterEngTagManipulation(currentFileNameStr));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - listUpgradeFiles(1)", CCDTDiagApp.getAppContext());
                }
            }
        } catch (Exception e) {
            FileWrite.Log(e.getMessage() + FileWrite.limitStackTrace(e.getStackTrace()), "Log File", "Subscribe", "Exception - listUpgradeFiles(2)", CCDTDiagApp.getAppContext());
        }
        return dwnlFiles;
    }

    /**
     * Prefixes EnggFile_Tag and replaces each case-sensitive "Ccdt" with DongleUpdate_Tag.
     * "Ccdt_2.zip" becomes EnggFile_Tag + DongleUpdate_Tag + "_2.zip", while "mcu.zip" becomes
     * EnggFile_Tag + "mcu.zip".
     */
    public static String fileAfterEngTagManipulation(String string) {
        StringBuilder sb = new StringBuilder();
        sb.append(AppConstant.EnggFile_Tag);

        if (string.contains("Ccdt")) {
            sb.append(string.replace("Ccdt", AppConstant.DongleUpdate_Tag));
        } else {
            sb.append(string);
        }
        return sb.toString();
    }

    /**
     * In replace-VCM mode the name comes back unchanged and AppConstant.vehicleTag is untouched.
     * Otherwise the tag for CARTYPE is stored globally and replaces every underscore, so
     * "mcu_v1_2.zip" becomes "mcu" + tag + "v1" + tag + "2.zip". An unmatched type uses
     * LionGolf_Tag, and a name with no underscore still sets the global.
     */
    private String replaceTag(String fileName) {
        String vehicleTag;
        if (AppConstant.forReplaceVCM) {
            return fileName;
        }
        if (AppConstant.CARTYPE.equals(AppConstant.FLAGolf)) {
            vehicleTag = AppConstant.FLAGolf_Tag;
            AppConstant.vehicleTag = AppConstant.FLAGolf_Tag;
        } else if (AppConstant.CARTYPE.equals(AppConstant.Tabasco)) {
            vehicleTag = AppConstant.Tabasco_Tag;
            AppConstant.vehicleTag = AppConstant.Tabasco_Tag;
        } else if (AppConstant.CARTYPE.equals(AppConstant.LionGolfN2)) {
            vehicleTag = AppConstant.LionGolfN2_Tag;
            AppConstant.vehicleTag = AppConstant.LionGolfN2_Tag;
        } else if (AppConstant.CARTYPE.equals(AppConstant.LiUtil7000Wh)) {
            vehicleTag = AppConstant.LiUtil7000Wh_Tag;
            AppConstant.vehicleTag = AppConstant.LiUtil7000Wh_Tag;
        } else if (AppConstant.CARTYPE.equals(AppConstant.CRU_LA)) {
            vehicleTag = AppConstant.CRU_LA_Tag;
            AppConstant.vehicleTag = AppConstant.CRU_LA_Tag;
        } else if (AppConstant.CARTYPE.equals(AppConstant.Consumer_Briggs)) {
            vehicleTag = AppConstant.Consumer_Briggs_Tag;
            AppConstant.vehicleTag = AppConstant.Consumer_Briggs_Tag;
        } else if (AppConstant.CARTYPE.equals(AppConstant.CRU_Li)) {
            vehicleTag = AppConstant.CRU_LI_Tag;
            AppConstant.vehicleTag = AppConstant.CRU_LI_Tag;
        } else if (AppConstant.CARTYPE.equals(AppConstant.BAS_GL)) {
            vehicleTag = AppConstant.BAS_Tag;
            AppConstant.vehicleTag = AppConstant.BAS_Tag;
        } else if (AppConstant.CARTYPE.equals(AppConstant.FFWD_LSV)) {
            vehicleTag = AppConstant.FFWD_Tag;
            AppConstant.vehicleTag = AppConstant.FFWD_Tag;
        } else {
            vehicleTag = AppConstant.LionGolf_Tag;
            AppConstant.vehicleTag = AppConstant.LionGolf_Tag;
        }
        return fileName.replace("_", vehicleTag);
    }

    /**
     * Case-insensitive substring test. Replace-VCM mode accepts only names containing vcm or VIO,
     * car type "FLA" accepts ccdt, mcu or vcm, and every other type also accepts bms and VIO. So
     * "BMS_3.zip" passes for other types but fails for "FLA" and in replace-VCM mode.
     */
    public static boolean checkForValidityBasedOnCarType(String fileNameStr,boolean forReplaceVCM){
        if(forReplaceVCM) {
            return AppUtility.containsIgnoreCase(fileNameStr, "vcm") || AppUtility.containsIgnoreCase(fileNameStr, "VIO");
        }

        if(AppConstant.CARTYPE.equals("FLA")){
            return AppUtility.containsIgnoreCase(fileNameStr,"ccdt") || AppUtility.containsIgnoreCase(fileNameStr,"mcu") || AppUtility.containsIgnoreCase(fileNameStr,"vcm");
        }
        else{
            return AppUtility.containsIgnoreCase(fileNameStr,"ccdt") || AppUtility.containsIgnoreCase(fileNameStr,"mcu") || AppUtility.containsIgnoreCase(fileNameStr,"vcm") || AppUtility.containsIgnoreCase(fileNameStr,"bms") || AppUtility.containsIgnoreCase(fileNameStr,"VIO");
        }

    }
}
