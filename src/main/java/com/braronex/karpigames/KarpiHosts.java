/*
 * Decides whether a URL belongs to the site: only https with one of two exact hosts passes, and
 * deepLink applies that test to a trimmed string from outside.
 */
package com.braronex.karpigames;

import android.net.Uri;

/** The site's hosts: what counts as the site, and which deep links may open. */
final class KarpiHosts {
    private KarpiHosts() {}

    /** https on arcade.example or www.arcade.example. */
    static boolean isSite(Uri uri) {
        if (uri == null || !"https".equals(uri.getScheme())) return false;
        String host = uri.getHost();
        // The hosts must match exactly, so any subdomain other than www fails.
        return "arcade.example".equals(host) || "www.arcade.example".equals(host);
    }

    /** The Uri of a site URL, or null for anything else (null, blank, another host or scheme). */
    static Uri deepLink(String url) {
        if (url == null || url.trim().isEmpty()) return null;
        Uri uri = Uri.parse(url.trim());
        return isSite(uri) ? uri : null;
    }
}
