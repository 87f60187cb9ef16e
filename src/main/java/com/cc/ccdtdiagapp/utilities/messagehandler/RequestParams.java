/*
 * Holds one shared request that callers fill with setRequestParams before
 * AppUtility.sendRequestToService copies its command id, data-ID group and periodicity into the
 * service intent. Because every caller gets the same instance, each set replaces the previous
 * request. If nothing has been set yet, the values are 0, "" and 0.
 */
package com.cc.ccdtdiagapp.utilities.messagehandler;

import android.content.Context;

/**
 * The next request to send: command id, data-ID group and periodicity (seconds, 0 for a one-off read).
 * AppUtility.sendRequestToService hands it to the service.
 */
public class RequestParams {

    /**
     * Created on first use and then reused for the whole process.
     */
    private static RequestParams requestParams;
    private int commandId;
    private String dataIdGroup = "";
    private int periodicity;

    /**
     * The context argument is not read; the same instance comes back on every call.
     */
    public static RequestParams getRequestParams(Context context) {
        if (requestParams == null)
            requestParams = new RequestParams();
        return requestParams;
    }

    /**
     * Replaces all three values at once, so a request never mixes values from two different
     * callers.
     */
    public void setRequestParams(int commandId, String dataIdGroup, int periodicity) {
        this.commandId = commandId;
        this.dataIdGroup = dataIdGroup;
        this.periodicity = periodicity;
    }

    public int getCommandId() {
        return commandId;
    }

    public String getDataIdGroup() {
        return dataIdGroup;
    }

    public int getPeriodicity() {
        return periodicity;
    }
}
