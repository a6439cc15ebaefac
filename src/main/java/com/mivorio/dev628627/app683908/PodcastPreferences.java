/*
 * Reads the player type from the default shared preferences under "player_type", matching the
 * stored name exactly and falling back to STREAM when the name is missing or unknown.
 */
package com.mivorio.dev628627.app683908;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The stored player type; STREAM unless another one is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
