/*
 * Runs an Android service that holds an in-memory map of cached audio items, keyed by source URI,
 * and hands the slow work to separate services by intent: FileDownloader fetches files, and
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater write, read and update map files in
 * storage. Their results come back as local broadcasts to four inner receivers registered in
 * onCreate. The receivers change item states in currentCache, which fires status broadcasts to
 * clients, and keep pendingDownloads and activeDownloads in step so that the foreground
 * notification is removed and a save is started once no download is left. Maps are shared between
 * service instances through a static registry keyed by cache file name. Two name fields,
 * savingFileName and loadingFileName, stop a second save or load of the same file while one is
 * running.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.evtalia.ceramahUstadzDRFiranda.KajianIslam.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves as the AudioCacheApi for bound clients. Each query or setter delegates to currentCache
 * and falls back to an empty string, false, CacheItem.empty() or no action while currentCache is
 * null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Every broadcast goes through this LocalBroadcastManager, so only receivers in the same
     * process get them. It is assigned in onCreate, before any receiver or listener can fire.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads started under the foreground notification. showForeground adds one per
     * enqueued download, and each finished, cancelled or failed reply takes one away. The count is
     * clamped at zero, and reaching zero triggers a save and removes the notification.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URIs that are queued or downloading. The set is null when empty rather than an empty set, so
     * every removal checks isEmpty and drops the set again.
     */
    private Set<String> pendingDownloads;
    /**
     * Storage file the current map belongs to, empty until selectFile picks one. It is the default
     * name for SAVE_CACHE and LOAD_CACHE, and it is sent to the workers so their replies can be
     * matched to the current map.
     */
    private String currentFileName = "";
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file whose save is in flight, or empty. startSave skips a repeat request for
     * this name, and the saver receiver only acts on replies that carry it.
     */
    private String savingFileName;
    /**
     * A file to load once the running save ends. The saver receiver starts it on SAVED, CANCELLED
     * or ERROR, and startLoad or a LOADED reply for the same name clears it.
     */
    private String queuedFileName = "";
    /**
     * hasChangedSinceSave compares these two times. A confirmed save stamps lastSaveTime, while a
     * status change or a merged load stamps lastChangeTime. For example, a change at 1000 ms after
     * a save at 900 ms counts as unsaved.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file being loaded, or empty. startLoad ignores a second request for it, and the
     * loader receiver clears it when that load ends.
     */
    private String loadingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Static registry of maps by cache file name, created lazily by registerCache. Because it is
     * static it outlives a single service instance, so switchCache can reuse a registered map
     * instead of building a new one.
     */
    private static Map<String, AudioCacheMap> serviceCaches;

    /**
     * Size argument passed to every AudioCacheMap this service constructs.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Turns the map's delete result into a DELETED broadcast, or into an ERROR broadcast with a
     * localized message naming the path. It is attached to each map made current and cleared in
     * onDestroy.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String fromUri, String toPath, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(fromUri, toPath);
            } else {
                AudioCacheService.this.broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * The map that every API call and receiver works on. switchCache and merge-and-delete loads
     * replace it, and onDestroy sets it to null.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
    /**
     * Optional second listener; mapStatusListener forwards each change to it when it is not null.
     */
    private StatusListener statusListener;
    /**
     * Installed on the current map. Each item state change stamps lastChangeTime, so a later
     * saveIfChanged writes the map. It also sends a STATUS_CHANGE broadcast carrying the state's
     * enum name and the item key.
     */
    private StatusListener mapStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheState cacheState) {
            lastChangeTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.STATUS", cacheState.name());
            statusIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FILE", key);
            broadcastManager.sendBroadcast(statusIntent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, cacheState);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance, through which clients call
        // the AudioCacheApi methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // We return true here to receive a call, if service is rebound later
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // NetworkState is initialised here because enqueueDownload and deleteCachedFile query it
        // for connectivity.
        NetworkState.init(this);
        notificationManager = (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The download notification from
        // getNotificationBuilder uses the same "audio_cache" id. The channel has low importance,
        // no badge, lights or vibration, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            android.app.NotificationChannel channel = new android.app.NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    android.app.NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // currentCache is already built when the field is initialised, so this only replaces it
        // when it is null or the shared EMPTY map. Either way the status listener is attached
        // afterwards so that state changes get broadcast.
        if (this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY) {
            this.currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        this.currentCache.statusListener = mapStatusListener;
        // Each receiver is created and registered only if absent, and each listens for the result
        // actions of one worker service.
        if (downloaderReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.FileDownloader.broadcast.DOWNLOADED");
            receiverFilter.addAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.FileDownloader.broadcast.DOWNLOADING");
            receiverFilter.addAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.FileDownloader.broadcast.PROGRESS");
            receiverFilter.addAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.FileDownloader.broadcast.CANCELLED");
            receiverFilter.addAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.FileDownloader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, receiverFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCacheSaver.broadcast.SAVED");
            receiverFilter.addAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCacheSaver.broadcast.CANCELLED");
            receiverFilter.addAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCacheSaver.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, receiverFilter);
                // The saving and loading names start empty, so the first startSave or startLoad
                // for any file goes ahead.
                this.savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCacheLoader.broadcast.LOADED");
            receiverFilter.addAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            receiverFilter.addAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCacheLoader.broadcast.CANCELLED");
            receiverFilter.addAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCacheLoader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, receiverFilter);
                this.loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCacheUpdater.broadcast.SAVED");
            receiverFilter.addAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCacheUpdater.broadcast.CANCELLED");
            receiverFilter.addAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCacheUpdater.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, receiverFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering the receivers first means worker replies are no longer delivered to this
        // instance once teardown begins.
        if (this.downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Save file to storage
        saveIfChanged();
        // The map may stay in serviceCaches, so its callbacks are cleared to stop it calling into
        // this destroyed service. switchCache reattaches them when the map is picked up again.
        if (this.currentCache != null) {
            this.currentCache.statusListener = null;
            this.currentCache.deleteCallback = null;
        }
        this.currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. START and SET_ITEM do nothing beyond getting the
        // service started.
        String action = intent.getAction();
        if (action.equals("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCache.action.START")) {
        } else if (action.equals("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. If both are empty,
            // startSave returns without saving.
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            // With ONLY_IF_CHANGED the save is skipped unless a change was stamped after the last
            // confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveFile(fileName);
            }
        } else if (action.equals("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FILENAME");
            // Same fallback as for saving. startLoad then ignores an empty name or a name that is
            // already loading.
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            startLoad(fileName);
        } else if (action.equals("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCache.action.DOWNLOAD")) {
            // Carries the same options as enqueueDownload. The boolean result is dropped here, so
            // the caller learns the outcome only from broadcasts.
            String fromUri = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FROM_URI");
            // deleteCachedFile may return false without doing anything, for example offline, and
            // that result is not reported either.
            deleteCachedFile(fromUri);
        }
        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    /**
     * The first selection, made while there is no current file, merges the entries gathered so far
     * into the chosen file's map. A later change registers and saves the old map first, then
     * switches without merging. For example, "" to "a" calls switchCache("a", true), while "a" to
     * "b" saves "a" and calls switchCache("b", false). With no current map at all it switches
     * without merging.
     */
    @Override
    public void selectFile(String fileName) {
        if (fileName.length() == 0) {
            return;
        }
        if (this.currentCache != null) {
            if (fileName.equals(this.currentFileName)) {
                // same file, do nothing
                return;
            }
            if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                switchCache(fileName, true);
                return;
            }
            persistCurrent();
        }
        switchCache(fileName, false);
    }

    /**
     * Asks AudioCacheLoader to read fileName with MERGE_AND_DELETE, and the loader receiver does
     * the merge when LOADED arrives. A name already marked not found in preferences is not
     * requested again.
     */
    @Override
    public void startMergeAndDelete(String fileName) {
        if (fileName.length() <= 0) {
            return;
        }
        if (isMarkedNotFound(this, fileName)) {
            // do nothing, file did not exist last time we looked for it
            return;
        }
        if (fileName.equals(this.currentFileName)) {
            // the current file is already the in-memory map
            return;
        }
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FILENAME", fileName);
        loaderIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.MERGE_AND_DELETE", true);
        startService(loaderIntent);
        // merge loaded map when the fileLoaded broadcast arrives
    }

    /**
     * The accessors from here to setItemFlag all delegate to currentCache. They return an empty
     * string, false or CacheItem.empty(), or do nothing, while it is null.
     */
    @Override
    public String getKey(String fromUri) {
        if (this.currentCache != null) {
            return this.currentCache.getKey(fromUri) ;
        }
        return "";
    }

    /**
     * A null map removes the entry and a non-null map replaces any earlier one for the name. Empty
     * names are ignored. The registry is created on first use as a ConcurrentHashMap, which allows
     * access from several threads.
     */
    public static void registerCache(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (serviceCaches == null) {
            serviceCaches = new ConcurrentHashMap<>();
        }
        if (serviceCaches != null) {
            if (map == null) {
                serviceCaches.remove(fileName);
            } else {
                serviceCaches.put(fileName, map);
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, or for a name that was never
     * registered or has since been removed.
     */
    public static AudioCacheMap findCache(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return null;
        }
        if (serviceCaches != null) {
            return serviceCaches.get(fileName);
        }
        return null;
    }

    @Override
    public String getCacheDirectory() {
        if (this.currentCache != null) {
            return this.currentCache.getCacheDirectory();
        }
        return "";
    }

    @Override
    public CacheItem getCacheItem(String fromUri) {
        if (this.currentCache != null) {
            return this.currentCache.getItem(fromUri) ;
        }
        return CacheItem.empty();
    }

    @Override
    public boolean hasItem(String fromUri) {
        if (this.currentCache != null) {
            return this.currentCache.hasItem(fromUri) ;
        }
        return false;
    }

    @Override
    public boolean isSaved(String fromUri) {
        if (this.currentCache != null) {
            return this.currentCache.isSaved(fromUri) ;
        }
        return false;
    }

    @Override
    public String getFilePath(String fromUri) {
        if (this.currentCache != null) {
            return this.currentCache.getFilePath(fromUri) ;
        }
        return "";
    }

    @Override
    public void setItemProgress(String fromUri, int progress) {
        if (this.currentCache != null) {
            this.currentCache.setProgress(fromUri, progress) ;
        }
    }

    @Override
    public void setItemProgressState(String fromUri, int progress, CacheItem.CacheState cacheState) {
        if (this.currentCache != null) {
            this.currentCache.setProgressState(fromUri, progress, cacheState) ;
        }
    }

    @Override
    public void setItemState(String fromUri, CacheState cacheState) {
        if (this.currentCache != null) {
            this.currentCache.setState(fromUri, cacheState) ;
        }
    }

    @Override
    public void setItemFlag(String fromUri, boolean flag) {
        if (this.currentCache != null) {
            this.currentCache.setFlag(fromUri, flag) ;
        }
    }

    @Override
    public boolean download(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    // download, or do nothing if already queued or in progress
    // return true if media is queued, downloading or already in cache
    // return false if nothing was queued, e.g. without a network connection
    @Override
    public boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI that is already pending returns true at once, so a second request neither starts
        // another FileDownloader job nor adds to activeDownloads.
        if (isPending(fromUri)) {
            // already downloading or queued, do nothing but return true
            return true;
        }
        if (this.currentCache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // Without overwrite, a saved item whose file still exists is not fetched again:
                // its state is reset to NONE and ALREADY_IN_CACHE is broadcast. If the file has
                // vanished, it falls through to a fresh download.
                if (!overwrite && this.currentCache.isSaved(fromUri)) {
                    String toPath = this.currentCache.getFilePath(fromUri);
                    File file = new File(toPath);
                    if (file.exists()) {
                        this.currentCache.setState(fromUri, CacheState.NONE);
                        broadcastAlreadyInCache(fromUri, toPath);
                        return true;
                    }
                }
                // Offline, nothing is queued, the item's state is left alone, and the method ends
                // by returning false.
                if (NetworkState.isConnected()) {
                    this.currentCache.setState(fromUri, CacheState.QUEUED);
                    // The directory is created before the job so the temporary file can be written
                    // into it. mkdirs returns false when the directory already exists, and that
                    // result is ignored.
                    File cacheDirectory = new File(this.currentCache.getCacheDirectory());
                    cacheDirectory.mkdirs();
                    String toPath = this.currentCache.getTempPath(fromUri);
                    // The item's recorded path is pointed at the temporary path now, and TO_PATH
                    // for the downloader is read back from the map.
                    this.currentCache.setFilePath(fromUri, toPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FROM_URI", fromUri);
                    intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.TO_PATH", this.currentCache.getFilePath(fromUri));
                    intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.AUTOPLAY", autoplay);
                    // The cache file name travels with the job and comes back in each reply, which
                    // lets FileDownloaderReceiver tell whether the reply belongs to the current
                    // map.
                    intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                    intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.OVERWRITE", false); // always download to a temporary name
                    ArrayList<String> errorMimeTypes = new ArrayList<>();
                    errorMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.UNACCEPTABLE_MIME_TYPES", errorMimeTypes);
                    startService(intent);
                    // The shared builder's text is cleared so a previous file's label does not
                    // stay shown. showForeground then counts this download and raises the
                    // notification.
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    builder.setContentText("");
                    showForeground(builder.build());
                    // The URI is marked pending only after the job has started. The later
                    // DOWNLOADING reply marks it again, which leaves the set unchanged.
                    markPending(fromUri);
                    return true;
                }
            }
        }
        return false;
    }

    // cancel the download if it is queued or running
    @Override
    public void cancelDownload(String fromUri) {
        // Only items in the QUEUED or DOWNLOADING state get a CANCEL intent. The pending set and
        // the counter are changed only by the receiver when a CANCELLED broadcast arrives.
        if (this.currentCache == null) {
            return;
        }
        if (fromUri == null || fromUri.length() <= 0) {
            return;
        }
        CacheState state = this.currentCache.getState(fromUri);
        if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
            Intent cancelIntent = new Intent("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FROM_URI", fromUri);
            cancelIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
            startService(cancelIntent);
        }
    }

    // return false if the item is not saved or there is no network connection
    // otherwise delete its file and reset its flag and state
    @Override
    public boolean deleteCachedFile(String fromUri) {
        if (this.currentCache == null) {
            return false;
        }
        if (fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // Offline, the call returns false before the map or any file is touched.
        if (!NetworkState.isConnected()) {
            return false;
        }
        if (!this.currentCache.isSaved(fromUri)) {
            return false;
        }
        final String filePath = this.currentCache.getFilePath(fromUri);
        if (filePath != null && filePath.length() > 0) {
            File file = new File(filePath);
            // An existing file is removed by FileDeleteTask. The flag and state are reset and
            // DELETED is broadcast only when the task reports success, and true is returned before
            // that result is known.
            if (file.exists()) {
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            currentCache.setFlag(fromUri, false);
                            currentCache.setState(fromUri, CacheState.NONE);
                            broadcastDeleted(fromUri, filePath);
                        } else {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                        }
                    }
                });
                task.execute(filePath);
            } else {
                // A file that is already gone just has its flag and state reset, with no
                // broadcast.
                this.currentCache.setFlag(fromUri, false);
                this.currentCache.setState(fromUri, CacheState.NONE);
            }
        }
        return true;
    }

    // make the map for fileName current, loading it from storage if it is not in memory
    private void switchCache(String fileName, boolean startLoad) {
        // A registered map only needs its callbacks reattached, since they may still point nowhere
        // after onDestroy. An unknown name gets a fresh, registered map (holding, with startLoad,
        // the entries gathered so far), and the stored file is loaded into it in the background.
        AudioCacheMap map = findCache(fileName);
        if (map != null) {
            map.deleteCallback = deleteCallback;
            map.statusListener = mapStatusListener;
            // With startLoad, the entries of the map used so far are merged into the registered
            // one. mergeFrom is skipped when both are the same object.
            if (startLoad) {
                if (this.currentCache != null && map != this.currentCache) {
                    map.mergeFrom(this.currentCache);
                }
            }
            this.currentCache = map;
        } else {
            // The outgoing map is kept aside so its entries can be merged into the fresh one.
            // Without startLoad they stay only in the outgoing map, which persistCurrent has
            // registered under its own name.
            AudioCacheMap gathered = this.currentCache;
            this.currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            this.currentCache.statusListener = mapStatusListener;
            if (startLoad) {
                this.currentCache.mergeFrom(gathered);
            }
            registerCache(fileName, this.currentCache);
            // The fresh map is registered before the load, so the LOADED reply for this file can
            // find it through switchCache.
            startLoad(fileName);
        }
        // LOADED replies are matched against this name, so a reply for a file that has since been
        // selected away from is ignored.
        this.currentFileName = fileName;
    }

    // register and save the current map before switching to another file
    private void persistCurrent() {
        // Runs while currentFileName still names the outgoing file, which is why selectFile calls
        // it before switchCache.
        registerCache(this.currentFileName, this.currentCache);
        saveFile(this.currentFileName);
    }

    /**
     * Each call counts one download. startForeground with the same id updates the single
     * notification rather than adding another.
     */
    private void showForeground(Notification notification) {
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Handles FileDownloader replies. A reply is applied to currentCache when it names the current
     * file or when the current map already holds the URI. DOWNLOADED replies for other files are
     * also passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = (fileName != null && fileName.equals(currentFileName));
            if ("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentCache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.TO_PATH");
                    // DOWNLOADING moves the item on from QUEUED, re-adds it to the pending set and
                    // tells clients the target path.
                    currentCache.setState(fromUri, CacheState.DOWNLOADING);
                    markPending(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (isCurrentFile || currentCache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.TO_PATH");
                    // DOWNLOADED sets the item's flag and state, then fires the caller's autoplay
                    // PendingIntent if one was sent. A cancelled PendingIntent is ignored.
                    currentCache.setFlag(fromUri, true);
                    currentCache.setState(fromUri, CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // decrement is read before the URI leaves the pending set, since isPending
                    // would be false afterwards. For example, two downloads give activeDownloads
                    // 2. The first DOWNLOADED leaves 1 and keeps the notification, and the second
                    // brings it to 0, saves a changed map and removes the notification.
                    boolean decrement = (isCurrentFile || isPending(fromUri));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    if (decrement) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // A job for another cache file is recorded in that file through AudioCacheUpdater,
                // even if its URI was also applied to the current map above.
                if (!isCurrentFile) {
                    // let AudioCacheUpdater record the download in the cache file it belongs to
                    String toPath = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.TO_PATH");
                    // Without the file name, URI or path there is nothing to record, so the reply
                    // is dropped.
                    if (fileName == null || fileName.length() <= 0 || fromUri == null || fromUri.length() <= 0 || toPath == null || toPath.length() <= 0) {
                        return;
                    }
                    Intent updaterIntent = new Intent("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    // copy any extra intent values received from FileDownloader
                    if (intent != null) {
                        // Copies the downloader's extras, such as AUTOPLAY and AUTOPLAY_INTENT,
                        // into the request. The three puts that follow override any copied values
                        // under the same keys.
                        updaterIntent.putExtras(intent.getExtras());
                    }
                    // set or override required intent values
                    updaterIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.AUDIO_CACHE_FILENAME", fileName);
                    updaterIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.KEY", fromUri);
                    updaterIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.PATH", toPath);
                    // Started as a foreground service, which on Android O and later obliges
                    // AudioCacheUpdater to call startForeground soon after it starts.
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                }
            }
            if ("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentCache.hasItem(fromUri))) {
                    long finished = intent.getLongExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.PROGRESS_BYTES", 0);
                    long contentLength = intent.getLongExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.TO_PATH");
                    // The notification shows only the last path segment, so "/data/cache/abc.tmp"
                    // gives "abc.tmp". A backslash is tried when there is no slash, and a path
                    // with neither is shown whole.
                    String fileLabel = "";
                    if (toPath != null) {
                        fileLabel = toPath;
                        int lastSlash = fileLabel.lastIndexOf('/');
                        if (lastSlash < 0) {
                            lastSlash = fileLabel.lastIndexOf('\\');
                        }
                        if (lastSlash >= 0) {
                            lastSlash++;
                            fileLabel = fileLabel.substring(lastSlash);
                        }
                    }
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    builder.setContentText(fileLabel);
                    // setProgress takes int values, so the long byte counts are cast. A missing
                    // TOTAL_BYTES reads as 0.
                    builder.setProgress((int) contentLength, (int) finished, false);
                    // notify reuses the foreground notification's id, so the progress replaces the
                    // existing notification in place.
                    notificationManager.notify(R.id.audio_download_notification, builder.build());
                }
            }
            if ("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentCache.hasItem(fromUri))) {
                    // The item becomes CANCELLED. The pending set and counter change only for the
                    // current file or a pending URI, which mirrors how the download was counted
                    // when it was enqueued.
                    currentCache.setState(fromUri, CacheState.CANCELLED);
                    if (isCurrentFile || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentCache.hasItem(fromUri))) {
                    currentCache.setState(fromUri, CacheState.ERROR);
                    // A reply that carries a message is rebroadcast with that message and the URI.
                    // Without one, a generic ERROR with an empty FILE is sent.
                    String errorMessage = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    // Same bookkeeping as for CANCELLED. The item stays in ERROR state until a new
                    // download or delete changes it.
                    if (isCurrentFile || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            }
        }
    }

    /**
     * Creates the set lazily, since removals set it back to null once it is empty. Adding a URI
     * that is already present leaves the set unchanged.
     */
    private void markPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Returns false for a missing set and for a null URI.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * Handles AudioCacheSaver replies, but only those for savingFileName. Each outcome clears that
     * name so the next startSave for it can run, and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)){
                    // lastSaveTime is stamped on SAVED only, so after CANCELLED or ERROR the map
                    // still counts as changed and a later saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoad(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater for downloads recorded into a cache file other than
     * the current one. Only a URI still in the pending set is uncounted, and SAVED broadcasts
     * DOWNLOADED either way.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // the downloaded item has been recorded in its cache file
                String fromUri = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                String filePath = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // The URI is pending if this instance enqueued it or saw its DOWNLOADING reply, so
                // only those downloads were counted in activeDownloads.
                boolean decrement = isPending(fromUri);
                if (decrement) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, filePath);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(fromUri, filePath);
                }
            } else if ("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.KEY");
                // CANCELLED and ERROR only settle the count for a pending URI. Clients get no
                // broadcast from these two branches.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }


    /**
     * Handles AudioCacheLoader replies of two kinds: merge-and-delete loads started by
     * startMergeAndDelete, and plain loads started by startLoad.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FILENAME");
                if (fileName == null || fileName.length() <= 0) {
                    return;
                }
                // When a file from the storage cache has been loaded, merge it into the current in-memory cache
                boolean mergeAndDelete = intent.getBooleanExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    boolean done = false;
                    // The map registered for the loaded file absorbs the current map's entries,
                    // becomes current and is registered under the current file's name. The loaded
                    // file is then deleted in the background, marked not found and removed from
                    // the registry. If no map is registered under that name, nothing happens and
                    // LOADED is not broadcast.
                    if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                        AudioCacheMap map = findCache(fileName);
                        if (map != null) {
                            if (map != null) {
                                map.deleteCallback = deleteCallback;
                                map.statusListener = mapStatusListener;
                                if (map != currentCache && currentCache != null) {
                                    map.mergeFrom(currentCache);
                                }
                                currentCache = map;
                                registerCache(currentFileName, currentCache);
                            }
                            // delete the old file
                            File file = getFileStreamPath(fileName);
                            final String filePath = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                    @Override
                                    public void onResult(boolean result) {
                                        // no additional processing
                                    }
                                });
                                task.execute(filePath);
                            }
                            // The name is marked even when the file was already gone, so the next
                            // startMergeAndDelete for it returns at once.
                            markNotFound(AudioCacheService.this, fileName);
                            if (fileName != null && fileName.length() > 0 && serviceCaches != null) {
                                serviceCaches.remove(fileName);
                            }
                            done = true;
                        }
                    }
                    // Stamping a change makes the merged map count as unsaved, so the next
                    // saveIfChanged writes it.
                    if (done) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                } else if (fileName.equals(currentFileName)) {
                    // merge the in-memory map into the loaded one and make it current
                    switchCache(fileName, true);
                    if (fileName.equals(queuedFileName)) {
                        queuedFileName = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    loadingFileName = "";
                }
            } else if ("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FILENAME");
                // Errors in merge-and-delete loads are not reported to clients; the merge simply
                // does not happen.
                boolean mergeAndDelete = intent.getBooleanExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.MERGE_AND_DELETE", false);
                // A missing merge source is remembered in preferences so it is not probed again. A
                // missing file for a plain load is reported as a generic error and leaves the
                // current map as it is.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Stores one boolean per file under "notfound_" plus the name in the private
     * "AudioCacheService" preferences. apply updates the in-memory preferences at once and writes
     * to disk later, so an isMarkedNotFound call right after already sees true.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor sp_editor = sp.edit();
            if (sp_editor != null) {
                sp_editor.putBoolean("notfound_" + fileName, true);
                sp_editor.apply();
            }
        }
    }

    /**
     * Returns false for an empty name or an unmarked name. Nothing in this class removes the key,
     * so once marked a name stays not found here.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        boolean notFound = false;
        if (fileName == null || fileName.length() <= 0) {
            return notFound;
        }
        SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sp != null) {
            // default is false (found)
            notFound = sp.getBoolean("notfound_" + fileName, false);
        }
        return notFound;
    }

    /**
     * Saves under currentFileName. With no current file, startSave returns without saving.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSave(this.currentFileName, this.currentCache);
        }
    }

    /**
     * Saves whatever the change times say; SAVE_CACHE without ONLY_IF_CHANGED and persistCurrent
     * use it.
     */
    private void saveFile(String fileName) {
        startSave(fileName, this.currentCache);
    }

    /**
     * Ignored for an empty name, a null map, or a name already being saved. The map is registered
     * before the saver starts, since the intent carries only the file name. savingFileName lets
     * the saver receiver match the reply.
     */
    private void startSave(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (map == null) {
            return;
        }
        if (fileName.equals(this.savingFileName)) {
            return;
        }
        Intent cacheSaverIntent = new Intent(this, AudioCacheSaver.class);
        registerCache(fileName, map);
        cacheSaverIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FILENAME", fileName);
        this.savingFileName = fileName;
        ContextCompat.startForegroundService(this, cacheSaverIntent);
    }

    /**
     * A repeat request for the file already loading is dropped. The loader receiver clears
     * loadingFileName on CANCELLED, ERROR, FILE_NOT_FOUND, or LOADED for the current file.
     * Starting the queued file also clears the queue entry.
     */
    final void startLoad(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (fileName.equals(this.loadingFileName)) {
            return;
        }
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FILENAME", fileName);
        this.loadingFileName = fileName;
        startService(loaderIntent);
        if (fileName.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    /**
     * Both times start at 0, so nothing counts as changed until a change is stamped, and equal
     * times count as saved.
     */
    private boolean hasChangedSinceSave() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built once and shared by all downloads, so setContentText and setProgress calls change this
     * one builder. The builder is ongoing and alert-once, so progress updates do not alert again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * The helpers from here on send local broadcasts in CATEGORY_DEFAULT, which clients register
     * for to follow downloads, deletes, loads and errors.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Generic error with an empty FILE extra and no message, for failures that carry no detail.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Same action as broadcastError, with the failing URI or file and a readable message added.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FILE", file);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent once a loaded map has been merged and made current.
     */
    final void broadcastLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent for cancelled loads and cancelled saves alike, with only the file name as payload.
     */
    final void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
