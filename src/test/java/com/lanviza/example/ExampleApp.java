/*
 * Launches the welcome screen as the launcher would, runs the main looper, and prints either the
 * showing dialog's title and message or the class of the activity it started. It asserts nothing,
 * so it passes whatever the screen does.
 */
package com.lanviza.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.lanviza.activities.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the SDK as Android does (Robolectric is the host) and prints what the welcome screen shows.
 * Run: mvn -q test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
        // Runs what the launch posted, so a queued dialog is showing before it is inspected.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // A showing dialog takes precedence, so the started activity is printed only when no
        // dialog is up.
        if (dialog != null && dialog.isShowing()) {
            System.out.println(shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
        } else if (next != null) {
            System.out.println("Started " + next.getComponent().getClassName());
        }
    }
}
