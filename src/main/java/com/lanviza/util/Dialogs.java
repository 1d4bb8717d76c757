/*
 * Helpers for building and dismissing the SDK's alert dialogs.
 */
package com.lanviza.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.lanviza.Config;

public class Dialogs {

    public static AlertDialog.Builder createBuilder(Activity activity) {
        return new AlertDialog.Builder(activity);
    }

    /**
     * Dismisses a dialog that may be null or whose window is already gone.
     */
    public static void dismiss(DialogInterface dialog) {
        if (dialog == null) {
            return;
        }
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException e) {
            // dismiss throws IllegalArgumentException once the dialog's window is detached, e.g.
            // after its activity went away; logging it keeps the click handler from crashing.
            Log.w(Config.TAG, "Dialog already gone", e);
        }
    }
}
