/*
 * A mutable record of one cached entry, holding its keep-offline flag, cached file name, state and
 * download progress; empty() supplies a blank one for unknown uris.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

/**
 * One entry of the download cache, kept by AudioCacheMap under the key of its uri.
 */
public class CacheItem {

    /**
     * Sent as name() in the STATUS_CHANGE broadcast and stored by name in the cache files, so the
     * names are part of the protocol.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /** Keep-offline flag: set when the download has finished, cleared when the file is deleted. */
    public boolean flagged;
    /** Name of the cached file inside the cache directory; empty when there is none. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /** Set through AudioCacheApi.setItemProgress. */
    int progress;

    /**
     * A fresh item in state NONE, for uris the cache does not know.
     */
    public static CacheItem empty() {
        // A new instance on every call, so a caller may change the returned item without touching
        // any other.
        return new CacheItem();
    }
}
