/*
 * A base for IntentService workers. It runs queued requests one at a time on the service's worker
 * thread and can promote the service to the foreground with its own notification. When the service
 * is destroyed it raises a volatile flag that running work polls. It builds and sends result
 * broadcasts that copy their request's extras back to local receivers, so each answer can be
 * matched to its request.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater share: one request
 * after the other on a worker thread, the flag set when the service is stopped, the foreground
 * notification of those started with startForegroundService, and the local broadcast of a result
 * that carries the extras of its request.
 */
abstract class CacheWorkerService extends IntentService {
    static final String PACKAGE = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam";

    /**
     * 0, or the id of the notification shown while started: each service has its own, so stopping
     * one does not take AudioCacheService's download notification away.
     */
    private final int notificationId;

    /** Set when the service is stopped; work not yet done or written is then reported cancelled. */
    volatile boolean cancelled;

    CacheWorkerService(String name) {
        // An id of 0 means onStartCommand never calls startForeground.
        this(name, 0);
    }

    CacheWorkerService(String name, int notificationId) {
        super(name);
        this.notificationId = notificationId;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android requires a service started through startForegroundService to call
        // startForeground soon, or the system stops it.
        if (notificationId != 0) {
            // started with startForegroundService; a short-lived notification on the channel that
            // AudioCacheService creates
            startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false)
                    .build());
        }
        // IntentService queues the intent here and delivers it to onHandleIntent on its single
        // worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy quits the worker looper; volatile, so an onHandleIntent still
        // running on the worker sees it at its next check.
        cancelled = true;
        super.onDestroy();
    }

    /** The broadcast action, in category DEFAULT, with every extra of request. */
    static Intent result(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra lets a receiver tell which request a result answers, for example by
        // its uri and timestamp.
        intent.putExtras(request);
        return intent;
    }

    void send(Intent result) {
        // A local broadcast reaches only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
