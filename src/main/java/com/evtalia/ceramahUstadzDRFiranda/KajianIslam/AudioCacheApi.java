/*
 * Covers what a bound screen may ask of the cache: choosing and merging cache files by name,
 * looking up keys, items and file paths by uri, updating an item's progress, state and flag, and
 * starting, queueing, cancelling or deleting downloads.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers to the screens that bind it.
 */
public interface AudioCacheApi {
    void selectFile(String fileName);

    void startMergeAndDelete(String fileName);

    String getKey(String fromUri);

    String getCacheDirectory();

    CacheItem getCacheItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isSaved(String fromUri);

    String getFilePath(String fromUri);

    void setItemProgress(String fromUri, int progress);

    void setItemProgressState(String fromUri, int progress, CacheItem.CacheState cacheState);

    void setItemState(String fromUri, CacheItem.CacheState cacheState);

    void setItemFlag(String fromUri, boolean flag);

    boolean download(String fromUri);

    boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);
}
