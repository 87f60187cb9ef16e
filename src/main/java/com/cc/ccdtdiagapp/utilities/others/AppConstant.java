/*
 * Groups fixed values with mutable static fields that the screens, the message handling and the
 * upgrade code read and write directly. Car type names and their display tags come in pairs. The
 * upgrade progress, the cancel request, sequence counters, the image being sent and many session
 * flags live here as plain statics. They have no locking, so whichever code writes last wins.
 * Defaults come from Java field initialisation unless set explicitly.
 */
package com.cc.ccdtdiagapp.utilities.others;

import com.cc.ccdtdiagapp.utilities.upgrade.CCDTPackets;

import java.util.ArrayList;

/**
 * App-wide constants and the shared state of the current session.
 */
public class AppConstant {

    // Car types
    public static final String LionGolf = "LiG";
    public static final String LionGolfN2 = "LiGN2";
    public static final String FLAGolf = "FLA";
    public static final String Tabasco = "Vanguard";
    public static final String LiUtil7000Wh = "Utility Lithium";
    public static final String CRU_LA = "CRU-LA";
    public static final String Consumer_Briggs = "Consumer-Briggs";
    public static final String CRU_Li = "CRU-Li";
    public static final String BAS_GL = "BAS-GL";
    public static final String FFWD_LSV = "FFWD-LSV";
    /**
     * Empty until the session's car type is set.
     */
    public static String CARTYPE = "";

    /**
     * Tags that replace "_" in a listed upgrade file name. They contain no "_" and no ECU name, so
     * the shown name can be turned back into the file name.
     */
    public static final String LionGolf_Tag = " [LiG] ";
    public static final String LionGolfN2_Tag = " [LiGN2] ";
    public static final String FLAGolf_Tag = " [FLA] ";
    public static final String Tabasco_Tag = " [Vanguard] ";
    public static final String LiUtil7000Wh_Tag = " [Utility] ";
    public static final String CRU_LA_Tag = " [CRU-LA] ";
    public static final String Consumer_Briggs_Tag = " [Consumer] ";
    public static final String CRU_LI_Tag = " [CRU-Li] ";
    public static final String BAS_Tag = " [BAS-GL] ";
    public static final String FFWD_Tag = " [FFWD-LSV] ";
    /**
     * Starts as the LionGolf tag, so file names shown before a car type is chosen use that tag.
     */
    public static String vehicleTag = LionGolf_Tag;
    public static final String DongleUpdate_Tag = "CCDT dongle";
    public static final String EnggFile_Tag = "[Engg] ";

    public static final String DiagAppVersion = "1.0";
    /**
     * The number of hours a warning stays disabled once dismissed.
     */
    public static final int DISABLE_WARNING_FOR_HOURS = 24;
    /** Seconds between periodic replies. */
    public static final int PERIODICITY = 1;

    /**
     * Holds the current step of an upgrade. Writers set it as responses arrive, and it starts at
     * NONE.
     */
    public enum UPGRADE_STATE {
        NONE, INITIATED, RECEIVED_HEADER_RESPONSE, DOWNLOAD_IMAGE_STATUS, ECU_PROGRESS,
        UPGRADE_COMPLETE_RESPONSE, CANCELLED, FILE_CORRUPTED, RESPONSE_FAIL, NACK_RESPONSE, GET_VERSION_DETAILS
    }

    public enum CANCEL_STATE {NONE, REQUESTED}

    public static UPGRADE_STATE upgradeStatus = UPGRADE_STATE.NONE;
    /**
     * Set to REQUESTED to ask for a running upgrade to stop; NONE means no cancel is pending.
     */
    public static CANCEL_STATE isCancelRequested = CANCEL_STATE.NONE;

    /**
     * Byte values of the VCM status; VCM_STATUS_ON holds the current result as a boolean.
     */
    public static final byte VCM_ONLINE = 1, VCM_OFFLINE = 0;
    public static boolean VCM_STATUS_ON;

    public static int Request_Major_Seq;
    public static int Response_Minor_Seq;
    /**
     * Starts at -1 rather than 0, so "not yet counted" differs from "counted zero files".
     */
    public static int MCUFilecount = -1;
    public static int packetnumber;
    /**
     * Starts at -1 until a hardware type is stored.
     */
    public static int hardwareType = -1;
    public static int dongleHwVersion;

    public static CCDTPackets ccdtPacket;
    /** The packets of the image being sent. */
    public static byte[][] totalUpgradeImage;
    /**
     * Starts as an empty list instead of null, so callers can add to it or loop over it without a
     * null check.
     */
    public static ArrayList<byte[]> mcuSelectedFiles = new ArrayList<>();

    /**
     * All of these start false and are shared by every screen for the rest of the session.
     */
    public static boolean forReplaceVCM;
    public static boolean isAPBEnabled;
    public static boolean isCafeExpress;
    public static boolean isCarFinalized;
    public static boolean isCartypeEnabled;
    public static boolean isDTC12Active;
    public static boolean isDualVCMDetected;
    public static boolean isDualVCMDetectedHome;
    public static boolean isInvalidEssPopUpShowed;
    public static boolean isLSVVariant;
    public static boolean isLiftedVanguardConsumer;
    public static boolean isNonLiftedVanguardConsumer;
    public static boolean isPrevOnePeriodicReq;
    public static boolean isSharePageOpened;
    public static boolean isStaleVersionWarningPopUpShowed;
    public static boolean versonCheckPopUpShowed;

    // Vehicle type codes
    public static final String[] vanguardConsumerVT = {"VC", "VL", "VN"};
    public static final String[] vanguardConsumerLSVNL = {"VN"};
    public static final String[] vanguardConsumerLSVL = {"VL"};
    /**
     * Holds the same codes as vanguardConsumerLSVL and vanguardConsumerLSVNL together.
     */
    public static final String[] LSVVariants = {"VL", "VN"};
    public static final String[] vanguardGolfVT = {"VG", "VT"};
    public static final String FFWD_LSV_VEHICLE_TYPE = "FW";
}
