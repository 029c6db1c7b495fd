package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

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
public class AudioCacheSaver extends IntentService {
    private static final String PACKAGE = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam";
    private static final String BROADCAST_SAVED = PACKAGE + ".AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = PACKAGE + ".AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = PACKAGE + ".AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = PACKAGE + ".extra.FILENAME";
    /** Its own id, so stopping does not take AudioCacheService's download notification away. */
    private static final int NOTIFICATION_ID = 2;

    /** Set when the service is stopped before the file is written. */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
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
            action = BROADCAST_ERROR;
        } else if (cancelled) {
            action = BROADCAST_CANCELLED;
        } else {
            try {
                writeMap(this, fileName, map);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                action = BROADCAST_ERROR;
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Writes map to the private file fileName in the format AudioCacheLoader.readMap reads. The
     * items are copied while the map is locked and written after.
     */
    static void writeMap(Context context, String fileName, AudioCacheMap map) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        synchronized (map) {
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
        FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            bytes.writeTo(out);
        } finally {
            out.close();
        }
    }

    /**
     * The short-lived notification of AudioCacheSaver and AudioCacheUpdater, on the channel that
     * AudioCacheService creates.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }
}
