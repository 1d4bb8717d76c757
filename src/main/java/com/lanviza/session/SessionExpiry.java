/*
 * Serializable so it can ride in an Intent extra; handle shows the message in a dialog that can't
 * be cancelled, whose Close button dismisses it and finishes the activity.
 */
package com.lanviza.session;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanviza.util.Dialogs;

import java.io.Serializable;

/**
 * Ends the session: handed to WelcomeActivity as the extra "expire", it shows why and closes the screen.
 */
public class SessionExpiry implements Serializable {

    private final String message;

    public SessionExpiry(String message) {
        this.message = message;
    }

    public void handle(final Activity activity) {
        AlertDialog.Builder builder = Dialogs.createBuilder(activity);
        builder.setMessage(message);
        // Back or an outside tap can't leave the dialog, so Close is the only exit.
        builder.setCancelable(false);
        builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Dialogs.dismiss(dialog);
                activity.finish();
            }
        });
        // No dialog is shown on an activity that is already finishing, since its window may be
        // going away.
        if (!activity.isFinishing()) {
            builder.show();
        }
    }
}
