/*
 * Exercises the sign-in step: account login, the refusal cases, cancel, and the Facebook path
 * backed by the Session stub. Each test enables auth in the served data, launches to the login
 * view, and drives its fields and buttons. Assertions check both the application's stored profile,
 * timeout and logout flags and what the server recorded in signedIn, facebookTokens and requests.
 * Profile and logout are reached through the options menu via the MENU_PROFILE and MENU_LOGOUT
 * ids.
 */
package com.vellavan.solutiongroupcomunication972977;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.facebook.Session;

import org.json.JSONObject;
import org.junit.Test;

public class SignInTest extends AppHarness {

    /** Launches with the sign-in switched on, up to the login view. */
    private AppsBuilderMain launchToLogin() throws Exception {
        // The key switched on is pageoption.auth.enable in the served app data.
        server.data.getJSONObject("app").getJSONObject("pageoption").getJSONObject("auth").put("enable", true);
        final AppsBuilderMain main = launch(new Intent());
        idleUntil(() -> shows(main, R.id.login));
        return main;
    }

    private static void signIn(AppsBuilderMain main, String email, String password) {
        ((EditText) main.findViewById(R.id.email)).setText(email);
        ((EditText) main.findViewById(R.id.password)).setText(password);
        main.findViewById(R.id.loginOk).performClick();
    }

    @Test
    public void theAccountSignsInToHomeAndLogoutAsksAgain() throws Exception {
        final AppsBuilderMain main = launchToLogin();
        signIn(main, "anna@example.com", "anna-secret");
        idleUntil(() -> atHome(main));
        // The stored profile is the JSON the server returned for the matching account.
        assertEquals("Anna Rossi", new JSONObject(app.getUserProfile(app)).getString("name"));
        assertTrue(app.getButtonLogoutEnabled(app));
        assertTrue(server.signedIn.contains("anna@example.com"));
        shadowOf(main).clickMenuItem(AppsBuilderApplication.MENU_PROFILE);
        // The profile menu item shows the raw stored profile string in the message bar.
        assertEquals(app.getUserProfile(app), text(main, R.id.mbMessage));

        shadowOf(main).clickMenuItem(AppsBuilderApplication.MENU_LOGOUT);
        // Logout returns to the login view and also clears the account from the server's signedIn
        // set. The -1 timeout and the false flags below show that local state was reset too.
        idleUntil(() -> shows(main, R.id.login) && server.signedIn.isEmpty());
        assertEquals(-1, app.getTimeoutAuthentication(app));
        assertFalse(app.enabledUserProfile(app));
        assertFalse(app.getButtonLogoutEnabled(app));
    }

    @Test
    public void wrongPasswordIsRefusedAndNothingStored() throws Exception {
        final AppsBuilderMain main = launchToLogin();
        // With a wrong password the server's error answer is shown as a message, the login view
        // stays, and nothing is stored.
        signIn(main, "anna@example.com", "guess");
        idleUntil(() -> shows(main, R.id.messageBar));
        assertEquals("Wrong e-mail or password.", text(main, R.id.mbMessage));
        assertTrue(shows(main, R.id.login));
        assertEquals(-1, app.getTimeoutAuthentication(app));
        // With nothing stored, getUserProfile gives an empty string, not null.
        assertEquals("", app.getUserProfile(app));
    }

    @Test
    public void emptyEmailIsRefusedWithoutARequest() throws Exception {
        AppsBuilderMain main = launchToLogin();
        signIn(main, "", "anna-secret");
        // The check runs before any request, so the message can be asserted right after the click.
        assertEquals("Please insert e-mail and password.", text(main, R.id.mbMessage));
        // Waits briefly so that a login request, if one had been sent, would appear in the
        // server's log.
        Thread.sleep(300);
        assertFalse(server.requests.toString().contains("/api/login/"));
    }

    @Test
    public void cancelClosesTheApp() throws Exception {
        AppsBuilderMain main = launchToLogin();
        main.findViewById(R.id.loginCancel).performClick();
        // Cancel on the login view finishes the activity rather than moving on.
        assertTrue(main.isFinishing());
    }

    @Test
    public void facebookSignInRegistersItsTokenAndLogoutClosesTheSession() throws Exception {
        final AppsBuilderMain main = launchToLogin();
        assertTrue(shows(main, R.id.facebook));
        // The Session stub opens at once with a locally made token, which the app then sends to
        // the server.
        main.findViewById(R.id.facebook).performClick();
        idleUntil(() -> atHome(main) && app.enabledUserProfile(app));
        String token = Session.getActiveSession().getAccessToken();
        // Exactly one token was sent, and it is the session's own.
        assertEquals("[" + token + "]", server.facebookTokens.toString());
        assertEquals(token, new JSONObject(app.getUserProfile(app)).getString("facebook_token"));
        assertTrue(app.getFacebookAuthenticate());

        shadowOf(main).clickMenuItem(AppsBuilderApplication.MENU_LOGOUT);
        // Logout closes the Facebook session as well as clearing the app's Facebook flag.
        assertTrue(Session.getActiveSession().isClosed());
        assertFalse(app.getFacebookAuthenticate());
    }

    @Test
    public void facebookWithoutNetworkSaysSoAndGoesNoFurther() throws Exception {
        AppsBuilderMain main = launchToLogin();
        // With a null active network the app reports no connection, stays on the login view and
        // stores no timeout.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.findViewById(R.id.facebook).performClick();
        assertEquals("Check your internet connection", text(main, R.id.mbMessage));
        assertTrue(shows(main, R.id.login));
        assertEquals(-1, app.getTimeoutAuthentication(app));
    }
}
