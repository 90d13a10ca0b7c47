package com.braronex.karpigames;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

/**
 * The bridge's WebViewClient plus non-web schemes handed to the OS and the page-load
 * events the launch flow needs. Events are not reported for a main-frame load that failed.
 */
class ShellWebViewClient extends BridgeWebViewClient {

    interface PageEvents {
        /** The page's first content became visible. */
        void onPageVisible(String url);
        /** The page finished loading. */
        void onPageLoaded(String url);
    }

    private PageEvents events;

    // The main-frame URL whose load failed; its page events are not reported.
    private String failedUrl;

    ShellWebViewClient(Bridge bridge) {
        super(bridge);
    }

    /** A load that starts before this is set just skips the events. */
    void setPageEvents(PageEvents pageEvents) {
        events = pageEvents;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Non-web schemes go to the OS; only main-frame navigations reach the bridge.
        if (openOutside(view, request.getUrl())) return true;
        // Subframe navigations load in their frame, without bridge handling.
        if (!request.isForMainFrame()) return false;
        return super.shouldOverrideUrlLoading(view, request);
    }

    /** Hands every scheme but http, https, about, data, blob and javascript to the OS. */
    private static boolean openOutside(WebView view, Uri url) {
        String scheme = url == null ? null : url.getScheme();
        // A URL with no scheme stays in the WebView.
        if (scheme == null || scheme.equals("http") || scheme.equals("https")
                || scheme.equals("about") || scheme.equals("data")
                || scheme.equals("blob") || scheme.equals("javascript")) return false;
        try {
            Intent intent;
            if (scheme.equals("intent")) {
                // intent: URIs are parsed into the Intent they describe, extras included.
                intent = Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, url);
            }
            // Strip any explicit target so only a browsable handler can resolve it; when
            // none exists, use the page's fallback URL or the package's store listing.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing the component and selector means resolution relies on action, data and the
            // browsable category.
            intent.setComponent(null);
            intent.setSelector(null);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException unresolved) {
                // Only an http or https fallback is loaded in the WebView.
                String fallback = intent.getStringExtra("browser_fallback_url");
                if (fallback != null
                        && (fallback.startsWith("https://") || fallback.startsWith("http://"))) {
                    view.loadUrl(fallback);
                } else if (intent.getPackage() != null) {
                    // If no store handler exists, this throws too, and the outer catch swallows
                    // it.
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + intent.getPackage()))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        } catch (Exception malformed) {
            // Unparsable or unopenable: the navigation is still swallowed.
        }
        // Every non-web scheme is kept out of the WebView, whether or not anything opened.
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // A new load of a failed URL clears its failure, so a successful retry is reported.
        if (url != null && url.equals(failedUrl)) failedUrl = null;
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request,
            WebResourceError error) {
        // Only main-frame errors mark the page as failed.
        if (request.isForMainFrame()) failedUrl = request.getUrl().toString();
        super.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request,
            WebResourceResponse errorResponse) {
        // A main-frame status below 500 is treated as a normal page; only 5xx counts as failed.
        if (!request.isForMainFrame() || errorResponse.getStatusCode() >= 500) {
            // The 5xx main-frame response marks the URL as failed.
            if (request.isForMainFrame()) failedUrl = request.getUrl().toString();
            super.onReceivedHttpError(view, request, errorResponse);
        }
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
        // The failed URL stays silent until onPageStarted clears it on a new load.
        if (events != null && url != null && !url.equals(failedUrl)) {
            events.onPageVisible(url);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (events != null && url != null && !url.equals(failedUrl)) events.onPageLoaded(url);
    }
}
