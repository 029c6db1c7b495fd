/*
 * An IntentService that loads, expands, saves and cancels a playlist on its worker thread and
 * reports each outcome as a local broadcast. Every status change goes through setStatus, which
 * keeps it in a volatile field and also writes it to SharedPreferences under "STATUS", so the
 * static helpers such as getStatus and isLoading can read it from any ContextWrapper. The playlist
 * last loaded or expanded is kept in a static field shared by all instances. EXPAND and SAVE both
 * work on that field, so a successful LOAD or a call to setCurrentPlaylist must come first. A
 * CANCEL intent is handled in onStartCommand, which flags the loader and expander that the worker
 * thread checks after loading or expanding.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio628897_PlaylistManager extends IntentService {
    /**
     * Every action string starts with this prefix, and onHandleIntent compares the incoming action
     * against these constants to choose a branch.
     */
    static final String ACTION_PREFIX = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628897.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /* Private variables and methods */
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate, so each broadcast helper relies on onCreate having run first.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Written by the worker thread and read in onDestroy on the main thread, hence volatile.
     * broadcastError and broadcastLoaded copy its name into their intents, so setStatus must be
     * called before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and every save and kept in a field so that onStartCommand and
     * onDestroy can mark it CANCELLED while it runs.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only a CANCEL intent sets this, and nothing clears it, so any later LOAD or EXPAND handled
     * by the same instance is reported as cancelled.
     */
    private volatile boolean cancelled;


    public Audio628897_PlaylistManager() {
        super("Audio628897_PlaylistManager");
    }

    /**
     * The one-day default in onHandleIntent applies only to intents that lack the max-age extra;
     * intents from this builder always carry 0.
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(Audio628897_PlaylistManager.ACTION_LOAD, null, context, Audio628897_PlaylistManager.class);
        intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;

        // Note:  maxAge of 0 means don't check for freshness here
    }


    /**
     * Loads the playlist from the specified file (if present and at least as fresh as
     * the specified maximum age).
     *
     * @param filename            the filename of the playlist file to load
     * @param maxAgeMilliseconds  the maximum allowed age of the playlist (ignored if 0)
     * @return the loaded playlist or null if there is an error, the playlist is stale or loading was cancelled
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)  {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before load runs, so age is measured from the start of
                // loading.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);

                // Return null if cancelled or if interrupted
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }

                long age = timeNow - loader.timestamp;
                // For example, with the one-day default of 86,400,000 ms, a timestamp 90,000,000
                // ms older than timeNow is stale. A timestamp later than timeNow gives a negative
                // age and is also stale.
                if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                    // Playlist is stale
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // FRESH is set only after read succeeds. currentPlaylist is not assigned here but
                // later, in broadcastLoaded.
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the same preferences file and key that saveStatusPref writes. A stored name that
     * matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String prefsName = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628897.PlaylistManager";
        SharedPreferences sharedPreferences = cw.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Because the status is persisted, these checks return whatever status was last written, even
     * by an earlier instance of the service. EXPANDING counts as both loading and saving.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is left to finish. In any other state, a loader
        // that is still loading or saving is marked CANCELLED, and a started or running expander
        // is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
        /*
         * Open the specified playlist
         */
                setStatus(PlaylistStatus.LOADING);
                String playlistFile = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.FILENAME");
                // Default maximum age is one day
                long maxAge = intent.getLongExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null filename leaves FILENAME out of the error broadcast, while an empty one
                // is included as "".
                if (playlistFile == null || "".equals(playlistFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                    return;
                }
                Playlist playlist = loadPlaylist(playlistFile, maxAge);
                // Cancellation is checked only after loadPlaylist returns. A cancelled flag, a
                // cancelled loader or a cancelled earlier expander replaces whatever status
                // loadPlaylist set with CANCELLED_LOADING.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFile, null);
                    return;
                }
                // When the playlist is non-null, broadcastLoaded makes it the current playlist.
                broadcastLoaded(playlist, playlistFile);

            } else if (ACTION_EXPAND.equals(action)) {
        /*
         * Expand the current playlist
         */
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shared static playlist, not from anything in the
                // intent.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // All four array ids must be supplied, since getStringArray throws
                // Resources.NotFoundException for an id that does not exist, and the default here
                // is 0.
                int filesResId = intent.getIntExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int typesResId = intent.getIntExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                boolean saveAfter = intent.getBooleanExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                String saveFilename = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off. A null filename keeps saveAfter as it is, so
                // savePlaylist then reports ERROR_SAVING.
                if ("".equals(saveFilename)) {
                    saveAfter = false;
                }
                Playlist newPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;

                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field before expand runs so that a CANCEL
                        // arriving meanwhile can reach it. It inherits the directories and folder
                        // of the current playlist.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] urls = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] types = resources.getStringArray(typesResId);
                            expander.baseDir = playlist.baseDir;
                            expander.imageDir = playlist.imageDir;
                            expander.iconDir = playlist.iconDir;
                            expander.thumbDir = playlist.thumbDir;
                            expander.name = playlist.folder;
                            newPlaylist = expander.expand(urls, titles, descriptions, types).build();
                        }
                    }
                }
                // Stop if expanding was cancelled
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (newPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);

                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the playlist as it was before expansion.
                    // broadcastExpanded then makes newPlaylist the current playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastExpanded(newPlaylist);
                    // When saving follows, the status moves from EXPANDED to SAVING and then to
                    // SAVED or ERROR_SAVING.
                    if (saveAfter) {
                        savePlaylist(newPlaylist, saveFilename);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
        /*
         * Save the current playlist to disk
         */
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.FILENAME");
                // Saves the shared static playlist. If none is set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
        /*
         * Cancelling is handled in onStartCommand
         */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so this can reach a
        // load or expand already running on the worker thread. The cancel intent is still passed
        // to super and, once handled, matches the empty CANCEL branch.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Rejects a null playlist and a null or empty filename. Otherwise it wraps the playlist in a
     * new loader, stored in the field. The status is set to SAVING again because the EXPAND path
     * calls this after setting EXPANDED, and onDestroy leaves the loader alone while the status is
     * SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }


    /**
     * commit() writes the preference synchronously, so once this returns, getStatus on any thread
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }


//  BROADCAST INTENTS
//--------------------------------------------------------------------------------------------------

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628897.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra is always present, while the filename and playlist id are added only when
     * they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628897.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * currentPlaylist is assigned before sendBroadcast so that receivers calling
     * getCurrentPlaylist see the new playlist. A null playlist sends PLAYLIST_NOT_LOADED carrying
     * the current status instead.
     */
    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628897.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            localBroadcastManager.sendBroadcast(intent);

        } else {
            Intent intent = new Intent();
            intent.setAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.STATUS", status.name());
            intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.FILENAME", filename);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * A null playlist sends nothing and leaves currentPlaylist unchanged.
     */
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628897.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }


//  PREFERENCES
//--------------------------------------------------------------------------------------------------

    private void saveStatusPref(String key, PlaylistStatus value) {
        // This preferences name must stay identical to the one in getStatus, or the static status
        // helpers will read a different file.
        SharedPreferences sharedPreferences = getSharedPreferences("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628897.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }


}
