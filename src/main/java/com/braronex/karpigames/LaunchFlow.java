/*
 * Drives the overlay above the WebView through three stages: loader, an optional sign-in screen,
 * then reveal. Page events from ShellWebViewClient advance the loader. The first finished load of
 * a site page triggers one "session" call through ShellPage, and its answer chooses reveal or
 * sign-in. The sign-in screen then calls back here to send "signIn" and "profile" to the page and
 * to report success. At most one of loader and signIn is set, and both are null once revealed.
 */
package com.braronex.karpigames;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.getcapacitor.Bridge;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The native launch stage over the WebView: the loader while the site loads, then, on the
 * first loaded site page, the session gate. Signed in, the site is revealed; otherwise the
 * sign-in screen takes the loader's place and its requests go to the page.
 */
final class LaunchFlow implements ShellWebViewClient.PageEvents, SignInView.Listener {

    /** How long a command to the page may take before it counts as unanswered. */
    static final long TIMEOUT_MS = 15000;

    /** The fade of the stage and the system chrome when the site is revealed. */
    private static final long REVEAL_MS = 300;

    private final Activity activity;
    private final Bridge bridge;
    private final ShellPage page;
    private final ViewGroup content;
    private LoaderView loader;
    private SignInView signIn;
    /**
     * Set once the session gate has run, so later page loads never ask again.
     */
    private boolean asked;
    /**
     * Kept so that a sign-in screen created later starts with the current inset.
     */
    private int topInset;

    LaunchFlow(Activity activity, Bridge bridge, ShellPage page, ViewGroup content) {
        this.activity = activity;
        this.bridge = bridge;
        this.page = page;
        this.content = content;
    }

    /** Covers the WebView with the loader; the light sky wants dark status icons. */
    void start() {
        loader = new LoaderView(activity);
        content.addView(loader, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        Ui.darkStatusIcons(activity, true);
    }

    @Override
    public void onPageVisible(String url) {
        if (loader != null) loader.setProgress(0.7f);
    }

    @Override
    public void onPageLoaded(String url) {
        page.injectIfNeeded(url);
        if (loader != null) loader.setProgress(1f);
        // The gate runs once, only while the loader is still up, and only for a site URL. An
        // off-site page leaves the loader waiting.
        if (asked || loader == null || !ShellPage.isSite(url)) return;
        asked = true;
        // Without the listener the native sign-in gets no answers: the site signs in itself.
        if (!page.canCall()) {
            reveal();
            return;
        }
        page.call("session", new JSONArray(), TIMEOUT_MS, reply -> {
            // A null reply, or one without signedIn true, leads to the sign-in screen.
            if (reply != null && reply.optBoolean("signedIn")) {
                reveal();
            } else {
                showSignIn();
            }
        });
    }

    private void showSignIn() {
        signIn = new SignInView(activity, new CountryCodes(activity), this);
        signIn.setTopInset(topInset);
        // The screen is added before the loader is removed, so a stage covers the WebView
        // throughout.
        content.addView(signIn, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        content.removeView(loader);
        loader = null;
    }

    /** Fades the stage out and the system chrome from the sky to the site's ink. */
    private void reveal() {
        // Clearing both fields first means later page events no longer set progress, and onBack
        // stops routing to the screen.
        View stage = signIn != null ? signIn : loader;
        loader = null;
        signIn = null;
        // Once it is not clickable, the fading stage stops taking taps, so touches reach the site
        // during the fade. The stage is detached when the animation ends.
        stage.setClickable(false);
        stage.animate().alpha(0f).setDuration(REVEAL_MS)
                .withEndAction(() -> content.removeView(stage)).start();
        Ui.fadeSystemChrome(activity, Ui.SKY, Ui.INK, REVEAL_MS);
        Ui.darkStatusIcons(activity, false);
    }

    @Override
    public void submit(String phone, String pin, boolean confirm, String country,
            ShellPage.Callback reply) {
        JSONArray args = new JSONArray().put(phone).put(pin).put(confirm)
                .put(country == null ? JSONObject.NULL : country);
        page.call("signIn", args, TIMEOUT_MS, reply);
    }

    @Override
    public void profile(JSONObject answers, ShellPage.Callback reply) {
        page.call("profile", new JSONArray().put(answers), TIMEOUT_MS, reply);
    }

    /** Leaves the sheet, reveals the site and reloads it so it boots with the new session. */
    @Override
    public void signedIn() {
        // Dialogs are closed before reveal clears signIn, which would leave no reference through
        // which to reach them.
        if (signIn != null) signIn.dismissDialogs();
        reveal();
        bridge.reload();
    }

    void setTopInset(int px) {
        topInset = px;
        if (signIn != null) signIn.setTopInset(px);
    }

    /** True when the sign-in screen closed an open sheet. */
    boolean onBack() {
        return signIn != null && signIn.onBack();
    }
}
