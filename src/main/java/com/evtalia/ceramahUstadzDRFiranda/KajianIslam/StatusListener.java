/*
 * The callback through which a cache map reports each item's new state, keyed by the item's key.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

/**
 * Told by AudioCacheMap of every state change of one of its items.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
