/*
 * Turns link URIs into intents. Messaging intents are only built here and started by the caller.
 * App links are confined to this app's package. Other URLs are parsed as intent URIs and limited
 * to browsable targets. Failures show up as a false return or as ActivityNotFoundException.
 */
package com.ixlerel.dev500880.app788845;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Intents that hand a page's links to other apps or to this app's screens.
 */
public final class UrlIntents {

    private UrlIntents() {
    }

    /** A messaging intent: an smsto link composes a message, an sms link views the thread. */
    public static Intent buildIntent(Uri uri, String scheme) {
        // Any other scheme, null included, gives ACTION_VIEW.
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /** Opens the screen of this app that takes the URI; false when none does. */
    public static boolean openUri(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Setting the package limits resolution to this app's activities, so another app that
        // handles the same URI is never chosen.
        intent.setPackage(context.getPackageName());
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens a URL, or an intent: URI, in the app that views it. A page's intent cannot name a
     * component, so it reaches only browsable activities. Throws ActivityNotFoundException when
     * no app takes it.
     */
    public static void openUrl(Context context, String url) {
        Intent intent;
        try {
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            // A malformed URL is rethrown as ActivityNotFoundException, so callers handle it the
            // same way as a URL that no app takes.
            throw new ActivityNotFoundException(e.getMessage());
        }
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        // The selector is cleared as well. A selector intent resolves through its selector, which
        // would bypass the browsable category and the cleared component.
        intent.setSelector(null);
        context.startActivity(intent);
    }
}
