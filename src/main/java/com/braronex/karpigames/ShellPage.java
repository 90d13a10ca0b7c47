package com.braronex.karpigames;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page-facing integration: injects the shell script with its config on the site's
 * pages, delivers the top content inset, and runs async commands through an
 * id-correlated envelope answered over a web message listener. Without the listener,
 * commands answer null.
 */
final class ShellPage {

    interface Callback {
        void done(JSONObject result);
    }

    /** The two site origins the script is injected into and replies are accepted from. */
    static final Set<String> SITE_ORIGINS =
            new HashSet<>(Arrays.asList("https://arcade.example", "https://www.arcade.example"));

    private final WebView webView;
    private final String script;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * pending and timeouts share ids. An id leaves both maps together in finish.
     */
    private final Map<Integer, Callback> pending = new HashMap<>();
    private final Map<Integer, Runnable> timeouts = new HashMap<>();
    private boolean messaging;
    private ScriptHandler startScript;
    /**
     * Ids start at 1, so the -1 read from a reply without an id never matches.
     */
    private int nextId = 1;
    private int safeTop;

    ShellPage(Context context, WebView webView, int initialSafeTop) {
        this.webView = webView;
        safeTop = initialSafeTop;
        // Null when the asset can't be read. Then nothing is injected and canCall is false.
        script = readAsset(context, "public/shell/page.js");
    }

    /** Registers the document-start script and the message listener on the site origins only. */
    void install() {
        if (script != null && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            registerStartScript();
        }

        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        try {
            WebViewCompat.addWebMessageListener(webView, "KarpiShellNative", SITE_ORIGINS,
                    this::onMessage);
            messaging = true;
        } catch (IllegalArgumentException | IllegalStateException unsupported) {
            messaging = false;
        }
    }

    /** True only when the listener can carry an async command's answer home. */
    boolean canCall() {
        return messaging && script != null;
    }

    /** Page-load fallback only when document-start registration was unavailable. */
    void injectIfNeeded(String url) {
        // Only used when no document-start script is registered.
        if (startScript == null && script != null && isSite(url)) {
            webView.evaluateJavascript(withConfig(), null);
        }
    }

    void setSafeTop(int css) {
        // An unchanged value skips re-registration.
        if (css == safeTop) return;
        safeTop = css;
        if (startScript != null) {
            // The start script's config is fixed when registered, so it is replaced to carry the
            // new safeTop into later documents.
            startScript.remove();
            registerStartScript();
        }
        // Updates the current document. A page without the shell ignores it.
        webView.evaluateJavascript(
                "window.__karpiShell&&window.__karpiShell.setSafeTop(" + css + ")", null);
    }

    int safeTop() { return safeTop; }

    /**
     * Runs {@code operation} in the page; {@code callback} gets the page's result object,
     * or null on error or after {@code timeoutMs}. Each id is settled once; later or
     * unknown replies are ignored.
     */
    void call(String operation, JSONArray args, long timeoutMs, Callback callback) {
        if (!canCall()) { callback.done(null); return; }
        final int id = nextId++;
        pending.put(id, callback);
        // Whichever of timeout and reply comes first settles the id. The other then finds nothing.
        Runnable timeout = () -> finish(id, null);
        timeouts.put(id, timeout);
        main.postDelayed(timeout, timeoutMs);
        // operation is sent as a quoted JSON string and args as a JSON literal. If the shell is
        // absent, the page replies with an error and no result, which settles to null before the
        // timeout.
        String send = String.format(Locale.US,
                "(function(){var s=window.__karpiShell;if(s)s.run(%d,%s,%s);"
                        + "else if(window.KarpiShellNative)window.KarpiShellNative.postMessage("
                        + "JSON.stringify({id:%d,error:'no shell'}));})()",
                id, JSONObject.quote(operation), args.toString(), id);
        webView.evaluateJavascript(send, null);
    }

    private void onMessage(WebView view, WebMessageCompat message, Uri sourceOrigin,
            boolean isMainFrame, JavaScriptReplyProxy reply) {
        // Subframe messages are dropped, even from a site origin.
        if (!isMainFrame || message.getData() == null) return;
        try {
            JSONObject envelope = new JSONObject(message.getData());
            // A reply without a result object settles the id to null.
            finish(envelope.optInt("id", -1), envelope.optJSONObject("result"));
        } catch (JSONException malformed) { }
    }

    private void finish(int id, JSONObject result) {
        Callback callback = pending.remove(id);
        Runnable timeout = timeouts.remove(id);
        if (timeout != null) main.removeCallbacks(timeout);
        if (callback != null) callback.done(result);
    }

    private void registerStartScript() {
        try {
            startScript = WebViewCompat.addDocumentStartJavaScript(
                    webView, withConfig(), SITE_ORIGINS);
        } catch (IllegalArgumentException | IllegalStateException unsupported) {
            startScript = null;
        }
    }

    private String withConfig() {
        // The config is assigned before the script runs so the script can read it at start.
        return "window.__karpiShellConfig={platform:'android',safeTop:" + safeTop + "};\n" + script;
    }

    static boolean isSite(String url) {
        return url != null && KarpiHosts.isSite(Uri.parse(url));
    }

    static String readAsset(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The loop ends when read returns -1.
            for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException missing) {
            return null;
        }
    }
}
