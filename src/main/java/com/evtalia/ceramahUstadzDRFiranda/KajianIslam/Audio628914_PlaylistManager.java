/*
 * Runs playlist loading, expanding and saving as queued background jobs in an IntentService,
 * reporting each outcome through local broadcasts. A cancel request is handled at once in
 * onStartCommand on the main thread, while the other actions run one after another in
 * onHandleIntent on the worker thread. A static current playlist links the steps: a load sets it,
 * an expand reads it and replaces it with the expanded one, and a save writes whichever playlist
 * is current, so a load must succeed before expand or save can work. Every status change is kept
 * in a field and committed to shared preferences, so other components can query progress through
 * the static readStatus, isLoading, isExpanding and isSaving methods.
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

public class Audio628914_PlaylistManager extends IntentService
{
    /**
     * Loader from the latest load or save, replaced on each one; volatile because onStartCommand
     * and onDestroy read and change it on the main thread while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Set only by a cancel request and never reset in this class, so once set it holds for the
     * rest of this service instance's life.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static so the playlist outlives each service instance and can be read through
     * getCurrentPlaylist from other classes.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value written to preferences by setStatus; error broadcasts read its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String PACKAGE = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam";

    /**
     * Shared by every action and broadcast name below and returned by getActionPrefix, so
     * receivers can match against it.
     */
    private static final String ACTION_PREFIX = PACKAGE + ".Audio628914.PlaylistManager.";

    /** Name of the shared preferences that hold the status. */
    private static final String PREFS_NAME = PACKAGE + ".Audio628914.PlaylistManager";

    /** Request to load a playlist asynchronously. */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /** Request to expand a playlist asynchronously. */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /** Request to cancel the running operation. */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /** Request to save a playlist asynchronously. */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Broadcast action that indicates that a playlist has been loaded.
     * */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action that indicates that an operation has failed
     * or has been cancelled.
     * */
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Broadcast action that indicates that a playlist could not be loaded.
     * */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /** The extra that carries the name of the current status. */
    private static final String ACTION_EXTRA_STATUS = PACKAGE + ".PlaylistManager.extra.STATUS";

    private static final String ACTION_EXTRA_FILENAME = PACKAGE + ".PlaylistManager.extra.FILENAME";

    private static final String ACTION_EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_EXTRA_FILES_RES_ID = PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String ACTION_EXTRA_TITLES_RES_ID = PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String ACTION_EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String ACTION_EXTRA_TRACK_TYPES_RES_ID = PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String ACTION_EXTRA_MAX_AGE_MILLISECS = PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ACTION_EXTRA_PLAYLIST_ID = PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Key of the status entry inside the PREFS_NAME preferences.
     */
    private static final String STATUS = "STATUS";

    /**
     * The name passed to the superclass names the worker thread that runs onHandleIntent.
     */
    public Audio628914_PlaylistManager() { super(Audio628914_PlaylistManager.class.getSimpleName()); }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Local broadcasts reach only receivers inside this app's process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is marked cancelled only while the status is not SAVING, so teardown leaves a
        // running save alone; an expander that has started or is running is always cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(ACTION_EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent passes 0, which
                // turns off the age check in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra(
                        ACTION_EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS
                );
                // A null or empty filename skips loading entirely and reports ERROR_LOADING
                // through the error broadcast.
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so even a successfully read
                    // playlist is discarded once the cancel flag, a cancelled loader or a
                    // cancelled expander is seen.
                    if (cancelled ||
                            ((playlistLoader != null && playlistLoader.isCancelled())) ||
                            ((playlistExpander != null && playlistExpander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        setCurrentPlaylist(playlist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(ACTION_EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(ACTION_EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(ACTION_EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(ACTION_EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left by an earlier load; with none, the outer
                // else reports ERROR_EXPANDING with neither filename nor id.
                final Playlist originalPlaylist = getCurrentPlaylist();
                if (originalPlaylist != null)
                {
                    final String originalPlaylistId = originalPlaylist.id;
                    boolean doSave = false;
                    Playlist expandedPlaylist = null;
                    // Each id must name a string-array resource, because all four are passed to
                    // getStringArray below.
                    final int filesResId = intent.getIntExtra(ACTION_EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(ACTION_EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(ACTION_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(ACTION_EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(ACTION_EXTRA_FILENAME);

                    // A null filename passes this test, because "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    doSave = !"".equals(filename) &&
                            intent.getBooleanExtra(ACTION_EXTRA_SAVE_AFTER_EXPANDING, false);

                    // An earlier cancel ends the request before any resources are read, returning
                    // without touching the current playlist.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }
                    else
                    {
                        if (originalPlaylist != null)
                        {
                            final Resources resources = getResources();
                            if (resources != null)
                            {
                                // The expander starts with the original id and title, and the
                                // copied fields below carry the rest of the original's metadata
                                // into the expanded playlist.
                                playlistExpander =
                                        new Playlist.PlaylistExpander(
                                                originalPlaylist.id,
                                                originalPlaylist.title);
                                if (playlistExpander != null)
                                {
                                    String [] files = resources.getStringArray(filesResId);
                                    String [] titles = resources.getStringArray(titlesResId);
                                    String [] descriptions = resources.getStringArray(descriptionsResId);
                                    String [] trackTypes = resources.getStringArray(trackTypesResId);

                                    Playlist.PlaylistExpander expander = playlistExpander;
                                    expander.description = originalPlaylist.description;
                                    expander.author = originalPlaylist.author;
                                    expander.source = originalPlaylist.source;
                                    expander.artwork = originalPlaylist.artwork;
                                    expander.name = originalPlaylist.folder;
                                    // The four arrays are passed in the same order as their
                                    // resource ids were read; build() produces the playlist that
                                    // replaces the original.
                                    expandedPlaylist = expander
                                            .expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel that reached the expander while it ran outranks a built result, so
                    // a cancelled expansion never becomes current.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the original playlist before the static field is
                        // switched to the expanded one.
                        AudioService.onPlaylistExpanded(originalPlaylist);
                        setCurrentPlaylist(expandedPlaylist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(ACTION_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        // Saving runs after the expanded broadcast, so listeners hear of the
                        // expansion before the status moves to SAVING.
                        if (doSave)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist is current; if none exists, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        getCurrentPlaylist(),
                        intent.getStringExtra(ACTION_EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which lets a cancel take effect while
     * the worker is still busy with an earlier job. stopSelf() without a start id stops the
     * service even with other intents queued; the cancel intent is still handed to the superclass
     * and later ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistLoader!= null)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Succeeds only with a playlist and a non-empty filename; success sets SAVED, broadcasts the
     * filename and returns, while every other path, including an IOException from save, falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from a load, so a later cancel or onDestroy acts on this
            // saving loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ACTION_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status name is always attached, while filename and playlist id are added only when
     * non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(ACTION_EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(ACTION_EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(ACTION_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Builds an explicit intent for this service; a max age of 0 makes loadPlaylist accept a
     * stored playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio628914_PlaylistManager.class);

        intent.putExtra(ACTION_EXTRA_FILENAME, filename);
        intent.putExtra(ACTION_EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and its timestamp
     * passes the age check; in every other case the result stays null and the status records why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before loading, so a slow load does not make the playlist look
                // older.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
                {
                    long age = now - playlistLoader.timestamp;
                    // With a one-day limit of 86400000 and a timestamp two hours old, age is
                    // 7200000 and the playlist is FRESH; a timestamp later than now gives a
                    // negative age, which counts as STALE unless maxAgeMillis is 0 or less.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
                    {
                        result = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller makes this playlist current.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; Enum.valueOf throws IllegalArgumentException
     * if the stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = contextWrapper.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS))
        {
            result = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Updates the field and the stored copy together, so broadcasts and static queries see the
     * same value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously before returning, so a component reading the status
                // right after sees the new value; its boolean result is not checked.
                editor.commit();
            }
        }
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * An expansion also counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Also true during EXPANDING; when an expand is followed by a save, savePlaylist then switches
     * the status to SAVING.
     */
    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Called from the worker thread after a load or an expansion, and available to other classes
     * in the package.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        Audio628914_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
}
