/*
 * Owns the single MediaPlayer and the current Playlist. Commands arrive as start intents, direct
 * calls come from screens through the ServiceBinder, and playlist managers on worker threads reach
 * the live service through the static instance and post to the main-looper handler. Playback runs
 * startTrack, prepareAsync, onPrepared, onCompletion and back to startTrack, while setState and
 * setNowPlayingText broadcast each change and move the service in and out of the foreground. A
 * PLAY for a list not yet held parks its id and index, fires the caller's load PendingIntent and
 * resumes in updatePlaylist.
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
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of the current playlist with the platform MediaPlayer. The screens bind it to
 * hand over their playlist and read its state, and drive it with the actions its get...Action
 * methods return. Every change goes out as a local broadcast. While a track plays the service
 * runs in the foreground; its notification opens the screen that owns the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
    /** The names are broadcast in STATE_CHANGED and stored by the screens. */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PACKAGE = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam";

    private static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
    private static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
    private static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
    private static final String ACTION_PREV = PACKAGE + ".audio.action.PREV";
    private static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE + ".extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PACKAGE + ".extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PACKAGE + ".extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + ".extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PACKAGE + ".extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + ".extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PACKAGE + ".extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = PACKAGE + ".broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PACKAGE + ".broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PACKAGE + ".broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";

    /** The cache file the screens select in AudioCacheService. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * The channel exists from Android O on and is created in onCreate; IMPORTANCE_LOW makes it
     * silent.
     */
    private static final String CHANNEL_ID = "audio_player";
    /**
     * startForeground always uses this id, so each new notification replaces the previous one
     * instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The live instance, for the playlist managers' hooks, which run on their worker threads and
     * may come when no service exists.
     */
    private static final Object lock = new Object();
    /**
     * Set in onCreate and cleared in onDestroy, always while holding lock.
     */
    private static AudioService instance;

    /** Index of the track last started. The screens reset it after handing over a playlist. */
    public int trackIndex;

    /**
     * Bound to the main looper, so updates posted from the managers' threads run on the same
     * thread as the rest of the service.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private MediaPlayer player;
    /**
     * True only between onPrepared and releasePlayer; it guards every call that needs a prepared
     * player: position, duration, seek and resume.
     */
    private boolean prepared;
    private boolean streaming;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState playerState = PlayerState.Stopped;
    private String nowPlayingText = "";
    /**
     * Each start intent that carries PLAYER_TYPE replaces it; it is echoed in every STATE_CHANGED
     * broadcast.
     */
    private int playerType;

    /**
     * A PLAY for a playlist the service does not hold yet: it waits for that playlist's manager to
     * load it. resetPlayback(false) drops the wait.
     */
    private boolean playOnLoad;
    /**
     * Non-null while waiting for a list; buildNotification prefers it over the held playlist's id.
     */
    private String pendingPlaylistId;
    /**
     * The waiting PLAY's index, where -1 means the list's current item; it is applied once the
     * list arrives.
     */
    private int pendingIndex;
    /**
     * Listens for the manager's PLAYLIST_NOT_LOADED broadcast. At most one is registered, and
     * unregisterLoadReceiver drops it.
     */
    private BroadcastReceiver loadReceiver;

    @Override
    public void onCreate()
    {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Before Android O there are no channels, and NotificationCompat ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
        synchronized (lock)
        {
            // Published last, once handler is set, because postUpdate may read instance from
            // another thread at any time.
            instance = this;
        }
    }

    @Override
    public void onDestroy()
    {
        synchronized (lock)
        {
            // Cleared only if it still points to this service, so a later instance is never
            // erased.
            if (instance == this)
            {
                instance = null;
            }
        }
        unregisterLoadReceiver();
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();
        // A start intent without PLAYER_TYPE keeps the previous type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action))
        {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // With no id, or with the id of the list already held, the track plays at once; any
            // other id goes through waitForPlaylist.
            if (playlistId == null || (playlist != null && playlistId.equals(playlist.id)))
            {
                // Clearing playOnLoad means a list that still arrives for an earlier wait is not
                // played over this choice.
                playOnLoad = false;
                play(index);
            }
            else
            {
                waitForPlaylist(playlistId, index, intent);
            }
        }
        else if (ACTION_PAUSE.equals(action))
        {
            pause();
        }
        else if (ACTION_STOP.equals(action))
        {
            stop();
        }
        else if (ACTION_PREV.equals(action) && playlist != null)
        {
            // PREV and NEXT are ignored when no playlist is held. startTrack restarts the track
            // from the beginning even when the index did not change.
            playlist.previous();
            startTrack(playlist.getCurrentIndex());
        }
        else if (ACTION_NEXT.equals(action) && playlist != null)
        {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            startTrack(playlist.getCurrentIndex());
        }
        // START_NOT_STICKY means a service killed by the system is not recreated until a new
        // command arrives.
        return START_NOT_STICKY;
    }

    /**
     * The screens build their start intents from these getters, because the action constants are
     * private.
     */
    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPrevAction()
    {
        return ACTION_PREV;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        // Only the list is swapped; the player keeps going, and the index of the track in play is
        // not looked up in the new list.
        this.playlist = playlist;
    }

    /** False drops a PLAY that waits for its playlist to load. */
    public void resetPlayback(boolean playOnLoad)
    {
        // Only the flag changes; when the awaited list then arrives, updatePlaylist plays it if
        // the flag is true and calls stop() if it is false.
        this.playOnLoad = playOnLoad;
    }

    public PlayerState getPlayerState()
    {
        return playerState;
    }

    public boolean isPlaying()
    {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused()
    {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped()
    {
        return playerState == PlayerState.Stopped;
    }

    /** True while the track comes straight from its URL rather than from the app or the cache. */
    public boolean isStreaming()
    {
        // False for assets and for cached copies; releasePlayer resets it.
        return streaming;
    }

    /** A track is prepared, so it has a position and a duration. */
    public boolean hasTrack()
    {
        return prepared;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    /** Milliseconds, -1 when nothing is prepared. */
    public int getPosition()
    {
        // MediaPlayer must not be asked for position or duration before preparation has finished,
        // hence the guard.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, -1 when nothing is prepared. */
    public int getDuration()
    {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position)
    {
        if (prepared)
        {
            // Ignored until prepared; onSeekComplete then broadcasts the position actually
            // reached.
            player.seekTo(position);
        }
    }

    /** The now-playing text, no_track when nothing plays. */
    public String getTrackTitle()
    {
        return nowPlayingText.length() > 0 ? nowPlayingText : getString(R.string.no_track);
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // OFF and SEQUENTIAL are returned when no list is held, so callers need no null check.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        // The mode lives on the list, so it is lost when setPlaylist hands over a new list; only
        // updatePlaylist copies it across.
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Called by the playlist managers on their worker threads after a successful LOAD. */
    public static void onPlaylistLoaded(final Playlist loaded)
    {
        postUpdate(loaded, true);
    }

    /** Called by the playlist managers on their worker threads with the list from before EXPAND. */
    public static void onPlaylistExpanded(final Playlist original)
    {
        postUpdate(original, false);
    }

    private static void postUpdate(final Playlist newPlaylist, final boolean loaded)
    {
        // A null list is ignored. The instance is read while holding lock, but the update is
        // posted rather than run, so it executes later on the main thread.
        if (newPlaylist == null)
        {
            return;
        }
        synchronized (lock)
        {
            final AudioService service = instance;
            if (service != null)
            {
                service.handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        service.updatePlaylist(newPlaylist, loaded);
                    }
                });
            }
        }
    }

    /**
     * Runs on the main thread. A list loaded for a waiting PLAY is played; otherwise a version of
     * the list being played that holds the track in play replaces it, keeping that track and the
     * modes. The list from before an EXPAND (a screen's empty seed) holds none, so it replaces
     * nothing; the screen hands the expanded list over itself.
     */
    private void updatePlaylist(Playlist newPlaylist, boolean loaded)
    {
        synchronized (lock)
        {
            // The service may have been destroyed between the post and now; a stale post then does
            // nothing.
            if (instance != this)
            {
                return;
            }
        }
        // Only a LOAD, not an EXPAND, of the very list that is awaited ends the wait.
        if (loaded && pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.id))
        {
            pendingPlaylistId = null;
            unregisterLoadReceiver();
            if (playOnLoad)
            {
                playOnLoad = false;
                // The loaded list becomes the one played; with pendingIndex -1, play falls back to
                // its current or first item.
                playlist = newPlaylist;
                play(pendingIndex);
            }
            else
            {
                // The wait was dropped by resetPlayback(false), so the arriving list ends playback
                // and the service stops.
                stop();
            }
        }
        else if (playlist != null && playlist != newPlaylist && playlist.isSameAs(newPlaylist)
                && currentItem != null && newPlaylist.indexOf(currentItem.uri) != -1)
        {
            // A different object for the same list is adopted only if it holds the uri in play. If
            // a reloaded list now has that uri at index 4, its current index is set to 4 so that
            // NEXT continues from there.
            newPlaylist.setCurrentIndex(newPlaylist.indexOf(currentItem.uri));
            newPlaylist.repeatMode = playlist.repeatMode;
            newPlaylist.shuffleMode = playlist.shuffleMode;
            // The replacement also takes the player state, as setState would have written it.
            newPlaylist.playerState = playerState;
            playlist = newPlaylist;
        }
    }

    /**
     * The PLAY came for a playlist that is not here (e.g. from the cache after a download): its
     * manager is asked to load it, and onPlaylistLoaded plays it.
     */
    private void waitForPlaylist(String playlistId, int index, Intent intent)
    {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        String title = intent.getStringExtra(EXTRA_TITLE);
        // The old track is released first, so nothing plays during the wait. A null currentItem
        // keeps updatePlaylist's replacement branch from matching.
        releasePlayer();
        currentItem = null;
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        playOnLoad = true;
        // A receiver left by an earlier wait is dropped before a new one is registered.
        unregisterLoadReceiver();
        if (prefix != null)
        {
            // A list that cannot be loaded ends the wait.
            loadReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // Acts only while the wait is open; once the list has arrived or a track has
                    // started, pendingPlaylistId is null and the broadcast is ignored.
                    if (pendingPlaylistId != null)
                    {
                        stop();
                    }
                }
            };
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            // The category lets an intent sent with CATEGORY_DEFAULT, as broadcast() adds to this
            // service's own broadcasts, match the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(loadReceiver, filter);
        }
        // Preparing puts the service in the foreground and shows the waiting title while the list
        // loads.
        setNowPlayingText(title != null ? title : "");
        setState(PlayerState.Preparing);
        try
        {
            if (loadIntent == null)
            {
                // A missing PendingIntent takes the same path as a cancelled one, and the wait
                // ends at once with stop().
                throw new PendingIntent.CanceledException();
            }
            // send() only starts the load; the list comes back later through onPlaylistLoaded.
            loadIntent.send();
        }
        catch (PendingIntent.CanceledException e)
        {
            stop();
        }
    }

    private void unregisterLoadReceiver()
    {
        if (loadReceiver != null)
        {
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
    }

    /** Index -1 plays the playlist's current item, or the first when none is current. */
    private void play(int index)
    {
        if (playlist == null)
        {
            return;
        }
        if (index < 0)
        {
            // After item 2 has played, PLAY with -1 restarts item 2; if the current index is not
            // valid either, item 0 plays.
            index = playlist.getCurrentIndex();
        }
        if (!playlist.isValidIndex(index))
        {
            index = 0;
        }
        // Resumes instead of restarting only when the player is paused, prepared and holds the
        // same uri; anything else starts the track over.
        if (playerState == PlayerState.Paused && prepared && AudioItem.isSameTrack(currentItem, playlist.getItem(index)))
        {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        startTrack(index);
    }

    /** Prepares the item at index from the assets, the cache or its URL; it plays once prepared. */
    private void startTrack(int index)
    {
        AudioItem item = playlist.getItem(index);
        // A bad index leaves the current playback untouched.
        if (item == null)
        {
            return;
        }
        // Starting any track ends a pending wait, so a list that arrives later is not played over
        // it.
        pendingPlaylistId = null;
        unregisterLoadReceiver();
        // The previous player is released before a new one is built, so two never play at once;
        // releasing also resets prepared and streaming.
        releasePlayer();
        playlist.setCurrentIndex(index);
        trackIndex = index;
        currentItem = item;
        // Every track gets a new MediaPlayer, with this service as all four of its listeners.
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try
        {
            if (item.isAsset())
            {
                // openFd works only for assets stored uncompressed; a compressed one throws an
                // IOException, which ends in fail().
                AssetFileDescriptor afd = getAssets().openFd(item.assetPath(playlist.folder));
                try
                {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                finally
                {
                    // setDataSource is done with the descriptor once it returns, so it is closed
                    // at once, including when setDataSource throws.
                    afd.close();
                }
            }
            else
            {
                // A saved cache copy is used before the network. A REMOTE_FILE whose download has
                // been recorded plays from its file with streaming false; otherwise the uri itself
                // is handed to the player.
                String path = getCachedPath(item.uri);
                streaming = path == null;
                player.setDataSource(streaming ? item.uri : path);
            }
            // Prepared asynchronously so that a network source does not block the main thread;
            // onPrepared starts playback and onError ends it.
            player.prepareAsync();
        }
        catch (IOException e)
        {
            // Only failures while setting up reach this catch; errors during preparation arrive
            // through onError.
            fail();
            return;
        }
        // Sent only once the source has been accepted, so a failed start broadcasts ERROR and
        // Stopped but never TRACK_CHANGED.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        // The title is set before setState, so the notification built there already shows the new
        // title.
        setNowPlayingText(item.title != null ? item.title : "");
        setState(PlayerState.Preparing);
    }

    /** The downloaded copy AudioCacheService keeps of the uri, or null. */
    private static String getCachedPath(String uri)
    {
        // Only the audio_cache.dat map registered with AudioCacheService is consulted; when none
        // is registered, every non-asset track streams.
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILE);
        return cache != null && cache.isSaved(uri) ? cache.getFilePath(uri) : null;
    }

    private void pause()
    {
        // PAUSE while preparing or stopped is ignored.
        if (playerState == PlayerState.Playing)
        {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop()
    {
        pendingPlaylistId = null;
        playOnLoad = false;
        unregisterLoadReceiver();
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        setNowPlayingText("");
        // stopSelf ends the service only once no screen is bound to it.
        stopSelf();
    }

    private void fail()
    {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track));
        // The error is broadcast before stop(), so screens get the message first and then the
        // Stopped state.
        broadcast(intent);
        stop();
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
        // Reset even when there is no player, so these flags never outlive the player they
        // describe.
        prepared = false;
        streaming = false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        prepared = true;
        // Playback starts as soon as preparation ends; a PAUSE that came during preparation was
        // ignored, so it starts anyway.
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    /** One track repeats; otherwise the next one plays, and past the end only when all repeat. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        if (playlist == null)
        {
            stop();
            return;
        }
        int index = playlist.getCurrentIndex();
        // ONE_TRACK skips advance and restarts the same index. Otherwise, on the last of 4 items
        // with repeat OFF, the index stays at 3 after advance and the service stops; a mode that
        // wraps moves on and plays.
        if (getRepeatMode() != Playlist.RepeatMode.ONE_TRACK)
        {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            if (playlist.getCurrentIndex() == index && getRepeatMode() == Playlist.RepeatMode.OFF)
            {
                stop();
                return;
            }
        }
        startTrack(playlist.getCurrentIndex());
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer)
    {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        // Reports the position actually reached, which may differ from the one requested.
        intent.putExtra(EXTRA_SEEK_POSITION, mediaPlayer.getCurrentPosition());
        broadcast(intent);
    }

    private void setState(PlayerState state)
    {
        playerState = state;
        if (playlist != null)
        {
            // Mirrored onto the playlist, and updatePlaylist copies it to a replacement list.
            playlist.playerState = state;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        // Stopped removes the notification. Paused keeps the notification but leaves the
        // foreground, so the system may stop the service. Preparing and Playing enter the
        // foreground again with a freshly built notification.
        if (state == PlayerState.Stopped)
        {
            stopForeground(true);
        }
        else if (state == PlayerState.Paused)
        {
            stopForeground(false);
        }
        else
        {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private void setNowPlayingText(String text)
    {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    /**
     * Shows what plays; a tap opens the screen whose class name is the id of the playlist played
     * or waited for.
     */
    private Notification buildNotification()
    {
        // During a wait the awaited list's id is used, so a tap opens the screen that asked for
        // it.
        String playlistId = pendingPlaylistId != null ? pendingPlaylistId : playlist.id;
        Intent intent = new Intent();
        if (playlistId != null)
        {
            intent.setClassName(this, playlistId);
        }
        intent.putExtra("fromNotification", true);
        // FLAG_UPDATE_CURRENT makes a matching PendingIntent take the new extras instead of
        // keeping the old ones.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getTrackTitle())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private void broadcast(Intent intent)
    {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Local broadcasts never leave this app's process.
        broadcastManager.sendBroadcast(intent);
    }
}
