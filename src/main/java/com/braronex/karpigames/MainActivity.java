package com.braronex.karpigames;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /** Owns the native launch stage and receives the page-load signals. */
    private LaunchFlow launch;

    /** Talks to the page script (window.__karpiShell). */
    private ShellPage page;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate.
        SplashScreen.installSplashScreen(this);
        // Registered before super.onCreate so the bridge built there includes the plugin.
        registerPlugin(KarpiShellPlugin.class);
        super.onCreate(savedInstanceState);
        // page is only set in load(), reached during super.onCreate. Without the WebView the shell
        // setup is skipped. Everything after this line may assume bridge and page are non-null.
        if (bridge == null || page == null) return;

        ShellWebViewClient client = new ShellWebViewClient(bridge);
        bridge.setWebViewClient(client);

        edgeToEdge();

        ViewGroup content = findViewById(android.R.id.content);
        launch = new LaunchFlow(this, bridge, page, content);
        // Loads that started before this line report no page events.
        client.setPageEvents(launch);

        applyInsets(content);
        // Started after the insets listener is in place.
        launch.start();

        // Back goes to the launch flow first, then to the site's own history.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The launch flow gets the first chance to consume back.
                if (launch != null && launch.onBack()) return;
                goBack();
            }
        });

        openDeepLink(getIntent());
    }

    @Override
    protected void load() {
        // The page helper is installed on the WebView before the bridge's first load.
        WebView webView = findViewById(com.getcapacitor.android.R.id.webview);
        if (webView != null) {
            // Seeds the config with the status bar height so the first document doesn't start with
            // a zero inset.
            page = new ShellPage(this, webView, initialSafeTop());
            page.install();
        }
        super.load();
    }

    /** Draw behind the system bars. */
    private void edgeToEdge() {
        Window window = getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
        // The contrast-enforcement setters exist only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
        Ui.systemChrome(this, getColor(R.color.karpi_sky));
    }

    /**
     * Pads the content view for the side, bottom and keyboard insets and hands the top
     * inset to the page and the launch flow.
     */
    private void applyInsets(ViewGroup content) {
        ViewCompat.setOnApplyWindowInsetsListener(content, (view, received) -> {
            int systemAndCutout = WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout();
            Insets system = received.getInsets(systemAndCutout);
            Insets ime = received.getInsets(WindowInsetsCompat.Type.ime());
            // The larger of status bar and cutout. For example, 24 and 32 gives 32.
            int safeTop = Math.max(received.getInsets(WindowInsetsCompat.Type.statusBars()).top,
                    received.getInsets(WindowInsetsCompat.Type.displayCutout()).top);

            // Top padding stays 0 so content draws under the status bar. The page offsets itself
            // with safeTop. The bottom takes the keyboard or the nav bar, whichever is taller, not
            // both.
            view.setPadding(system.left, 0, system.right, Math.max(system.bottom, ime.bottom));
            page.setSafeTop(toCss(safeTop));
            launch.setTopInset(safeTop);

            // Children see only the top inset; sides, bottom and keyboard are consumed here.
            return new WindowInsetsCompat.Builder(received)
                    .setInsets(systemAndCutout, Insets.of(0, safeTop, 0, 0))
                    .setInsets(WindowInsetsCompat.Type.ime(), Insets.NONE)
                    .build();
        });
        ViewCompat.requestApplyInsets(content);
    }

    /** The status bar height in CSS pixels, used before the first insets arrive. */
    private int initialSafeTop() {
        Resources resources = getResources();
        int identifier = resources.getIdentifier("status_bar_height", "dimen", "android");
        return identifier > 0 ? toCss(resources.getDimensionPixelSize(identifier)) : 0;
    }

    private int toCss(int devicePixels) {
        // Rounds up so the inset is never short. For example, 75px at density 2.625 is 28.57,
        // giving 29.
        return (int) Math.ceil(devicePixels / getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openDeepLink(intent);
    }

    private void openDeepLink(Intent intent) {
        if (intent == null || bridge == null) return;
        Uri link = KarpiHosts.deepLink(intent.getStringExtra("url"));
        if (link == null) return;
        // Removed so a later pass over the same Intent finds no link.
        intent.removeExtra("url"); // open the link only once
        bridge.getWebView().loadUrl(link.toString());
    }

    /**
     * Hardware back is the site's back: step back through the site's history, drop to the
     * lobby when there is none, and finish the activity at the lobby root or off-site.
     */
    private void goBack() {
        WebView webView = bridge.getWebView();
        String current = webView.getUrl();
        Uri where = current == null ? null : Uri.parse(current);
        // With no URL, at the lobby root, or off-site, back leaves the app.
        if (where == null || isLobbyRoot(where) || !KarpiHosts.isSite(where)) {
            finish();
            return;
        }
        if (webView.canGoBack()) {
            webView.evaluateJavascript("history.back()", null);
        } else {
            webView.loadUrl("https://arcade.example/");
        }
    }

    private static boolean isLobbyRoot(Uri where) {
        String path = where.getPath();
        // A null, empty or "/" path all count as the root.
        return KarpiHosts.isSite(where)
                && (path == null || path.isEmpty() || path.equals("/"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persist cookies in case the process is killed.
        CookieManager.getInstance().flush();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Flushed again on stop, after onPause.
        CookieManager.getInstance().flush();
    }
}
