package lanbenor.nohadev;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Podcast settings kept in the app's default preferences.
 */
final class PodcastPreferences
{
    /** The player type stored under "player_type", STREAM when none is stored. */
    static PlayerType getPlayerType(Context context)
    {
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
