/*
 * Holds one fault's text fields, code, counts and active flag, with plain getters and setters that
 * check nothing. Strings start as "" and the other fields as 0 or false, so a field that no parser
 * set reads as empty rather than null; a getter returns null only after a setter was given null.
 * FaultAttribute reuses ecuName and faultDescription as the name and value of a table row.
 */
package com.cc.ccdtdiagapp.ui.faults;

/**
 * One row of a fault list, snapshot or fault attribute table.
 */
public class FaultDataModel {

    private String ecuName = "";
    private int dtcCode;
    private String faultDescription = "";
    private String faultSeverity = "";
    private int faultCountTotal;
    private int faultCountSinceReset;
    private boolean activeFault;

    public String getEcuName() {
        return ecuName;
    }

    public void setEcuName(String ecuName) {
        this.ecuName = ecuName;
    }

    public int getDtcCode() {
        return dtcCode;
    }

    public void setDtcCode(int dtcCode) {
        this.dtcCode = dtcCode;
    }

    public String getFaultDescription() {
        return faultDescription;
    }

    public void setFaultDescription(String faultDescription) {
        this.faultDescription = faultDescription;
    }

    public String getFaultSeverity() {
        return faultSeverity;
    }

    public void setFaultSeverity(String faultSeverity) {
        this.faultSeverity = faultSeverity;
    }

    public int getFaultCountTotal() {
        return faultCountTotal;
    }

    public void setFaultCountTotal(int faultCountTotal) {
        this.faultCountTotal = faultCountTotal;
    }

    public int getFaultCountSinceReset() {
        return faultCountSinceReset;
    }

    public void setFaultCountSinceReset(int faultCountSinceReset) {
        this.faultCountSinceReset = faultCountSinceReset;
    }

    public boolean isActiveFault() {
        return activeFault;
    }

    public void setActiveFault(boolean activeFault) {
        this.activeFault = activeFault;
    }
}
