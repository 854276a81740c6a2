/*
 * Builds a titled message dialog whose single Ok button only dismisses it, and shows dialogs while
 * catching and printing any exception from show instead of throwing it.
 */
package com.veldavex.sdk.utils;

import android.app.AlertDialog;
import android.content.Context;

public class OTDialogHelper {

    public static AlertDialog getInfoDialog(Context context, String title, String message)  {
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setTitle(title);
        adb.setMessage(message);
        adb.setPositiveButton("Ok", null);
        return adb.create();
    }

    public static void show(AlertDialog alertDialog) {
        try {
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
