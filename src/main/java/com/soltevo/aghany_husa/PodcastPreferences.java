/*
 * Reads the media player type from the default shared preferences.
 */
package com.soltevo.aghany_husa;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's playback settings.
 */
public final class PodcastPreferences {

    private static final String PLAYER_TYPE = "media_player_type";

    private PodcastPreferences() {
    }

    /**
     * The media player type the settings name, STREAM when none is set.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant, so stored names must stay in step with the enum.
        return PlayerType.valueOf(name);
    }
}
