/*
 * Runs the welcome flow against a separate backend process launched from stubs/BackendStub.java
 * with one invited account, then checks both the UI and the request lines the backend prints. The
 * process starts once for the class and its output is collected on a thread into a shared list
 * that backendLines polls. Testers created in one test stay known to that process in later tests,
 * so assertions match lines by method, e-mail or tester id.
 */
package com.lanviza.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.lanviza.SessionAsset;
import com.lanviza.Strings;
import com.lanviza.internal.Bootstrap;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The welcome flow against the backend stand-in in stubs/, started here as the README starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendTest extends WelcomeScreen {

    private static Process backend;

    private static final List<String> backendOutput = new CopyOnWriteArrayList<String>();

    @BeforeClass
    public static void startBackend() throws Exception {
        // Uses the java binary of the JVM running the tests, which runs the single source file
        // directly; the argument becomes an invited tester.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Merged stderr lets a compile or start-up error reach the reader and fail the first-line
        // check.
        backend = new ProcessBuilder(java, "stubs/BackendStub.java", "invited@example.com").redirectErrorStream(true).start();
        final BufferedReader reader = new BufferedReader(new InputStreamReader(backend.getInputStream()));
        // readLine blocks until the server prints its ready line, so no test runs before it
        // listens.
        String first = reader.readLine();
        assertTrue(first, first != null && first.contains("listening"));
        // Lines are drained on their own thread into a copy-on-write list, so tests can stream it
        // while lines arrive, and the process never blocks on a full pipe.
        new Thread(() -> reader.lines().forEach(backendOutput::add)).start();
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        backend.destroy();
        // waitFor makes sure the process has exited, releasing its port, before the class ends.
        backend.waitFor();
    }

    /**
     * How many lines of the backend's output match, waiting a little for the lines still on their way.
     */
    private static long backendLines(Predicate<String> match, long expected) throws InterruptedException {
        // Waits for at least expected matches, then counts again, so extra matches that came in
        // raise the count above expected and fail an assertEquals. When expected is never reached,
        // as in the offline test, the wait runs out and the real count is returned.
        await(() -> backendOutput.stream().filter(match).count() >= expected);
        return backendOutput.stream().filter(match).count();
    }

    private SessionAsset session() {
        return Bootstrap.getInstance().getSessionAsset();
    }

    @Test
    public void signsInTheOneDeviceAccount() throws Exception {
        addAccounts("ann@example.com");
        WelcomeActivity activity = launchAndAcceptNotice();

        // One account means no chooser; a progress dialog is expected while the request runs.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        assertEquals(MAIN_ACTIVITY, awaitStartedActivity(activity).getComponent().getClassName());
        assertTrue(session().getTesterId() > 0);
        // Exactly one createTester line for that account proves a single request was sent.
        assertEquals(1, backendLines(line -> line.startsWith("createTester email=ann@example.com"), 1));
    }

    @Test
    public void chooserSignsInThePickedAccount() throws Exception {
        addAccounts("ann@example.com", "bob@example.com");
        WelcomeActivity activity = launchAndAcceptNotice();

        assertEquals(Strings.CHOOSE_ACCOUNT_TITLE, shadowOf(dialog()).getTitle());
        // Two items only; WelcomeActivityTest, which registers an add-account activity, finds that
        // extra item at index 2.
        assertEquals(2, shadowOf(dialog()).getAdapter().getCount());
        // Index 1 is the second account, so the request must carry that one.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(MAIN_ACTIVITY, awaitStartedActivity(activity).getComponent().getClassName());
        assertEquals(1, backendLines(line -> line.startsWith("createTester email=bob@example.com"), 1));
    }

    @Test
    public void verifiesAnInvitedTester() throws Exception {
        setAnonymousMode();
        // The mixed-case name checks case handling: the backend keeps invited addresses in lower
        // case and compares hashes, so this passes only if the hashed address was lower-cased too.
        addAccounts("Invited@Example.com");
        WelcomeActivity activity = launchAndAcceptNotice();

        assertEquals(MAIN_ACTIVITY, awaitStartedActivity(activity).getComponent().getClassName());
        assertTrue(session().getTesterId() > 0);
    }

    @Test
    public void refusesATesterWhoIsNotInvited() throws Exception {
        setAnonymousMode();
        addAccounts("stranger@example.com");
        WelcomeActivity activity = launchAndAcceptNotice();

        // The refusal is expected to carry the backend's message, which contains "invited",
        // together with the account name.
        AlertDialog refusal = awaitDialog("invited");
        assertNotNull(refusal);
        assertTrue(String.valueOf(shadowOf(refusal).getMessage()).contains("stranger@example.com"));
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // After a refusal no tester is stored.
        assertEquals(0, session().getTesterId());
    }

    @Test
    public void uploadsPendingEventsOfTheSignedInTester() throws Exception {
        // Both batches exist before launch, so the flow finds them pending.
        addPendingFiles("[{\"event\":\"start\"}]", "[{\"event\":\"stop\"},{\"event\":\"crash\"}]");
        addAccounts("cy@example.com");
        WelcomeActivity activity = launchAndAcceptNotice();

        assertEquals(MAIN_ACTIVITY, awaitStartedActivity(activity).getComponent().getClassName());
        // The folder empties only after both success callbacks have deleted their files.
        await(() -> pendingFolder.list().length == 0);
        assertEquals(0, pendingFolder.list().length);
        // The trailing space keeps tester=1 from also matching tester=10, since the backend prints
        // a space after the id.
        String tester = "tester=" + session().getTesterId() + " ";
        // "-> 200" counts accepted uploads only; a 403 for a wrong secret would not match.
        assertEquals(2, backendLines(line -> line.startsWith("uploadEvents") && line.contains(tester)
                && line.contains("-> 200"), 2));
    }

    @Test
    public void offlineKeepsPendingEventsAndHandsOver() throws Exception {
        addPendingFiles("[1]", "[2]");
        // With no active network the flow is still expected to hand over, without uploading.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        WelcomeActivity activity = launchAndAcceptNotice();

        assertEquals(MAIN_ACTIVITY, awaitStartedActivity(activity).getComponent().getClassName());
        // Expecting 1 makes backendLines wait its full timeout, so a late upload would still be
        // seen; tester=0 keeps uploads from earlier tests, which carry real ids, out of the count.
        assertEquals(0, backendLines(line -> line.startsWith("uploadEvents") && line.contains("tester=0 "), 1));
        // Both files stay, since nothing was sent or deleted.
        assertEquals(2, pendingFolder.list().length);
    }
}
