/*
 * Carries the version text of five components, a flag for each one, and the title and text of a
 * popup. The version strings are fixed at construction and have getters only. The flags and popup
 * text are set afterwards through setters, so one object can be built from the read versions and
 * then marked as the update check finds results. Nothing here compares versions or builds the
 * popup text itself.
 */
package com.cc.ccdtdiagapp.utilities.model;

/**
 * Installed component versions, which of them need an update, and the popup text listing them.
 */
public class SoftwareVersion {

    /**
     * Final and stored exactly as passed, so null or empty text stays as given.
     */
    private final String dongle;
    private final String vcm;
    private final String mcu;
    private final String bms;
    private final String iom;
    /**
     * All five flags start false and stay false until their setter is called, so an unset flag
     * reads the same as "no update needed".
     */
    private boolean dongleAvailable;
    private boolean vcmAvailable;
    private boolean mcuAvailable;
    private boolean bmsAvailable;
    private boolean iomAvailable;
    /**
     * Both are null until set, so callers must check before showing them.
     */
    private String popupTitle;
    private String popupMessage;

    public SoftwareVersion(String dongle, String vcm, String mcu, String bms, String iom) {
        this.dongle = dongle;
        this.vcm = vcm;
        this.mcu = mcu;
        this.bms = bms;
        this.iom = iom;
    }

    public String getDongle() {
        return dongle;
    }

    public String getVcm() {
        return vcm;
    }

    public String getMcu() {
        return mcu;
    }

    public String getBms() {
        return bms;
    }

    public String getIom() {
        return iom;
    }

    public boolean isDongleavailable() {
        return dongleAvailable;
    }

    public void setDongleavailable(boolean available) {
        this.dongleAvailable = available;
    }

    public boolean isVCMavailable() {
        return vcmAvailable;
    }

    public void setVCMavailable(boolean available) {
        this.vcmAvailable = available;
    }

    public boolean isMCUavailable() {
        return mcuAvailable;
    }

    public void setMCUavailable(boolean available) {
        this.mcuAvailable = available;
    }

    public boolean isBMSavailable() {
        return bmsAvailable;
    }

    public void setBMSavailable(boolean available) {
        this.bmsAvailable = available;
    }

    public boolean isIOMavailable() {
        return iomAvailable;
    }

    public void setIOMavailable(boolean available) {
        this.iomAvailable = available;
    }

    public String getPopuptitle() {
        return popupTitle;
    }

    public void setPopuptitle(String popupTitle) {
        this.popupTitle = popupTitle;
    }

    public String getPopupmessage() {
        return popupMessage;
    }

    public void setPopupmessage(String popupMessage) {
        this.popupMessage = popupMessage;
    }
}
