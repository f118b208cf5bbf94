/*
 * Drives the Zensator login dialog end to end under Robolectric through GameHarness, with one
 * email account registered on the server before each test. Each test calls ZensatorSDK.Login(),
 * opens the dialog through the harness, then types, clicks and selects by visible text and checks
 * the shown texts, toasts, "Pop" log lines and the printed output. Successful logins are counted
 * by occurrences of "game: login success" in the printed output, so loggedIn(n) takes the running
 * total within a test. Failures reach the game as "onReturn <code> <text>" log lines: 6 for a
 * failed login, 8 for a taken email and 16 for a cancel.
 */
package com.zensator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;

import co.bradevia.pop.GameHarness;
import co.bradevia.pop.ZensatorSDK;

import com.facebook.login.LoginManager;

import java.security.Permission;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ZensatorLoginTest {
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own harness,
     * which setUp starts and tearDown stops.
     */
    private final GameHarness game = new GameHarness();

    @Before
    public void setUp() throws Exception {
        // The account registered next is the first on this server, so it gets id 1001, which the
        // first test checks; the register test's new account then gets 1002.
        game.start();
        // An account made on another device; the server keeps the password as the app sends it.
        game.post("/register", "{\"email\":\"ann@example.com\",\"password\":\"c2VjcmV0\",\"product_id\":\"poptank\"}");
    }

    @After
    public void tearDown() {
        game.stop();
    }

    private void login() {
        // Every entry to the dialog pairs the SDK call with the harness's openDialog, and the
        // find, type and click helpers are used only after both.
        ZensatorSDK.Login();
        game.openDialog();
    }

    private void loggedIn(int times) {
        // split with limit -1 keeps trailing empty pieces, so n occurrences always give n + 1
        // pieces; two logins split into 3 pieces, which is what loggedIn(2) waits for.
        assertTrue(game.waitFor(() -> game.printed().split("game: login success", -1).length == times + 1));
        // A successful login finishes the dialog by itself; closeDialog runs before the next
        // login() opens it again.
        assertTrue(game.dialog.get().isFinishing());
        game.closeDialog();
    }

    private boolean gameWasTold(String message) {
        // Polls through waitFor rather than checking once, so a message logged after the server
        // answers still counts; the match is exact on the whole message.
        return game.waitFor(() -> ShadowLog.getLogsForTag("Pop").stream().anyMatch(item -> item.msg.equals(message)));
    }

    @Test
    public void loginShowsTheLoginPageThenASavedAccountLogsInByItself() {
        login();
        assertTrue(game.waitForView("Facebook"));
        // texts() lists the two input fields by their hints in brackets, so the fields are typed
        // into by those hints.
        assertEquals(Arrays.asList("Quick Start", "[Email...]", "[Password...]", "Login", "Facebook", "Register"), game.texts());
        game.type("Email...", "ann@example.com");
        game.type("Password...", "secret");
        game.click("Login");
        loggedIn(1);
        // After a login the floating assistive view shows; the logout test checks that logout
        // hides it again.
        assertEquals(View.VISIBLE, game.assistive().getVisibility());

        login();
        // An empty list means the dialog put up no page at all: the account saved by the first
        // login signed in by itself.
        assertEquals(Arrays.asList(), game.texts());
        loggedIn(2);
        // The saved login preference holds the remembered emails as a JSON array in its first
        // element.
        assertEquals("1001", ZensatorActivity.mZensator.msUserId);
        assertEquals("[\"ann@example.com\"]", ZensatorActivity.mZensator.loadLoginPref()[0]);
    }

    @Test
    public void aFailedAutomaticLoginShowsTheLoginPageWithTheBanner() throws Exception {
        login();
        game.click("Quick Start");
        loggedIn(1);
        // The server no longer knows the saved guest.
        game.server.stop();
        // A restarted server has forgotten the guest, so the automatic login of the saved guest
        // fails.
        game.startServer();

        login();
        // The failure falls back to the login page with the server's text as a banner, and the
        // game gets code 6.
        assertTrue(game.waitForView("Unknown guest"));
        assertTrue(game.find("Login") != null);
        assertTrue(gameWasTold("onReturn 6 Unknown guest"));
    }

    @Test
    public void emailLoginRefusesABadEmailShowsTheBannerAndListsSavedAccounts() {
        login();
        assertTrue(game.waitForView("Register"));
        game.type("Email...", "abc");
        // With the password still empty the Login button stays disabled; the email format is
        // checked only on click, by a toast.
        assertFalse(game.find("Login").isEnabled());
        game.type("Password...", "wrong");
        game.click("Login");
        assertEquals("Email is not in correct format!", ShadowToast.getTextOfLatestToast());

        game.type("Email...", "ann@example.com");
        game.click("Login");
        assertTrue(game.waitForView("Wrong email or password"));
        // A wrong password gives the same code 6 as an unknown guest, with the server's text.
        assertTrue(gameWasTold("onReturn 6 Wrong email or password"));

        game.type("Email...", "ann@example.com");
        game.type("Password...", "secret");
        game.click("Login");
        loggedIn(1);
        ZensatorSDK.Logout();
        assertTrue(game.waitForPrinted("game: logout success"));

        login();
        assertTrue(game.waitForView("Login"));
        // After a logout the saved email is listed in place of the input fields.
        assertEquals(Arrays.asList("ann@example.com", "Login", "Facebook", "Register"), game.texts());
        // "Other Account" leads to the email fields, with a Back button to return to the list.
        game.select("Other Account");
        assertTrue(game.waitForView("Back"));
        assertTrue(game.find("Email...") != null);
    }

    @Test
    public void quickStartMakesAGuestAndTheGuestEntryLogsItInAgain() {
        login();
        game.click("Quick Start");
        loggedIn(1);
        String guest = ZensatorActivity.mZensator.msUserId;
        ZensatorSDK.Logout();

        login();
        game.select("Guest");
        // Picking the saved guest offers Login alone, without Quick Start, and logs back into the
        // same id.
        assertTrue(game.waitForView("Login"));
        assertNull(game.find("Quick Start"));
        game.click("Login");
        loggedIn(2);
        assertEquals(guest, ZensatorActivity.mZensator.msUserId);
    }

    @Test
    public void registerChecksItsFieldsAndATakenEmailThenLogsIn() {
        login();
        game.click("Register");
        game.type("Email", "abc");
        game.type("Password", "pw1");
        // Register stays disabled while "Password Again" is empty.
        assertFalse(game.find("Register").isEnabled());
        game.type("Password Again", "pw2");
        game.type("E.g. 8123456789", "812-345");
        // Input with a dash leaves the phone field empty, so only the digits-only entry below is
        // kept.
        assertEquals("", game.find("E.g. 8123456789").getText().toString());
        game.type("E.g. 8123456789", "812345");
        game.click("Register");
        // The email format is checked first; only once it passes is the password mismatch
        // reported.
        assertEquals("Email is not in correct format!", ShadowToast.getTextOfLatestToast());
        game.type("Email", "ann@example.com");
        game.click("Register");
        assertEquals("Password mismatch!", ShadowToast.getTextOfLatestToast());

        game.type("Password Again", "pw1");
        game.click("Register");
        assertTrue(game.waitForView("Email already registered"));
        // A taken email shows a banner and reaches the game with code 8.
        assertTrue(gameWasTold("onReturn 8 Email already registered"));

        game.type("Email", "bob@example.com");
        game.type("Password", "pw1");
        game.type("Password Again", "pw1");
        game.click("Register");
        loggedIn(1);
        assertEquals("1002", ZensatorActivity.mZensator.msUserId);
    }

    @Test
    public void facebookSignInLogsInThroughTheMeRequestAndAgainFromTheList() {
        login();
        game.click("Facebook");
        // facebookSignIn answers the sign-in intent the dialog started, and the returned intent's
        // action shows it was the Facebook sign-in.
        assertEquals(LoginManager.ACTION_SIGN_IN, game.facebookSignIn("fb-7", "Fay Tank", "fay@example.com").getAction());
        loggedIn(1);
        String fay = ZensatorActivity.mZensator.msUserId;
        ZensatorSDK.Logout();

        login();
        // The Facebook account is then listed by its name with an "fb: " prefix, and Login signs
        // it in again under the same id.
        assertTrue(game.waitForView("fb: Fay Tank"));
        game.click("Login");
        loggedIn(2);
        assertEquals(fay, ZensatorActivity.mZensator.msUserId);
    }

    @Test
    public void logoutTellsTheGameAndProfileLogoutShowsTheLoginPage() {
        login();
        game.click("Quick Start");
        loggedIn(1);
        ZensatorSDK.Logout();
        assertTrue(game.waitForPrinted("game: logout success"));
        // Logout hides the floating assistive view.
        assertEquals(View.GONE, game.assistive().getVisibility());

        login();
        // The saved guest is listed, so Login alone signs it back in.
        game.click("Login");
        loggedIn(2);
        game.assistive().performClick();
        game.openDialog();
        // Logout from the profile asks for confirmation first; only the positive button logs out.
        game.click("Logout");
        android.app.AlertDialog sure = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure?", shadowOf(sure).getMessage().toString());
        sure.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Three pieces means two logouts: the SDK call above and this one from the profile.
        assertTrue(game.waitFor(() -> game.printed().split("game: logout success", -1).length == 3));
        assertTrue(game.waitForView("Register"));
        assertFalse(ZensatorActivity.mZensator.mbLoggedIn);
    }

    @Test
    public void backStepsBackAndLeavingTheLoginPageTellsTheGameUserCanceled() {
        login();
        game.click("Register");
        // Back on the register page returns to the login page and drops the register fields.
        game.click("Back");
        assertTrue(game.waitForView("Quick Start"));
        assertNull(game.find("Password Again"));

        // Both key events are needed: an Activity begins tracking a back press on key down and
        // acts on it on key up.
        game.dialog.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dialog.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(gameWasTold("onReturn 16 User canceled"));
        assertTrue(game.dialog.get().isFinishing());
    }

    @Test
    public void aFailedRequestShowsRetryAndRetrySendsItAgain() throws Exception {
        // With the server down, the request fails and the dialog shows a retry page instead of
        // logging in.
        game.server.stop();
        login();
        game.click("Quick Start");
        assertTrue(game.waitForView("Retry"));
        assertTrue(game.find("Cannot reach the server. Please check your network and retry.") != null);

        game.startServer();
        // Retry sends the same request again, so with the server back the guest login completes.
        game.click("Retry");
        loggedIn(1);
    }

    @Test
    @SuppressWarnings("removal")
    public void anUncaughtExceptionWhileTheDialogIsUpIsLoggedAndExitsWith666() {
        login();
        // A one-element array lets the anonymous security manager record the exit status.
        final int[] exit = { 0 };
        // SecurityManager is deprecated for removal, hence the suppression; checkPermission is
        // left empty so every other check passes, including setSecurityManager(null) in finally,
        // and only exit is intercepted.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exit[0] = status;
                // Throwing keeps the JVM alive for the other tests; the status is recorded before
                // the throw.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Calls the default handler directly, as a crash on this thread would; the test
            // expects the app's handler to log the reason under GsDebug and exit with 666.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("tank jammed"));
        } catch (SecurityException expected) {
        } finally {
            // Removing the manager in finally lets later tests exit normally even if an assertion
            // fails.
            System.setSecurityManager(null);
        }
        assertEquals(666, exit[0]);
        assertTrue(ShadowLog.getLogsForTag("GsDebug").stream()
                .anyMatch(item -> item.msg.equals("ZensatorActivity: forceCloseReason: java.lang.IllegalStateException: tank jammed")));
    }
}
