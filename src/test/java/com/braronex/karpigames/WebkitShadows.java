/*
 * Shadows named in AppHost's @Config replace parts of WebViewFeature, WebViewCompat and WebView,
 * so the shell's setup is recorded in static fields: document-start scripts, message listeners by
 * name, and every evaluated script. The supported flag switches both features off at once, letting
 * a test take the path without document-start scripts or listeners. Every test shares these
 * fields, so reset must run before each one.
 */
package com.braronex.karpigames;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-ins for the WebView provider pieces that Robolectric lacks: androidx.webkit reports every
 * feature unsupported there, and the WebView runs no script. They apply only with
 * @Config(instrumentedPackages = "androidx.webkit").
 */
public final class WebkitShadows {
    /** Whether the WebView has DOCUMENT_START_SCRIPT and WEB_MESSAGE_LISTENER, as a current one does. */
    public static boolean supported = true;
    /** Document-start scripts in place, listeners by name, and every script the WebView was given. */
    public static final List<String> scripts = new ArrayList<>();
    /**
     * Insertion-ordered; registering a name again replaces its listener.
     */
    public static final Map<String, WebViewCompat.WebMessageListener> listeners = new LinkedHashMap<>();
    public static final List<String> evaluated = new ArrayList<>();

    static void reset() {
        supported = true;
        scripts.clear();
        listeners.clear();
        evaluated.clear();
    }

    @Implements(WebViewFeature.class)
    public static class ShadowWebViewFeature {
        @Implementation
        public static boolean isFeatureSupported(String feature) {
            // Every other feature reports unsupported, and so do these two when supported is
            // false.
            return supported && (WebViewFeature.DOCUMENT_START_SCRIPT.equals(feature)
                    || WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature));
        }
    }

    @Implements(WebViewCompat.class)
    public static class ShadowWebViewCompat {
        @Implementation
        public static ScriptHandler addDocumentStartJavaScript(WebView webView, String script, Set<String> origins) {
            scripts.add(script);
            // The returned handler takes the script out of scripts again when remove is called.
            return () -> scripts.remove(script);
        }

        @Implementation
        public static void addWebMessageListener(WebView webView, String name, Set<String> origins,
                WebViewCompat.WebMessageListener messageListener) {
            listeners.put(name, messageListener);
        }
    }

    /** Robolectric's WebView, keeping every evaluated script rather than only the last. */
    @Implements(WebView.class)
    public static class ShadowScriptWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The script is recorded before the superclass call, so getLastEvaluatedJavascript
            // still reports it.
            evaluated.add(script);
            super.evaluateJavascript(script, callback);
        }
    }
}
