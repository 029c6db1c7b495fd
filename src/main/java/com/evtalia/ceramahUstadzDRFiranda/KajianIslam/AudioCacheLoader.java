/*
 * Turns a saved cache file back into an AudioCacheMap on a CacheWorkerService worker.
 * onHandleIntent reads the file named by FILENAME with readMap, then registers the map under the
 * same name unless the worker was cancelled in the meantime. Every path ends with exactly one
 * broadcast, built by result() from the request. AudioCacheUpdater also uses readMap to read a
 * file that no one has registered.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files (as AudioCacheSaver writes it), registers the
 * map with AudioCacheService.registerCache and then broadcasts LOADED, or FILE_NOT_FOUND,
 * CANCELLED or ERROR. Every broadcast carries FILENAME and MERGE_AND_DELETE of the request.
 */
public class AudioCacheLoader extends CacheWorkerService {
    private static final String BROADCAST_LOADED = PACKAGE + ".AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = PACKAGE + ".AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED = PACKAGE + ".AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = PACKAGE + ".AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_FILENAME = PACKAGE + ".extra.FILENAME";

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        try {
            AudioCacheMap map = readMap(this, fileName);
            // Cancellation is checked only after the whole file has been read; a cancelled load
            // has done the read but registers nothing.
            if (cancelled) {
                action = BROADCAST_CANCELLED;
            } else {
                AudioCacheService.registerCache(fileName, map);
                action = BROADCAST_LOADED;
            }
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException | RuntimeException e) {
            action = BROADCAST_ERROR;
        }
        send(result(action, intent));
    }

    /**
     * Reads the private file fileName: the number of items, then for each its key, file name,
     * flag, state name and progress. FileNotFoundException when there is no such file.
     */
    static AudioCacheMap readMap(Context context, String fileName) throws IOException {
        if (fileName == null || fileName.length() == 0) {
            throw new FileNotFoundException("no file name");
        }
        // The map is built without a DeleteCallback, and its limit applies while reading. With a
        // limit of 3 and a file of 5 items, the first two items read are pushed out again and
        // their files are deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            int count = in.readInt();
            // Held for the same reason as every direct use of items, even though no other thread
            // can see this new map yet.
            synchronized (map) {
                for (int i = 0; i < count; i++) {
                    String key = in.readUTF();
                    CacheItem item = new CacheItem();
                    item.fileName = in.readUTF();
                    item.flagged = in.readBoolean();
                    // The state is stored by name, so renaming a CacheState constant makes every
                    // older file fail to load.
                    item.state = CacheItem.CacheState.valueOf(in.readUTF());
                    item.progress = in.readInt();
                    map.items.put(key, item);
                }
            }
        } finally {
            // Closed in finally, so the file is released on EOF or a bad state as well.
            in.close();
        }
        return map;
    }
}
