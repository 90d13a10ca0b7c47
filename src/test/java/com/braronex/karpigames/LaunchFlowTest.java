/*
 * Walks LaunchFlow through each path with scripted page answers: loader progress, the session
 * gate, sign-in with validation and timeout, account creation, the profile sheet and back.
 * signInScreen ends with a valid US phone and PIN typed but not sent. createAccount goes on
 * through the confirm sheet to a signed-in reply that asks for a profile.
 */
package com.braronex.karpigames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The launch stage: loader, session gate, sign in, create an account, profile and back. */
public class LaunchFlowTest extends AppHost {

    private void signInScreen() throws Exception {
        launch(new Intent());
        load(SITE);
        answer("{\"signedIn\":false}");
        type("2015550123", "2015550123");
        type("••••••", "123456");
    }

    private void assertRevealed() {
        // One second covers the 300 ms fade, after which the stage is gone and the window
        // background has reached Ui.INK.
        elapse(1000);
        assertNull(stage());
        assertEquals(Ui.INK, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
    }

    private void assertShown(String text) {
        assertNotNull(text, find(screen(), TextView.class, text));
    }

    private void createAccount() throws Exception {
        signInScreen();
        tap("Continue");
        answer("{\"status\":\"confirm\"}");
        assertShown("Create a new account?");
        assertShown("+1 201 555 0123");
        tap("Yes, create my account");
        // Confirming sends confirm as true along with the picker's country, which is US here.
        assertEquals("[\"+12015550123\",\"123456\",true,\"US\"]", lastCommand().getJSONArray(2).toString());
        answer("{\"status\":\"signed-in\",\"created\":true,\"needsProfile\":true,\"country\":\"US\"}");
    }

    /**
     * Reads the scale of the first child inside the loader's fifth child, after a second so that
     * any progress animation has settled.
     */
    private float progress() {
        LoaderView loader = (LoaderView) stage();
        elapse(1000);
        return ((ViewGroup) loader.getChildAt(4)).getChildAt(0).getScaleX();
    }

    @Test
    public void theLoaderGrowsWithThePageAndAFailedLoadReportsNothing() throws Exception {
        launch(new Intent());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, SITE, null);
        client.onReceivedError(webView, request(SITE), new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        client.onPageCommitVisible(webView, SITE);
        client.onPageFinished(webView, SITE);
        // The value stays 0.08 through a load whose request failed, so neither its visible nor its
        // finished event moved the bar, and no session command was sent.
        assertEquals(0.08f, progress(), 0.001f);
        assertNull(lastCommand());

        client.onPageStarted(webView, SITE, null);
        client.onPageCommitVisible(webView, SITE);
        assertEquals(0.7f, progress(), 0.001f);
        client.onPageFinished(webView, SITE);
        assertEquals(1f, progress(), 0.001f);
        // A later page becoming visible leaves the bar at 1 rather than dropping it back to 0.7.
        client.onPageCommitVisible(webView, SITE + "/games");
        assertEquals(1f, progress(), 0.001f);
    }

    @Test
    public void theSessionGateRevealsTheSiteOrShowsTheSignInScreen() throws Exception {
        launch(new Intent());
        load(SITE);
        assertEquals("session", lastCommand().getString(1));
        assertEquals(0, lastCommand().getJSONArray(2).length());
        answer("{\"signedIn\":true}");
        assertRevealed();

        launch(new Intent());
        load(SITE);
        answer("{\"signedIn\":false}");
        assertTrue(stage() instanceof SignInView);

        // Without the listener the page can't answer: the site is revealed, page.js injected on load.
        WebkitShadows.reset();
        WebkitShadows.supported = false;
        launch(new Intent());
        load(SITE);
        assertRevealed();
        // The absence of any command shows that the gate skipped the session call instead of
        // waiting for a reply.
        assertNull(lastCommand());
        assertTrue(WebkitShadows.evaluated.get(WebkitShadows.evaluated.size() - 1)
                .startsWith("window.__karpiShellConfig={platform:'android',safeTop:"));
    }

    @Test
    public void signInChecksTheFormSendsSignInAndRevealsTheSite() throws Exception {
        signInScreen();
        type("2015550123", "201555");
        tap("Continue");
        assertShown(PhoneFormat.INVALID_PHONE);
        type("2015550123", "2015550123");
        type("••••••", "12345");
        tap("Continue");
        assertShown(PhoneFormat.INVALID_PIN);
        // Both invalid forms showed an error without sending anything, so the last command is
        // still the session check.
        assertEquals("session", lastCommand().getString(1));

        type("••••••", "123456");
        tap("Continue");
        assertEquals("signIn", lastCommand().getString(1));
        // Without a confirmation, the country slot is null.
        assertEquals("[\"+12015550123\",\"123456\",false,null]", lastCommand().getJSONArray(2).toString());
        // Nothing answers, so once TIMEOUT_MS passes the screen shows the connection error and
        // Continue can be tapped again.
        elapse(LaunchFlow.TIMEOUT_MS);
        assertShown("Unable to connect. Try again.");

        tap("Continue");
        answer("{\"status\":\"signed-in\",\"created\":false,\"needsProfile\":false,\"country\":\"US\"}");
        assertRevealed();
    }

    @Test
    public void confirmOffersANewAccountAndCreatesIt() throws Exception {
        createAccount();
        assertShown("Nice to meet you");
    }

    @Test
    public void theProfileNeedsAGenderAndIsSentToThePage() throws Exception {
        createAccount();
        View save = find(screen(), View.class, "Sign up and play");
        assertFalse(save.isEnabled());
        tap("Female");
        assertTrue(save.isEnabled());
        tap("Sign up and play");
        assertEquals("profile", lastCommand().getString(1));
        JSONObject answers = lastCommand().getJSONArray(2).getJSONObject(0);
        assertEquals("female", answers.getString("gender"));
        // 24 is sent even though the test never sets an age.
        assertEquals(24, answers.getInt("age"));
        assertEquals("US", answers.getString("country"));
        // A reply with ok false keeps the sheet open and shows its message, and the same button
        // then retries.
        answer("{\"ok\":false,\"message\":\"Profiles are closed today.\"}");
        assertShown("Profiles are closed today.");

        tap("Sign up and play");
        answer("{\"ok\":true}");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertRevealed();
    }

    @Test
    public void backClosesAnOpenSheetAndTheAppStays() throws Exception {
        signInScreen();
        tap("Continue");
        answer("{\"status\":\"confirm\"}");
        // Back goes through the dispatcher as a system back would. The sheet closes, but the
        // sign-in screen and the activity stay.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(stage() instanceof SignInView);
        assertFalse(activity.isFinishing());
    }
}
