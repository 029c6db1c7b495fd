/*
 * Loads, expands and saves a playlist on the worker thread of an IntentService, and reports each
 * outcome through local broadcasts. Every status change is stored both in a field and in shared
 * preferences, so other components can query it through the static getters. LOAD reads a file
 * through a Playlist.PlaylistLoader, rejects it if too old, and keeps a successful result in the
 * static currentPlaylist. EXPAND requires that playlist, builds a larger one from four
 * string-array resources through a PlaylistExpander, replaces currentPlaylist with it, and can
 * then save it. SAVE writes currentPlaylist to a file, while CANCEL is acted on in onStartCommand
 * on the main thread, setting flags that the worker checks after each long step.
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

public class Audio628927_PlaylistManager extends IntentService {

    /**
     * Base for every action and broadcast name, and also used as the shared-preferences file name,
     * so changing it makes getStatus read a different file and return UNKNOWN until a new status
     * is written.
     */
    public static final String ACTION_PREFIX = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628927.PlaylistManager";

    protected static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";

    protected static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";

    protected static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    protected static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";

    /**
     * The extra keys serve both incoming request intents and outgoing broadcasts; receivers read
     * the filename, playlist id and status under these same names.
     */
    protected static final String EXTRA_FILENAME = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.FILENAME";

    protected static final String EXTRA_MAX_AGE_MILLISECS = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.MAX_AGE_MILLISECS";

    protected static final String EXTRA_PLAYLIST_ID = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.PLAYLIST_ID";

    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    protected static final String EXTRA_FILES_RES_ID = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.FILES_RES_ID";

    protected static final String EXTRA_TITLES_RES_ID = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.TITLES_RES_ID";

    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Carries the name of the PlaylistStatus constant that was current when the broadcast was
     * sent.
     */
    protected static final String EXTRA_STATUS = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.STATUS";

    protected static final String SHARED_PREFS_NAME = ACTION_PREFIX;

    protected static final String SHARED_PREFS_KEY_STATUS = "STATUS";

    protected static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

    /**
     * Default returned by getIntExtra when a resource-id extra is absent.
     */
    private static final int INVALID_RESOURCE_ID = 0;

    /**
     * Static so that it outlives each service instance; the service is destroyed once its queue
     * drains, and EXPAND and SAVE read the playlist that an earlier LOAD stored here.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; this is the in-memory copy of the persisted status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned by the worker before expanding so that the main thread can cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;

    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set only in onStartCommand and never cleared within this instance, so once set, later LOAD
     * and EXPAND intents handled by the same instance end as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    public Audio628927_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio628927_PlaylistManager");
    }

    @Override
    public void onCreate() {

        super.onCreate();


        // Must be set before any intent is handled, since every result is sent through it.
        broadcaster = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {

        // An active loader is marked cancelled on destroy, except while the status is SAVING, so
        // that a save in progress is left to finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {

            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        }

        if (expander != null) {

            // Only an expander that has started or is still running is cancelled; a finished one
            // is left alone.
            if (expander.isStarted() || expander.isRunning()) {

                expander.cancel();

            }

        }

        super.onDestroy();

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // The status is set before the filename is validated so that getStatus reports
                // LOADING as soon as the work begins.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Defaults to one day
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                // A null or empty filename ends the load with ERROR_LOADING; broadcastError then
                // omits the filename extra when it is null.
                if (((filename == null) || ("".equals(filename)))) {

                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                    return;

                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                // CANCEL can arrive on the main thread while the load runs, so the flags are
                // checked only after loadPlaylist returns.
                if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);

                    return;

                }

                // A null result covers NOT_FOUND, STALE and ERROR_LOADING, as well as a failed
                // load that leaves the status at LOADING; the status extra lets receivers tell
                // these cases apart.
                if (playlist == null) {

                    // Broadcast PLAYLIST_NOT_LOADED

                    final Intent notLoadedIntent = new Intent();

                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());

                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(notLoadedIntent);

                } else {

                    if (playlist != null) {

                        // Broadcast PLAYLIST_LOADED

                        final Intent loadedIntent = new Intent();

                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);

                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is replaced only on success, so a failed load keeps the
                        // previous playlist.
                        currentPlaylist = playlist;

                        loadedIntent.putExtra(EXTRA_FILENAME, filename);

                        // Only the id is broadcast; receivers can get the object itself from
                        // getCurrentPlaylist.
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(loadedIntent);
                    }

                }


            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works from the stored playlist, so a LOAD or a call to setCurrentPlaylist
                // must come first.
                Playlist playlist = currentPlaylist;

                if (playlist == null) {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                    return;

                }

                String playlistId = playlist.id;

                // A missing extra leaves 0 here, and that value is passed unchanged to
                // getStringArray below.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, INVALID_RESOURCE_ID);

                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, INVALID_RESOURCE_ID);

                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, INVALID_RESOURCE_ID);

                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, INVALID_RESOURCE_ID);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean saveAfterExpanding = false;

                // Saving needs both a non-empty filename and the flag. A null filename passes this
                // test, and savePlaylist then ends with ERROR_SAVING.
                if ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {

                    saveAfterExpanding = true;

                }

                Playlist expandedPlaylist = null;

                // Cancellation is checked here, before the resource arrays are read and the
                // expansion starts.
                if (cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlist.id);

                    return;

                } else if (playlist != null) {

                    Resources resources = getResources();

                    if (resources != null) {

                        // The expander is stored in the field before expand runs so that
                        // onStartCommand or onDestroy can cancel it midway.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                        if (expander != null) {

                            // Original Files List

                            String[] files = resources.getStringArray(filesResId);

                            // Titles List

                            String[] titles = resources.getStringArray(titlesResId);

                            // Descriptions List

                            String[] descriptions = resources.getStringArray(descriptionsResId);

                            // Track Types List

                            String[] types = resources.getStringArray(trackTypesResId);

                            // Audio file folder and prefix

                            expander.audioFilePrefix = playlist.audioFilePrefix;

                            // Audio file extension

                            expander.audioFileExtension = playlist.audioFileExtension;

                            // Image file folder and prefix

                            expander.imageFilePrefix = playlist.imageFilePrefix;

                            // Image file extension

                            expander.imageFileExtension = playlist.imageFileExtension;

                            // The expander takes its file prefixes, extensions and folder from the
                            // loaded playlist, so the expanded entries are built from the same
                            // settings.
                            expander.name = playlist.folder;

                            // Expanded List

                            expandedPlaylist = expander.expand(files,
                                    titles,
                                    descriptions,
                                    types)
                                    .build();

                        }

                    }

                }

                // The expander may be cancelled from the main thread while expand runs, so the
                // result is checked again here.
                if ((expander != null) && (expander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);

                } else {

                    // A null result here, for example when getResources returned null, ends with
                    // ERROR_EXPANDING.
                    if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // Called before currentPlaylist is replaced, and passed the playlist that
                        // the expansion started from.
                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {

                            // Broadcast PLAYLIST_EXPANDED

                            final Intent expandedIntent = new Intent();

                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);

                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = expandedPlaylist;

                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcaster.sendBroadcast(expandedIntent);

                        }

                        // The save runs after PLAYLIST_EXPANDED has been sent; on success,
                        // savePlaylist sends a separate PLAYLIST_SAVED broadcast.
                        if (saveAfterExpanding) {

                            savePlaylist(expandedPlaylist, filename);

                        }

                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);

                    }

                }


            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds when this intent is handled; if it is null,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);


            } else if (ACTION_CANCEL.equals(action)) {

                // Cancellation is handled in onStartCommand
            }

        }

    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. CANCEL is therefore
     * acted on here, while the worker may be busy, instead of waiting in the queue behind the
     * running job.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (loader != null) {

                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                }

                if (expander != null) {

                    expander.cancel();

                }

                // The CANCEL intent still goes on to super below and reaches onHandleIntent, where
                // it does nothing.
                stopSelf();

            }

        }

        return super.onStartCommand(intent, flags, startId);

    }

    /**
     * A max age of 0 disables the staleness test in loadPlaylist, so a saved file is loaded
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio628927_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, filename);

        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;

    }

    public static String getActionPrefix() {

        // The prefix is returned with a trailing dot, so it matches only names that continue past
        // the prefix.
        return ACTION_PREFIX + ".";

    }

    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;

    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;

    }

    /**
     * Reads the persisted status, so any component with a context can check progress without a
     * reference to the service. It returns UNKNOWN when no status was ever stored; a stored name
     * that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {

        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = c.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if ((sp != null) && (sp.contains(SHARED_PREFS_KEY_STATUS))) {

            returnValue = PlaylistStatus.valueOf(sp.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

        }

        return returnValue;

    }

    static boolean isExpanding(ContextWrapper c) {

        return getStatus(c) == PlaylistStatus.EXPANDING;

    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {

        PlaylistStatus status = getStatus(c);

        return (((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) ? true : false);

    }

    static boolean isSavingOrExpanding(ContextWrapper c) {

        PlaylistStatus status = getStatus(c);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);

    }

    /**
     * Loads the file first, then checks its age against loader.timestamp, and calls read only if
     * the file is fresh. For example, with maxAgeMilliSecs of 86,400,000 (one day) and a timestamp
     * two days old, age is 172,800,000, so the status becomes STALE and null is returned. A
     * timestamp in the future gives a negative age and is also treated as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {

                // The time is taken before load, so the time spent loading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if ((loader.isCancelled()) || (loader.hasFailed())) {

                    // Loading was cancelled or aborted

                    return playlist;

                }

                long age = now - loader.timestamp;

                if ((maxAgeMilliSecs > 0)
                        && ((age < 0)
                        || (age > maxAgeMilliSecs))) {

                    setStatus(PlaylistStatus.STALE);

                    return playlist;

                }

                playlist = loader.read(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService is notified only on the fresh path; every other path returns before
                // reaching this call.
                AudioService.onPlaylistLoaded(playlist);


            } catch (FileNotFoundException fnfe) {

                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioe) {

                ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);

            }

        }

        return playlist;

    }

    /**
     * Rejects a null playlist and a null or empty filename with ERROR_SAVING. It sets SAVING again
     * because the EXPAND path calls it after the status is already EXPANDED.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist == null)
                || (filename == null)
                || ("".equals(filename))) {

            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);

            return;

        }

        setStatus(PlaylistStatus.SAVING);

        // The field is replaced so that onDestroy sees this loader; it still leaves the loader
        // alone because the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {

            try {

                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);

            } catch (IOException e) {

                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);

                broadcastError(filename, null);

            }

        }

    }

    /**
     * Updates both the field and the persisted copy, so that getStatus in other components agrees
     * with this service.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        persistStatus(SHARED_PREFS_KEY_STATUS, status);

    }

    private void persistStatus(String key, PlaylistStatus status) {

        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (sp != null) {

            SharedPreferences.Editor spe = sp.edit();

            if (spe != null) {

                spe.putString(key, status.name());

                // commit writes synchronously, so the new status is on disk before the worker goes
                // on and sends its broadcast.
                spe.commit();

            }

        }

    }

    private void broadcastError(String filename, String playlistId) {

        final Intent errorIntent = new Intent();

        errorIntent.setAction(BROADCAST_ERROR);

        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status is read from the field, so callers set the failure status before calling this
        // method, as every caller here does.
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {

            errorIntent.putExtra(EXTRA_FILENAME, filename);

        }

        if (playlistId != null) {

            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        }

        broadcaster.sendBroadcast(errorIntent);

    }

    /**
     * Sent only after loader.save returns without an IOException.
     */
    private void broadcastPlaylistSaved(String filename) {

        // Broadcast PLAYLIST_SAVED

        final Intent savedIntent = new Intent();

        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);

        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        savedIntent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(savedIntent);

    }

}
