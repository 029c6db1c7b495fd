/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread and
 * reports each outcome through local broadcasts and a status stored in shared preferences. A load
 * reads a file through a Playlist.PlaylistLoader and checks how old it is. An expand rebuilds the
 * current playlist with track data from string-array resources and can save the result. A save
 * writes the current playlist to a file. Successful loads and expands replace the static current
 * playlist that later expands and saves read, so one of them (or setCurrentPlaylist) must come
 * first. A cancel intent, handled on the main thread, flags the running loader or expander while
 * the worker is still busy.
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

public class Audioplayer_1610522851_0f2969ccfc_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audioplayer_1610522851_0f2969ccfc.PlaylistManager.";
    /**
     * Name of the preferences file holding the last status: setStatus writes it, and the static
     * loadStatus reads it for any component that has a context, even while this service is not
     * running.
     */
    public static final String STATUS_SHARED_PREFS = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audioplayer_1610522851_0f2969ccfc.PlaylistManager";
    private static final String STATUS_KEY  = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL_SAVE_OR_LOAD = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_PLAYLIST_AGE_MS = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.STATUS";

    /**
     * These three fields are volatile because onStartCommand and onDestroy run on the main thread
     * and set or read them while onHandleIntent is using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance and is shared with the static getter and
     * setter.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getActionPrefix() {return ACTION_PREFIX;}

    public Audioplayer_1610522851_0f2969ccfc_PlaylistManager() {super("Audioplayer_1610522851_0f2969ccfc_PlaylistManager");    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cannot cancel a save operation in progress
        if (status != PlaylistStatus.SAVING) {
            // The loader is flagged only while it is loading or saving, by setting its state field
            // directly; a loader created for an earlier, finished request is left alone.
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isStarted())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs before the intent is queued for the worker, so a cancel reaches
            // the running job at once. The cancel intent itself is then queued but matches no
            // branch in onHandleIntent.
            if (ACTION_CANCEL_SAVE_OR_LOAD.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf() stops the service as a whole, so onDestroy runs and repeats the
                // cancellation of the loader and expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Without the extra the limit is one day (86,400,000 ms); createLoadIntent always
                // passes 0, which turns the age check off.
                long millisThreshold = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty name ends the request with ERROR_LOADING; for a null name the
                // error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, millisThreshold);
                // Cancellation is checked before the result, because a cancelled load also returns
                // null. Any of the three cancel sources counts, including an expander left over
                // from an earlier expand.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist == null) {
                    // The broadcast carries the status left by loadPlaylist: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the loader failed without throwing.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
                else {
                    broadcastPlaylistLoaded(filename, playlist, BROADCAST_PLAYLIST_LOADED, playlist.id);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local variable hides the static field of the same name; it holds the
                // playlist that the last load or expand made current.
                Playlist currentPlaylist = getCurrentPlaylist();
                String playlistId = currentPlaylist != null ? currentPlaylist.id : null;
                if (currentPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // An absent extra gives id 0, which getStringArray cannot resolve, so a caller
                // must supply all four ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty name turns saving off here. A null name still lets saveAfter be true,
                // and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);
                Playlist expandedPlaylist = null;
                // The flag is set by a cancel intent that arrived earlier; nothing on this path
                // clears it again.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }
                else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expanding, so a cancel intent or onDestroy
                        // can reach it while expand runs.
                        playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The local copy keeps this expansion on the same object even if the
                            // field is reassigned.
                            Playlist.PlaylistExpander expander = playlistExpander;
                            // Carry the current playlist's details over to the expanded one
                            expander.description = currentPlaylist.description;
                            expander.iconUri = currentPlaylist.iconUri;
                            expander.author = currentPlaylist.author;
                            expander.category = currentPlaylist.category;
                            expander.name = currentPlaylist.folder;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancelled expander takes priority over a missing result, so the two report
                // different statuses.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    broadcastPlaylistLoaded(null, expandedPlaylist, BROADCAST_PLAYLIST_EXPANDED, expandedPlaylist.id);
                    // Saving happens only after the expanded broadcast, so the stored status goes
                    // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfter) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING first also stops onDestroy from flagging the loader during the
                // save.
                setStatus(PlaylistStatus.SAVING);
                Playlist currentPlaylist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    private Playlist loadPlaylist(String filename, long millisThreshold) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus loadStatus;
            try {
                // The time is read before loading, so the time the load takes does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: a timestamp two hours old gives 7,200,000 ms, which is within the
                    // one-day default, so the playlist is read and marked FRESH.
                    long loadedAge = now - playlistLoader.timestamp;
                    // A limit of 0 or less accepts any age. A negative age, meaning a timestamp
                    // later than now, is treated as STALE whenever a limit applies.
                    if (millisThreshold <= 0 || (loadedAge >= 0 && loadedAge <= millisThreshold)) {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                // When the loader is cancelled or has failed, null is returned and the status
                // stays LOADING as set by onHandleIntent.
                return playlist;
            } catch (FileNotFoundException fnfEx) {
                loadStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                loadStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Reached only through one of the catch blocks.
            setStatus(loadStatus);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist covers a save or an expand made before any playlist became current.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so that a cancel intent can reach the saving loader; onDestroy
            // leaves it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    // Only an IOException from save leads to ERROR_SAVING. A loader cancelled
                    // mid-save is not checked again here, so SAVED is reported.
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist, String broadcastType, String playlistId)
    {
        if (playlist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(broadcastType);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes current only here, just before the loaded or expanded
            // broadcast, so receivers that call getCurrentPlaylist see it.
            currentPlaylist = playlist;
            if (filename != null) {
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
            }
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            broadcastManager.sendBroadcast(loadedIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void broadcastError(String playlistFilename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read when the intent is built, so each caller sets the status before
        // calling this.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }


    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences statusSharedPrefs = getSharedPreferences(STATUS_SHARED_PREFS, Context.MODE_PRIVATE);
        if (statusSharedPrefs != null) {
            SharedPreferences.Editor statusEditor = statusSharedPrefs.edit();
            if (statusEditor != null) {
                statusEditor.putString(key, status.name());
                // commit() writes synchronously, so the new value is stored before setStatus
                // returns and a static reader sees it straight away.
                statusEditor.commit();
            }
        }
    }

    /**
     * Every status change goes through this method, so the in-memory status and the stored status
     * always match.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_KEY, status);
    }

    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus loadedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences statusSharedPrefs = context.getSharedPreferences(STATUS_SHARED_PREFS, Context.MODE_PRIVATE);
        // A missing key gives UNKNOWN. A stored name that matches no PlaylistStatus constant makes
        // valueOf throw IllegalArgumentException.
        if (statusSharedPrefs != null && statusSharedPrefs.contains(STATUS_KEY)) {
            loadedStatus = PlaylistStatus.valueOf(statusSharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return loadedStatus;
    }

    /**
     * These checks read the stored status, so a process stopped during an expand leaves EXPANDING
     * stored until the next status change.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (loadStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    /**
     * Lets other code make a playlist current without a load, for a later expand or save.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * The request does nothing until the intent is passed to startService; the age limit of 0
     * means any saved playlist counts as fresh.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1610522851_0f2969ccfc_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        long maxAgeMs = 0;  // Playlist expiration feature currently disabled
        loadIntent.putExtra(EXTRA_MAX_PLAYLIST_AGE_MS, maxAgeMs);
        return loadIntent;
    }

}
