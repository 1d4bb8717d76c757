/*
 * Base class for the welcome-screen tests, acting as host app and user. Helpers first set the
 * device state (accounts, anonymous-mode meta-data, pending event files), then launch the
 * activity, click dialog buttons and poll the main looper until the asynchronous backend answers
 * arrive. Helpers that can change the UI idle the main looper afterwards, so posted work such as
 * showing a dialog has run before any assertion.
 */
package com.lanviza.activities;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.lanviza.internal.Bootstrap;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What the tests do as the host and the user: start the welcome screen, answer its dialogs, wait for the hand-over.
 */
abstract class WelcomeScreen {

    /**
     * Class name the tests expect the welcome screen to start at hand-over.
     */
    static final String MAIN_ACTIVITY = "com.lanviza.example.MainActivity";

    final Context context = RuntimeEnvironment.getApplication();

    /**
     * Same folder name as Bootstrap.EVENTS_FOLDER under the app's files folder, so files written
     * here are the pending batches.
     */
    final File pendingFolder = new File(context.getFilesDir(), Bootstrap.EVENTS_FOLDER);

    WelcomeActivity launch(Intent intent) {
        // setup runs create, start and resume; idle then runs what they posted, such as showing
        // the first dialog.
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    WelcomeActivity launchAndAcceptNotice() {
        WelcomeActivity activity = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Presses the positive button of the latest dialog, which on a first launch is the notice.
        click(AlertDialog.BUTTON_POSITIVE);
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        // Can return a dialog that is already dismissed, as the notice test shows with assertSame;
        // null if none was shown.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    void addAccounts(String... names) {
        for (String name : names) {
            // One fixed type for all; the e-mail list asks for every type, so the type doesn't
            // change it.
            shadowOf(AccountManager.get(context)).addAccount(new Account(name, "com.example"));
        }
    }

    void setAnonymousMode() {
        Bundle metaData = new Bundle();
        metaData.putBoolean("com.lanviza.sdk.anonymousMode", true);
        // The tests call this before launching, so the meta-data is in place when Options reads
        // it.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
    }

    void addPendingFiles(String... batches) throws IOException {
        pendingFolder.mkdirs();
        for (int i = 0; i < batches.length; ++i) {
            // Files become events-0.json, events-1.json and so on; each writer is closed so its
            // content is on disk before the launch.
            try (FileWriter writer = new FileWriter(new File(pendingFolder, "events-" + i + ".json"))) {
                writer.write(batches[i]);
            }
        }
    }

    /**
     * Runs the main looper, as the answers of the backend arrive, until the condition holds; false if it never does.
     */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds with 25 ms sleeps, about 5 seconds plus looper time; the sleep lets
        // ApiClient's threads finish and post their callbacks for the next idle.
        for (int i = 0; i < 200; ++i) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(25);
        }
        return false;
    }

    /**
     * The activity that the welcome screen starts next, once it starts one.
     */
    static Intent awaitStartedActivity(WelcomeActivity activity) throws InterruptedException {
        // peek leaves the intent queued, so get returns and consumes that same one; null if none
        // arrived in time.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The dialog that shows with that text in its message, once it shows.
     */
    static AlertDialog awaitDialog(String text) throws InterruptedException {
        // Matching on the message skips an older dialog that is still the latest; null after the
        // timeout.
        return await(() -> dialog() != null && dialog().isShowing()
                && String.valueOf(shadowOf(dialog()).getMessage()).contains(text)) ? dialog() : null;
    }
}
