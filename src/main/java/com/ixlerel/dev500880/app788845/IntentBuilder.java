/*
 * Static helpers that rewrite a link Uri into the form used to open it.
 */
package com.ixlerel.dev500880.app788845;

import android.content.Intent;
import android.net.Uri;

/**
 * The URIs that the intents for a page's links carry.
 */
public final class IntentBuilder {

    private IntentBuilder() {
    }

    /**
     * The link with its scheme in lower case, as intent filters match it. code is the caller's
     * tag for the kind of link; it does not change the result.
     */
    public static Uri fixUri(Uri uri, int code) {
        // Only the scheme is lower-cased, e.g. HTTP becomes http; the rest is kept.
        return uri.normalizeScheme();
    }

    /** An intent: URI that views uri, for a scheme that only another app knows. */
    public static Uri toIntentUri(Uri uri) {
        // Wraps uri in an ACTION_VIEW intent and serializes that intent.
        return Uri.parse(new Intent(Intent.ACTION_VIEW, uri).toUri(Intent.URI_INTENT_SCHEME));
    }
}
