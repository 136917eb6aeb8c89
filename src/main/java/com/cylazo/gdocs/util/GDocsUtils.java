package com.cylazo.gdocs.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class GDocsUtils {

    private static DocsObserver mDocsObserver;

    private static boolean isStartApp = false;

    private static final String PREF = "MyPrefs";
    
    // message id meaning the dialog shows no message
    public static int INVALID_STR_ID = -1;

    public static DocsObserver getObserver() {
        return mDocsObserver;
    }

    public static void setObserver(DocsObserver observer) {
        mDocsObserver = observer;
    }

    /**
     * True when Wi-Fi, mobile or WiMAX reports connected. getNetworkInfo returns null for a type
     * the device lacks, hence the null checks. context must not be null.
     */
    public static boolean isNetworkReachable(Context context) {
        ConnectivityManager conMan = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wimax = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
        boolean isWiFi = (wifi != null && wifi.isConnected());
        boolean isMobile = (mobile != null && mobile.isConnected());
        boolean isWimax = (wimax != null && wimax.isConnected());

        if (isWiFi || isMobile || isWimax)
            return true;
        else
            return false;
    }

    /**
     * Creates a non-cancelable spinner progress dialog.
     * 
     * @param context
     *            : Context
     * @param messageID
     *            : string ID to display in the dialog (if it is
     *            INVALID_STR_ID then no message is set)
     * @return Dialog
     */

    public static Dialog getSpinProgressDialog(Context context, int messageID) {

        // the ProgressDialog will be modal no cancel flag
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        // Only real message ids reach getText, which throws for an id such as -1 that names no
        // resource.
        if (INVALID_STR_ID != messageID
                ) {
            dialog.setMessage(context.getText(messageID));
        }

        // Progress dialog style, spinner mode
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // The dialog is returned unshown; the caller shows and dismisses it.
        return dialog;
    }
}
