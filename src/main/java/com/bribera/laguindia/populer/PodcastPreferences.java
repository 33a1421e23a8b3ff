package com.bribera.laguindia.populer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's saved player options.
 */
public class PodcastPreferences {
    public static final String PLAYER_TYPE = "com.bribera.laguindia.populer.PLAYER_TYPE";

    // The saved player type, or STREAM when none (or an unknown one) is saved.
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String name = prefs.getString(PLAYER_TYPE, null);
        if (name != null) {
            try {
                return PlayerType.valueOf(name);
            } catch (IllegalArgumentException e) {
                // fall through to the default
            }
        }
        return PlayerType.STREAM;
    }
}
