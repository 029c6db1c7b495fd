/*
 * Persists a registered AudioCacheMap. onHandleIntent looks up the map by the FILENAME extra in
 * AudioCacheService, and unless no map is registered or the worker was cancelled, writeMap writes
 * it to the private file of the same name. Its notification id, 2, differs from AudioService's 1
 * and AudioCacheUpdater's 3, so the foreground notifications do not replace one another.
 * AudioCacheUpdater also uses writeMap, and its layout must stay in step with
 * AudioCacheLoader.readMap.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app's private file of
 * that name, then broadcasts SAVED, CANCELLED or ERROR with FILENAME. Started as a foreground
 * service.
 */
public class AudioCacheSaver extends CacheWorkerService {
    private static final String BROADCAST_SAVED = PACKAGE + ".AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = PACKAGE + ".AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = PACKAGE + ".AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = PACKAGE + ".extra.FILENAME";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName(), NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findCache(fileName);
        String action;
        if (map == null) {
            // A name without a registered map has nothing to save and reports ERROR without
            // writing any file.
            action = BROADCAST_ERROR;
        } else if (cancelled) {
            // Cancellation is checked before writing, so a cancelled save leaves the old file as
            // it was.
            action = BROADCAST_CANCELLED;
        } else {
            try {
                writeMap(this, fileName, map);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                action = BROADCAST_ERROR;
            }
        }
        send(result(action, intent));
    }

    /**
     * Writes map to the private file fileName in the format AudioCacheLoader.readMap reads. The
     * items are copied while the map is locked and written after.
     */
    static void writeMap(Context context, String fileName, AudioCacheMap map) throws IOException {
        // Encoding into memory keeps the lock only for the copy and not for file I/O. A failure
        // while encoding, such as a string too long for writeUTF, throws before the file is
        // opened, so the file is left as it was.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        synchronized (map) {
            // Items are written in iteration order, least recently used first, so reading them
            // back in order restores the same access order.
            data.writeInt(map.items.size());
            for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                CacheItem item = entry.getValue();
                data.writeUTF(entry.getKey());
                data.writeUTF(item.fileName);
                data.writeBoolean(item.flagged);
                data.writeUTF(item.state.name());
                data.writeInt(item.progress);
            }
        }
        // MODE_PRIVATE replaces the file's previous contents and keeps the file readable only by
        // this app.
        FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            bytes.writeTo(out);
        } finally {
            out.close();
        }
    }
}
