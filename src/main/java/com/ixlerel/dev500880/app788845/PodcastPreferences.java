/*
 * Reads the setting from the default shared preferences on every call and caches nothing, so a
 * change made by a settings screen shows at the next read.
 */
package com.ixlerel.dev500880.app788845;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, kept in the default shared preferences.
 */
public final class PodcastPreferences {

    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * STREAM unless another player type was stored by its name.
     */
    public static PlayerType getPlayerType(Context context) {
        // If the stored name matches no PlayerType constant, valueOf throws
        // IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
