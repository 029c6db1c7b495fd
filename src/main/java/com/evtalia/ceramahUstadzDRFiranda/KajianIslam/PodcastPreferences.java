/*
 * Reads the podcast playback type from a private preferences file, where it is stored as a
 * PlaybackType constant's name.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The podcast settings kept in the app's preferences.
 */
public final class PodcastPreferences {

    private static final String PREFS_NAME = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PodcastPreferences";
    private static final String PLAYBACK_TYPE = "PLAYBACK_TYPE";

    private PodcastPreferences() {
    }

    /** STREAM until another type has been stored. */
    public static PlaybackType getPlaybackType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The default is passed as a name, so an unset key parses as STREAM. valueOf throws
        // IllegalArgumentException for a stored name that is not a constant.
        return PlaybackType.valueOf(prefs.getString(PLAYBACK_TYPE, PlaybackType.STREAM.name()));
    }
}
