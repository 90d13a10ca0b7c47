/*
 * Base class for the Robolectric tests. It launches MainActivity, replays WebView client
 * callbacks, reads back the commands the shell evaluated in the page, and feeds the page's replies
 * in through the registered message listener. Commands are read from WebkitShadows.evaluated, and
 * each answer carries the most recent command's id, so it always goes to the last call sent. Views
 * are found by walking the current dialog or stage for text, hint or content description, which
 * lets tests type and tap as a person would.
 */
package com.braronex.karpigames;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.webkit.WebMessageCompat;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part, shared by the tests and the start: a WebView provider for Robolectric, the
 * app launched as Android launches it, page-load events as a WebView reports them, and the page's
 * answers posted to the shell's listener as page.js posts them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "androidx.webkit", shadows = {ShadowServiceWorkerController.class,
        WebkitShadows.ShadowWebViewFeature.class, WebkitShadows.ShadowWebViewCompat.class,
        WebkitShadows.ShadowScriptWebView.class})
public abstract class AppHost {
    static final String SITE = "https://arcade.example";
    // Picks a page command out of an evaluated script. Group 1 is the numeric id, group 2 the
    // quoted operation name, and group 3 the JSON arguments up to the last ");else".
    private static final Pattern COMMAND =
            Pattern.compile("s\\.run\\((\\d+),(\"\\w+\"),(.*)\\);else");

    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;

    // Runs before each test, because the static lists would otherwise carry scripts and listeners
    // from one test into the next. It also gives the shadow WebView a provider package to report.
    @Before
    public void webViewProvider() {
        WebkitShadows.reset();
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.google.android.webview";
        provider.versionName = "131.0.6778.135";
        ShadowWebView.setCurrentWebViewPackage(provider);
    }

    MainActivity launch(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so the bridge and
        // its WebView exist on return.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        return activity;
    }

    /** What a WebView reports for a successful load of url. */
    void load(String url) {
        // The callbacks come in the order a real load delivers them, and idle then runs whatever
        // they posted to the main looper.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        client.onPageCommitVisible(webView, url);
        client.onPageFinished(webView, url);
        idle();
    }

    /** The shell's one document-start script: its config, then page.js. */
    static String startScript() {
        List<String> shell = new ArrayList<>();
        for (String script : WebkitShadows.scripts) {
            if (script.startsWith("window.__karpiShellConfig=")) shell.add(script);
        }
        // Fails the test unless exactly one document-start script begins with the config
        // assignment.
        assertEquals(1, shell.size());
        return shell.get(0);
    }

    /** A main-frame request for url. */
    static WebResourceRequest request(String url) {
        // Presents a user tap on a top-level GET navigation with no headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void elapse(long millis) {
        // Unlike idle, this moves the looper clock forward, so delayed tasks such as command
        // timeouts and fades run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The last command sent to the page: id, operation and arguments. */
    static JSONArray lastCommand() throws Exception {
        // Scans newest first. For s.run(3,"session",[]);else it returns [3,"session",[]],
        // unquoting the name by parsing it as a one-element JSON array. Returns null when nothing
        // matches.
        for (int i = WebkitShadows.evaluated.size() - 1; i >= 0; i--) {
            Matcher m = COMMAND.matcher(WebkitShadows.evaluated.get(i));
            if (m.find()) {
                return new JSONArray().put(Integer.parseInt(m.group(1)))
                        .put(new JSONArray("[" + m.group(2) + "]").getString(0))
                        .put(new JSONArray(m.group(3)));
            }
        }
        return null;
    }

    /** page.js's answer to the last command. */
    void answer(String resultJson) throws Exception {
        // With last command id 3 and resultJson {"signedIn":true}, the envelope is
        // {"id":3,"result":{"signedIn":true}}. It is posted as coming from the site's origin in
        // the main frame, with no reply proxy.
        String envelope = "{\"id\":" + lastCommand().getInt(0) + ",\"result\":" + resultJson + "}";
        WebkitShadows.listeners.get("KarpiShellNative").onPostMessage(webView, new WebMessageCompat(envelope),
                Uri.parse(SITE), true, null);
        idle();
    }

    /** The launch stage over the WebView: a LoaderView, a SignInView, or null once revealed. */
    View stage() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Children are scanned from the top of the z-order down, so the stage added last wins.
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            View child = content.getChildAt(i);
            if (child instanceof LoaderView || child instanceof SignInView) return child;
        }
        return null;
    }

    /** The root of the dialog on top, else of the sign-in screen. */
    View screen() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : stage();
    }

    /** The view on screen whose text, hint or description is this. */
    static <T extends View> T find(View root, Class<T> type, String text) {
        // Depth-first, parent before children. A null text matches the first view of the type;
        // otherwise text is compared with the description, text or hint in string form.
        if (type.isInstance(root) && (text == null || text.equals(root.getContentDescription() + "")
                || root instanceof TextView && (text.equals(((TextView) root).getText() + "")
                || text.equals(((TextView) root).getHint() + "")))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    void type(String hint, String text) {
        find(screen(), EditText.class, hint).setText(text);
    }

    void tap(String text) {
        find(screen(), View.class, text).performClick();
        idle();
    }
}
