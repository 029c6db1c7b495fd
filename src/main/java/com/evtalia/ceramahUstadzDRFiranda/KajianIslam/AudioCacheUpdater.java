/*
 * Records one finished download in a cache file that may not be loaded. onHandleIntent prefers the
 * map that AudioCacheService has registered for that file name, falls back to reading the file
 * with AudioCacheLoader.readMap, and starts from an empty map when no file exists yet. It then
 * sets the item's file, flag and DOWNLOADED state, and writes the map back with
 * AudioCacheSaver.writeMap unless the worker was cancelled.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY = uri, PATH = file) in the cache file
 * AUDIO_CACHE_FILENAME, which is not the current one: in its registered map if there is one,
 * otherwise in the file itself. Broadcasts SAVED, CANCELLED or ERROR with the extras of the
 * request (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...). Started as a foreground service.
 */
public class AudioCacheUpdater extends CacheWorkerService {
    private static final String ACTION_SET_DOWNLOADED = PACKAGE + ".AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_SAVED = PACKAGE + ".AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = PACKAGE + ".AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = PACKAGE + ".AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PACKAGE + ".extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = PACKAGE + ".extra.KEY";
    private static final String EXTRA_PATH = PACKAGE + ".extra.PATH";
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName(), NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and no broadcast is sent.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action;
        // All three extras must be non-empty; a missing one is reported as ERROR before any map or
        // file is touched.
        if (fileName == null || fileName.length() == 0 || key == null || key.length() == 0 || path == null || path.length() == 0) {
            action = BROADCAST_ERROR;
        } else {
            try {
                AudioCacheMap map = AudioCacheService.findCache(fileName);
                if (map == null) {
                    try {
                        // The file is read only when no map is registered; the changes below then
                        // exist only in this local map until it is written.
                        map = AudioCacheLoader.readMap(this, fileName);
                    } catch (FileNotFoundException e) {
                        // A missing file is not an error here, because the first recorded download
                        // creates it.
                        map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                // The path is set before the flag and the state, since isSaved needs both a flag
                // and a file name. setFilePath also deletes a different file the item had before.
                map.setFilePath(key, path);
                map.setFlag(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                // The check comes after the in-memory change, so a registered map keeps the change
                // even when the file is not written.
                if (cancelled) {
                    action = BROADCAST_CANCELLED;
                } else {
                    AudioCacheSaver.writeMap(this, fileName, map);
                    action = BROADCAST_SAVED;
                }
            } catch (IOException | RuntimeException e) {
                // RuntimeException covers a file whose state names no longer match CacheState.
                action = BROADCAST_ERROR;
            }
        }
        send(result(action, intent));
    }
}
