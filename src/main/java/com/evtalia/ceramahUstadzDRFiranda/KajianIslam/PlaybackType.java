package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

/**
 * How podcast episodes are played: streamed from their URL or downloaded first. The name is what
 * PodcastPreferences stores.
 */
public enum PlaybackType {
    STREAM,
    DOWNLOAD
}
