/*
 * Stand-in for the ad service, which cannot be had here: it shows no ad and leaves the ad
 * container empty.
 */
package com.ixlerel.dev500880.app788845;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    /** The real service fills container with a banner ad. */
    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    /** The real service drops its loaded ads, so the next load fetches new ones. */
    public static void reset() {
    }
}
