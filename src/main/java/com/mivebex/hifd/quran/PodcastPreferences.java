/*
 * Reads the player type by constant name, defaulting to STREAM; valueOf throws
 * IllegalArgumentException if the stored name matches no PlayerType constant.
 */
package com.mivebex.hifd.quran;

import android.content.Context;
import android.preference.PreferenceManager;

/** The audio settings kept in the app's default preferences. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
