/*
 * STREAM is the only constant, so any other stored name fails valueOf.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

/**
 * How podcast episodes are played, read by name from the preferences by PodcastPreferences;
 * this app streams them from their URL.
 */
public enum PlaybackType {
    STREAM
}
