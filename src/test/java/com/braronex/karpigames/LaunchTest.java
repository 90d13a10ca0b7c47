/*
 * Checks what MainActivity does around LaunchFlow: the first load, the page bridge pieces, window
 * insets, back navigation, deep links from intents, and links that must leave the WebView. The
 * WebView never really navigates here, so URLs are read from the shadow's last loaded or evaluated
 * value.
 */
package com.braronex.karpigames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;


import org.junit.Test;

/** MainActivity's own jobs: launch, page bridge, insets, back, deep link and outside links. */
public class LaunchTest extends AppHost {

    @Test
    public void launchLoadsTheSiteUnderTheLoaderWithThePageBridge() {
        launch(new Intent());
        assertEquals(SITE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(stage() instanceof LoaderView);
        // Before the reveal, the window background is the loader's sky colour.
        assertEquals(Ui.SKY, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        assertNotNull(activity.getBridge().getPlugin("KarpiShell"));
        assertTrue(WebkitShadows.listeners.containsKey("KarpiShellNative"));
        assertTrue(startScript().startsWith("window.__karpiShellConfig={platform:'android',safeTop:"));
        assertTrue(startScript().contains("window.__karpiShell = {"));
    }

    @Test
    public void insetsPadTheSidesAndBottomAndHandTheTopToThePage() {
        launch(new Intent());
        View content = activity.findViewById(android.R.id.content);
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 40, 0, 0))
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(10, 0, 12, 30))
                .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(0, 56, 0, 0))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300)).build();
        ViewCompat.dispatchApplyWindowInsets(content, insets);
        assertEquals(10, content.getPaddingLeft());
        assertEquals(12, content.getPaddingRight());
        assertEquals(0, content.getPaddingTop());
        // The bottom padding takes the keyboard's 300 over the navigation bar's 30.
        assertEquals(300, content.getPaddingBottom());
        // Density 1 here: the larger of status bar and cutout, 56 px, is 56 CSS px.
        assertTrue(WebkitShadows.evaluated.contains("window.__karpiShell&&window.__karpiShell.setSafeTop(56)"));
        assertTrue(startScript().startsWith("window.__karpiShellConfig={platform:'android',safeTop:56};"));
    }

    /**
     * Loads url so the activity sees it as current, sets whether the WebView reports history, then
     * presses back through the dispatcher.
     */
    private void back(String url, boolean history) {
        webView.loadUrl(url);
        shadowOf(webView).setCanGoBack(history);
        activity.getOnBackPressedDispatcher().onBackPressed();
        idle();
    }

    @Test
    public void backStepsThroughTheSiteThenLeavesAtTheLobbyOrOffSite() {
        launch(new Intent());
        back(SITE + "/games/7", true);
        // With history on a site page, back runs history.back() in the page.
        assertEquals("history.back()", shadowOf(webView).getLastEvaluatedJavascript());
        back(SITE + "/games/7", false);
        // Without history on a page away from the lobby, back loads the lobby at SITE + "/" and
        // the app stays open.
        assertEquals(SITE + "/", shadowOf(webView).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
        back("https://elsewhere.example/page", true);
        // An off-site page finishes the activity even when history exists.
        assertTrue(activity.isFinishing());

        launch(new Intent());
        back(SITE + "/", true);
        // At the lobby, back finishes the activity regardless of history.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDeepLinkToTheSiteOpensOnceAtLaunchAndOnANewIntent() {
        Intent start = new Intent().putExtra("url", SITE + "/games/7");
        launch(start);
        assertEquals(SITE + "/games/7", shadowOf(webView).getLastLoadedUrl());
        // The extra is removed after use, so the same intent cannot open it again.
        assertFalse(activity.getIntent().hasExtra("url"));

        controller.newIntent(new Intent().putExtra("url", "https://www.arcade.example/tournaments"));
        assertEquals("https://www.arcade.example/tournaments", shadowOf(webView).getLastLoadedUrl());
        controller.newIntent(new Intent().putExtra("url", "https://elsewhere.example/games/7"));
        // Neither another host nor plain http passes KarpiHosts, so the WebView stays on the last
        // accepted page.
        controller.newIntent(new Intent().putExtra("url", "http://arcade.example/games/7"));
        assertEquals("https://www.arcade.example/tournaments", shadowOf(webView).getLastLoadedUrl());
    }

    private boolean navigate(String url) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(url));
    }

    @Test
    public void outsideLinksGoToTheSystemOrTheirFallbackAndNeverEnterTheWebView() {
        launch(new Intent());
        // A tel: link returns true, so the WebView does not load it, and it is started as a system
        // activity with the same Uri.
        assertTrue(navigate("tel:+442071234567"));
        assertEquals(Uri.parse("tel:+442071234567"), shadowOf(activity).getNextStartedActivity().getData());

        // Nothing handles the scanner: its https fallback loads, else its store listing opens.
        shadowOf(activity.getApplication()).checkActivities(true);
        // The percent-encoded S.browser_fallback_url decodes to SITE + "/help", a site URL, so it
        // loads in the WebView.
        assertTrue(navigate("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;"
                + "S.browser_fallback_url=https%3A%2F%2Farcade.example%2Fhelp;end"));
        assertEquals(SITE + "/help", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.scanner"));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "com.example.store";
        storeApp.activityInfo.name = "com.example.store.Details";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(store, storeApp);
        assertTrue(navigate("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        assertEquals(store.getData(), shadowOf(activity).getNextStartedActivity().getData());
        // The WebView URL is unchanged from the earlier fallback, which shows the store case
        // loaded nothing.
        assertEquals(SITE + "/help", shadowOf(webView).getLastLoadedUrl());
    }
}
