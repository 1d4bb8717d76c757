/*
 * Tests the welcome screen where every request fails to connect. They cover the launcher and
 * task-root checks, the first-launch notice and whether it is remembered, the expiry extra, the
 * chooser's add-account item, and how a failed connection ends: continuing to the app normally,
 * exiting in anonymous mode.
 */
package com.lanviza.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import com.lanviza.Strings;
import com.lanviza.session.SessionExpiry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The welcome flow with no backend listening.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest extends WelcomeScreen {

    @Test
    public void handsOverToTheMainActivityWithTheLaunchIntent() throws Exception {
        WelcomeActivity activity = launchAndAcceptNotice();

        // The started intent must look like a launcher start of the host's main activity, and the
        // welcome screen must finish itself.
        Intent next = awaitStartedActivity(activity);
        assertEquals(MAIN_ACTIVITY, next.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, next.getAction());
        assertTrue(next.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launcherIntentThatIsNotTaskRootFinishesAtOnce() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class, launcher);
        // Set before setup so the activity already reports not being task root while it is
        // created; the test expects it to finish at once with no dialog.
        shadowOf(controller.get()).setIsTaskRoot(false);
        controller.setup();
        assertTrue(controller.get().isFinishing());
        assertNull(dialog());
    }

    @Test
    public void noticeShowsOnFirstLaunchAndYesIsRemembered() throws Exception {
        WelcomeActivity first = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        AlertDialog notice = dialog();
        // The title is the literal NOTICE, not a constant from Strings.
        assertEquals("NOTICE", shadowOf(notice).getTitle());
        click(AlertDialog.BUTTON_POSITIVE);
        assertNotNull(awaitStartedActivity(first));

        WelcomeActivity second = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // The latest dialog is still the first notice, so the second launch showed none and the
        // earlier yes was kept.
        assertSame(notice, dialog());
        assertEquals(MAIN_ACTIVITY, awaitStartedActivity(second).getComponent().getClassName());
    }

    @Test
    public void expiryShowsItsMessageAndNothingElse() {
        // A non-launcher action carrying the expiry; only its message dialog is expected, and
        // nothing is started before or after Close.
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("expire", new SessionExpiry("Your session has expired."));
        WelcomeActivity activity = launch(intent);

        assertEquals("Your session has expired.", shadowOf(dialog()).getMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unreachableBackendOffersToContinue() throws Exception {
        // One account triggers a sign-in request that can't connect; the error dialog's positive
        // button then continues to the main activity.
        addAccounts("ann@example.com");
        WelcomeActivity activity = launchAndAcceptNotice();

        assertNotNull(awaitDialog(Strings.CONNECTION_ERROR_MESSAGE));
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(MAIN_ACTIVITY, awaitStartedActivity(activity).getComponent().getClassName());
    }

    @Test
    public void unreachableBackendInAnonymousModeOffersToExit() throws Exception {
        // The same failure in anonymous mode finishes the screen and starts nothing, so an
        // unverified tester doesn't reach the app.
        setAnonymousMode();
        addAccounts("ann@example.com");
        WelcomeActivity activity = launchAndAcceptNotice();

        assertNotNull(awaitDialog(Strings.CONNECTION_ERROR_MESSAGE));
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void addAccountOptionOpensTheSettings() {
        addAccounts("ann@example.com", "bob@example.com");
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "AddAccountSettings";
        // Gives the add-account settings intent a resolving activity before launch; with two
        // accounts the item sits at index 2 and picking it is expected to start that intent.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_ADD_ACCOUNT), settings);
        WelcomeActivity activity = launchAndAcceptNotice();

        assertEquals(Strings.ADD_ACCOUNT_OPTION, shadowOf(dialog()).getAdapter().getItem(2));
        shadowOf(dialog()).clickOnItem(2);
        assertEquals(Settings.ACTION_ADD_ACCOUNT, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
