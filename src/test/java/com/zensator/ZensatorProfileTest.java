/*
 * Exercises the profile dialog opened from the floating assistive view after a guest login,
 * together with score upload, the ranking page and support messages. No account is registered
 * beforehand, so the first guest on each test's fresh server gets id 1001. Tests chain three
 * helpers: playAsGuest logs in through Quick Start, openProfile clicks the assistive view, which
 * hides it, and opens the dialog, and back leaves by the back key and checks that the assistive
 * view shows again. Checks rest on visible texts, toasts, the started activity's intent, the ad
 * WebView's loaded URL and the support messages the server recorded.
 */
package com.zensator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import co.bradevia.pop.GameHarness;
import co.bradevia.pop.ZensatorSDK;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ZensatorProfileTest {
    /**
     * JUnit builds a new instance per test, so every test gets its own harness and server.
     */
    private final GameHarness game = new GameHarness();

    @Before
    public void setUp() throws Exception {
        game.start();
    }

    @After
    public void tearDown() {
        game.stop();
    }

    /** Logs in as a new guest through the dialog and closes it. */
    private void playAsGuest() {
        ZensatorSDK.Login();
        game.openDialog();
        game.click("Quick Start");
        // Waits only for the first success; tests that log in again count pieces of the printed
        // output instead.
        assertTrue(game.waitForPrinted("game: login success"));
        game.closeDialog();
    }

    private void openProfile() {
        // Clicking the assistive view hides it while the profile is up; back() checks that it is
        // shown again.
        game.assistive().performClick();
        assertEquals(View.GONE, game.assistive().getVisibility());
        game.openDialog();
        assertTrue(game.waitForView("Logout"));
    }

    private void back() {
        // A back press needs both key down and key up before the activity acts on it.
        game.dialog.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dialog.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(game.dialog.get().isFinishing());
        game.closeDialog();
        assertEquals(View.VISIBLE, game.assistive().getVisibility());
    }

    @Test
    public void profileShowsTheIdsAndBindsAGuestToAnEmailThatThenLogsIn() {
        playAsGuest();
        openProfile();
        // The first guest on a fresh server is 1001, and the profile shows it both as "Guest" and
        // as the ZensaTor ID.
        assertTrue(game.find("You User ID is Guest\n(ZensaTor ID 1001)") != null);
        assertTrue(game.find("Bind Facebook") != null);
        assertTrue(game.find("More...") != null);
        game.click("Facebook Fan Page");
        // The fan page opens as a started activity whose data is the product's Facebook page URL.
        assertEquals("http://www.facebook.com/poptank",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        game.click("Bind Email");
        assertTrue(game.waitForView("Bind New"));
        game.type("Email...", "tank@example.com");
        game.type("Password...", "secret");
        game.click("Bind");
        // Binding replaces "Guest" with the email but keeps ZensaTor ID 1001, and both bind
        // buttons disappear.
        assertTrue(game.waitForView("You User ID is tank@example.com\n(ZensaTor ID 1001)"));
        assertNull(game.find("Bind Email"));
        assertNull(game.find("Bind Facebook"));
        back();

        ZensatorSDK.Logout();
        ZensatorSDK.Login();
        game.openDialog();
        game.select("Other Account");
        game.type("Email...", "tank@example.com");
        game.type("Password...", "secret");
        game.click("Login");
        // Three pieces means a second login success; the bound email signs into the same id 1001
        // as the guest.
        assertTrue(game.waitFor(() -> game.printed().split("game: login success", -1).length == 3));
        assertEquals("1001", ZensatorActivity.mZensator.msUserId);
    }

    @Test
    public void afterAFacebookBindProfileLogoutGivesAPlainLoginPage() {
        playAsGuest();
        openProfile();
        game.click("Bind Facebook");
        game.facebookSignIn("fb-31", "Gus Gun", "gus@tanks.test");
        // Waits for the profile to come back without "Bind Facebook", which shows the bind
        // finished.
        assertTrue(game.waitFor(() -> game.find("Logout") != null && game.find("Bind Facebook") == null));
        game.click("Logout");
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // After a profile logout the dialog stays open on the login page, which still offers
        // Facebook.
        assertTrue(game.waitForView("Register"));
        assertTrue(game.find("Login") != null);

        // Counts pieces before the sign-in, so waiting for logins + 1 means exactly one more
        // success.
        int logins = game.printed().split("game: login success", -1).length;
        game.click("Facebook");
        game.facebookSignIn("fb-77", "Ivy Track", "ivy@tanks.test");
        assertTrue(game.waitFor(() -> game.printed().split("game: login success", -1).length == logins + 1));
        assertTrue(ZensatorActivity.mZensator.mbLoggedIn);
    }

    @Test
    public void moreIsHiddenUnlessTheRedeemSwitchIsOne() {
        playAsGuest();
        // The switch is set directly on the running instance before the profile opens; "0" hides
        // "More...".
        ZensatorActivity.mZensator.msRedeemSwitch = "0";
        openProfile();
        assertNull(game.find("More..."));
    }

    @Test
    public void uploadScoreLogsInFirstThenRanksTheOwnRowInOrange() throws Exception {
        // The rival registers first and so takes the first id; the guest made below becomes 1002.
        String rival = new JSONObject(game.post("/register", "{\"email\":\"rival@example.com\",\"password\":\"cHc=\",\"product_id\":\"poptank\"}"))
                .getString("user_id");
        game.post("/score", "{\"user_id\":\"" + rival + "\",\"product_id\":\"poptank\",\"score\":900}");

        // Uploading before any login asks for one first; after Quick Start the ranking page shows
        // the score.
        ZensatorSDK.UploadScore(500, 2);
        game.openDialog();
        game.click("Quick Start");
        assertTrue(game.waitForView("Your score : 500"));
        // The player's own row is drawn in orange 0xFFF7941E and ranked 2 below the rival's 900;
        // other rows use another colour.
        assertEquals(0xFFF7941E, game.find("2. Guest 1002").getCurrentTextColor());
        TextView other = game.find("1. rival@example.com");
        assertTrue(other.getCurrentTextColor() != 0xFFF7941E);
        assertTrue(game.find("900") != null);
        // The ad WebView has view id 7 and loads the ad page of the local test server for this
        // product.
        WebView ad = (WebView) game.dialog.get().findViewById(7);
        assertEquals("http://127.0.0.1:18765/ad?product_id=poptank", shadowOf(ad).getLastLoadedUrl());
        back();

        // A lower score is shown as this round's score, while 500 stays on the board.
        ZensatorSDK.UploadScore(300, 0);
        game.openDialog();
        assertTrue(game.waitForView("Your score : 300"));
        assertTrue(game.find("500") != null);
        back();

        openProfile();
        // "Show Top Score" in the profile reopens the ranking with the best score, 500.
        game.click("Show Top Score");
        assertTrue(game.waitForView("Your score : 500"));
    }

    @Test
    public void supportSendsTheMessageWithItsCategoryAndReturnsToTheProfile() {
        playAsGuest();
        openProfile();
        game.click("Support");
        game.type("your email...", "abc");
        // Submit stays disabled while the message is empty.
        assertTrue(!game.find("Submit").isEnabled());
        game.type("your message...", "My tank is stuck");
        game.select("Bug");
        game.click("Submit");
        // The email format is checked on Submit, as on the login page.
        assertEquals("Email is not in correct format!", ShadowToast.getTextOfLatestToast());

        game.type("your email...", "me@example.com");
        game.click("Submit");
        assertTrue(game.waitFor(() -> game.server.supportMessages().size() == 1));
        JSONObject sent = game.server.supportMessages().get(0);
        // The server receives email, category, message, the guest's id 1001 and the product id;
        // the exact string also fixes the key order.
        assertEquals("{\"email\":\"me@example.com\",\"category\":\"Bug\",\"message\":\"My tank is stuck\",\"user_id\":\"1001\",\"product_id\":\"poptank\"}",
                sent.toString());
        // After sending, the dialog returns to the profile page.
        assertTrue(game.waitForView("Logout"));
    }
}
