/*
 * Static helpers that classify a Uri by scheme and rewrite tel links and web addresses for
 * display.
 */
package com.ixlerel.dev500880.app788845;

import android.net.Uri;

/**
 * Kinds and display forms of the URIs that a page links to.
 */
public final class UriUtils {

    private UriUtils() {
    }

    /** A link to a screen of this app, under the app's "andromo" scheme. */
    public static boolean isAppUri(Uri uri) {
        // equals is case-sensitive, so a scheme written in capitals does not count as an app link.
        return "andromo".equals(uri.getScheme());
    }

    /** An http or https link, which a WebView loads itself. */
    public static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme);
    }

    /** The tel URI with the number alone: "tel://555" becomes "tel:555". */
    public static Uri toTelUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number.startsWith("//")) {
            number = number.substring(2);
        }
        return Uri.parse("tel:" + number);
    }

    /** The URI with its %-escapes decoded, as a message shows it. */
    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** A web address without its "http://" or "https://" prefix. */
    public static String formatDisplayString(String url) {
        return url.replaceFirst("^https?://", "");
    }
}
