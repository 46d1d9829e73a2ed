/*
 * Reads the chosen player type from the default shared preferences.
 */
package com.torvelio.azc;

import android.content.Context;
import android.preference.PreferenceManager;

/** The app's playback preferences. */
public class PodcastPreferences {

    static final String PLAYER_TYPE = "PLAYER_TYPE";

    public static PlayerType getPlayerType(Context context) {
        // The stored constant name maps back to PlayerType, defaulting to STREAM; an unknown name
        // makes valueOf throw.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
