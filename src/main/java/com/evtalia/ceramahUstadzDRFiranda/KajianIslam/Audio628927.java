/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives a bound AudioService by sending it action intents through
 * startService. The playlist is either built at once from resource arrays or loaded and expanded
 * by the Audio628927_PlaylistManager service. The manager's results come back as local broadcasts
 * to PlaylistManagerReceiver, while AudioServiceReceiver mirrors playback state into the controls.
 * onStart binds the service and registers the receivers; onStop saves the playlist, unbinds and
 * unregisters them. Most UI updates are gated on isCurrentPlaylistActive, so playback of another
 * playlist leaves this screen showing no track.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio628927 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextListener {
    private static boolean firstLaunch = true;

    /**
     * Static, so one reachability tracker is shared by every instance of this activity;
     * isParentReachable queries it with the "material" key.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

    /**
     * Dialog ids passed to showDialog. onCreateDialog builds the dialog for each and
     * onPrepareDialog fills it. GettingTrackInfo is the progress dialog shown while metadata is
     * fetched.
     */
    final static int showDialog_TrackInfo = 2;
    final static int showDialog_GettingTrackInfo = 3;

    /**
     * Context menu group ids. onCreateContextMenu adds each entry with one of these as its group
     * id and the track's list position as its item id. onContextItemSelected therefore switches on
     * the group and reads the track index back from getItemId.
     */
    private final static int contextMenuRingtone = 1;
    private final static int contextMenuNotificationSound = 2;
    private final static int contextMenuAlarmSound = 3;
    private final static int contextMenuShare = 4;
    private final static int contextMenuTrackInfo = 6;

    /**
     * Further group ids for download, cache and playback actions; onContextItemSelected handles
     * them with the same position-as-item-id rule.
     */
    private final static int contextMenuDownload = 11;
    private final static int contextMenuStreamDownload = 12;
    private final static int contextMenuStopDownload = 13;
    private final static int contextMenuPlay = 14;
    private final static int contextMenuStream = 15;
    private final static int contextMenuPause = 16;
    private final static int contextMenuStop = 17;
    private final static int contextMenuResetPlaybackPosition = 18;
    private final static int contextMenuDeleteCachedFile = 19;

    /**
     * Request codes for WRITE_EXTERNAL_STORAGE, also used as the permType values stored in
     * pendingPermType. onRequestPermissionsResult maps each back to a RingtoneManager type.
     */
    private static final int requestWriteExternalStoragePermissionForRingtone = 1;
    private static final int requestWriteExternalStoragePermissionForNotificationSound = 2;
    private static final int requestWriteExternalStoragePermissionForAlarmSound = 3;

    /**
     * Last toolbar color reported by onToolbarSwatchReady, applied as the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Stays -1 until onCreate reads it from AppInfo.getThemeIndex. The share actions pass it to
     * AppInfo.getAppName for the fallback share text.
     */
    int themeIndex = -1;

    /**
     * The ringtone request waiting on a permission step, or -1 for none. Both fields are set
     * before any dialog or system screen is shown and are read back in onActivityResult and
     * onRequestPermissionsResult. They are reset to -1 after every outcome, so a finished request
     * is not replayed.
     */
    private int pendingPermType = -1;
    private int pendingRingtoneItem = -1;

    /**
     * Fields shown by the track info dialog. showTrackInfo fills them and onPrepareDialog copies
     * them into the views. onSaveInstanceState and onCreate carry them across recreation, so the
     * dialog can be rebuilt without fetching again.
     */
    String trackInfoTitle,
            trackInfoAlbum,
            trackInfoArtist,
            trackInfoYear,
            trackInfoShoutcast,
            trackInfoDescription;

    /**
     * Vertical scroll of the track info scroll view. It is captured in onSaveInstanceState while
     * the dialog shows, reset to 0 by showTrackInfo, and reapplied by onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Item whose metadata is being fetched. It is non-null from the context menu choice until
     * showTrackInfo or a failure clears it, and it is saved as a Parcelable so a recreated
     * activity knows a fetch was under way.
     */
    AudioItem trackInfoItem;

    /**
     * The running metadata task, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    InfoTask trackInfoTask;

    /**
     * URL for which HTML track info is not fetched again; hasNewHtml compares against it. Declared
     * volatile, so a write made on any thread is seen by the UI thread that reads it.
     */
    volatile String lastFailedUrl;

    /**
     * Refreshed in onStart from PodcastPreferences.getPlaybackType.
     */
    private PlaybackType playerType = PlaybackType.STREAM;

    /**
     * True from showTrackInfo until the dialog's OK button or cancel. It is saved in instance
     * state, so onPrepareDialog refills the dialog only while it is meant to be visible.
     */
    boolean showingTrackInfo;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * True when the resource track lists need expanding by the playlist manager. In that case
     * onStop saves the playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * accentColor tints the transport buttons and the time and title text; indicatorColor tints
     * shuffle and repeat when they are off. Both keep this starting value until applyThemeColor
     * replaces them.
     */
    private int accentColor = -536870913,
            indicatorColor = -536870913;

    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop.
     * bindRequested is true from bindService until onStop, so onStart never binds twice while a
     * bind is pending. The remaining flags switch context menu entries and the share action on.
     */
    private boolean serviceBound = false,
            bindRequested = false,
            cacheBound,
            ringtoneEnabled = true,
            notificationEnabled = true,
            alarmEnabled = true,
            shareEnabled = true,
            shareActionEnabled = true;

    /**
     * Text last given to setTrackTitle, kept even when the title view is missing. The receivers
     * and updateControls compare it with the no_track string to decide whether a real title is
     * showing.
     */
    private String statusText;

    /**
     * Auto-play requests from the launch intent; autoPlayTrack is the index from the AutoPlayTrack
     * extra, or -1. Whichever of refreshList or onServiceConnected first has both a playlist and a
     * service consumes them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Whether the refresh option is kept in the menu; it is set for expandable playlists.
     */
    private boolean refreshNeeded;

    /**
     * Set when startRefreshSpinner runs before the menu exists; onCreateOptionsMenu then starts
     * the spinner. The flag is also saved across recreation.
     */
    private boolean progressStartPending;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver is non-null exactly while it is registered, from onStart to onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Service instances taken from the binders in the two ServiceConnections. audioService is null
     * before connection and after onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheApi cacheCallback;

    /**
     * Views cached on first lookup. onStop nulls titleView and seekBar, and playTrack nulls
     * titleView, so the next use looks them up again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Set in onCreate. Later code, including the receivers, dereferences recyclerView without a
     * null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Content view of the track info dialog. It is inflated in onCreateDialog and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The refresh menu item, or null before the menu is built or when refresh was removed. When it
     * is null, startRefreshSpinner defers through progressStartPending.
     */
    private MenuItem refreshItem;

    /**
     * The list this screen shows. It may be replaced by a playlist from the manager, or by the
     * service's own instance when both describe the same playlist.
     */
    private Playlist playlist;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retaining;

    /**
     * Visibility to apply on the blinker's next tick; it is flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so its posts run on the main thread. showTrackInfo and
     * onPrepareDialog use it to work on dialogs outside the current call.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Mirrors AudioService broadcasts into the controls. Every broadcast is dropped while the
     * service holds another playlist, so playback started from another screen never changes this
     * one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isCurrentPlaylistActive()) {
                return;
            }

            if ("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.STATE");
                intent.getIntExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or names no PlayerState.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Stopped rewinds the seek bar and time, shows Play and stops blinking.
                    // seekBar is looked up again because onStop clears the cached field.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // Clears a real track title but leaves the no_track placeholder in place;
                        // for example, after "Lecture 3" stops, the title goes blank.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // Preparing shows the upcoming track's title and the Pause button before any
                    // audio plays, and it resets the position to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    // updateControls reads duration and position from the service and starts
                    // progressUpdater while playing.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // A paused track blinks the current-time view until another state stops the
                    // blinker.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;

                    default:
                        break;
                }

                // Rows show per-track state, so every state change redraws the list. recyclerView
                // is set in onCreate, before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar's max, which
                    // updateControls sets from getDuration.
                    int pos = intent.getIntExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            }
            else if ("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string. Non-empty text while the service is
                // stopped becomes blank if a real title is showing, so a stopped player does not
                // show a fresh title. When no_track is showing, the new text replaces it.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title slot; a missing message leaves the title as it is.
                final String errorMessage = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result actions; both outcomes leave the
     * screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results. The loaded or expanded playlist is taken from
     * Audio628927_PlaylistManager.getCurrentPlaylist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Decides whether the new playlist is pushed into the service. It is not pushed when
            // there is no service or when the service holds a different playlist, so loading this
            // list never interrupts another playlist's playback. A service with no playlist does
            // receive it.
            boolean updateService = true;

            if ("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628927.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }

                // Modes are read before the playlist field is replaced, because getRepeatMode and
                // getShuffleMode fall back on the current playlist's modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio628927_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncWithService carries the service's current track and player state into
                    // the new list before the adapter shows it.
                    syncWithService(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded list, with the modes just applied, back through the
                    // manager.
                    savePlaylist();

                    // updateService can only still be true here when audioService was non-null
                    // above.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updateControls();

                    // Restarts the paused-time blink, since the controls were just refreshed.
                    if (audioService != null && isCurrentPlaylistActive()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was found, so the list is built by expanding the resource
                // arrays instead.
                expandPlaylist();
            }
            else if ("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628927.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, but without saving, since expandPlaylist asks the
                // manager to save after expanding, and without updateControls. The spinner stops
                // whether or not a playlist came back.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio628927_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                stopRefreshSpinner();
            }
            else if ("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628927.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws IllegalArgumentException for a name that matches
                // no constant. Only ERROR_EXPANDING has an effect, which is to stop the spinner.
                String status = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.STATUS");

                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with the files on disk and with the player on a background thread,
     * returning Boolean true when any record changed; onPostExecute then redraws the list.
     * activity must be assigned before execute, since doInBackground dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio628927 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            // Without a playlist or a cache service nothing is checked and false is returned.
            if (activity.playlist != null && activity.cacheService != null) {
                // Network state is sampled once per run, and every item in the loop uses the same
                // values.
                boolean wifi = NetworkState.isWifi();
                boolean networkAvailable = NetworkState.isConnected();
                String trackUri;
                CacheItem cacheItem;

                if (activity.audioService != null) {
                    // When the service plays another playlist, AudioItem.empty() stands in for its
                    // current item, and the isCurrentPlaylist checks below skip every live-state
                    // update.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    CacheItem.CacheState state;
                    boolean isCurrentTrack;
                    int count = activity.playlist.size();

                    // The loop also stops early once the task is cancelled, for example by onStop.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem == null) {
                            continue;
                        }

                        trackUri = audioItem.uri;
                        isCurrentTrack = audioItem.isSameAs(currentItem);

                        // Items without a cache record skip this reconciliation but can still get
                        // a play state below.
                        if (activity.cacheService.hasItem(trackUri)) {
                            cacheItem = activity.cacheService.getCacheItem(trackUri);

                            // A flagged entry whose file is gone, or that is checked off Wi-Fi,
                            // loses its flag.
                            if (cacheItem.flagged) {
                                if (!(wifi && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setItemFlag(trackUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifi && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(trackUri, true);
                                }
                                else {
                                    activity.cacheService.setItemState(trackUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            state = cacheItem.state;

                            // Queued downloads start only with a network connection, and only for
                            // downloadable, non-live items.
                            if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.playbackType.isLive()) {
                                    activity.cacheService.download(audioItem.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    (!isCurrentPlaylist || !isCurrentTrack)) {
                                activity.cacheService.setItemState(trackUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Only the service's current track in this playlist gets its live state
                        // written.
                        if (!isCurrentPlaylist || !isCurrentTrack) {
                            continue;
                        }

                        // Playing maps to STREAMING or PLAYING and paused maps to PAUSED; any
                        // other player state writes nothing.
                        if (activity.audioService.isPlaying()) {
                            state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
                                    CacheItem.CacheState.PLAYING;
                        }
                        else if (activity.audioService.isPaused()) {
                            state = CacheItem.CacheState.PAUSED;
                        }
                        else {
                            continue;
                        }

                        activity.cacheService.setItemState(trackUri, state);
                        changed = true;
                    }
                }
                else {
                    // Service is not yet bound.
                    int count = activity.playlist.size();

                    // Without a service, only the flag and DOWNLOADED checks run: no download
                    // starts and no play state is written.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem == null) {
                            continue;
                        }

                        trackUri = audioItem.uri;

                        if (activity.cacheService.hasItem(trackUri)) {
                            cacheItem = activity.cacheService.getCacheItem(trackUri);

                            // Here a flagged record that is still cached is the one case that
                            // skips the change count; every other path through this block counts
                            // as a change.
                            if (cacheItem.flagged) {
                                // Is the file cached?
                                if (wifi && activity.cachedFileExists(cacheItem.fileName)) {
                                    // Yes
                                    continue;
                                }

                                // No
                                activity.cacheService.setItemFlag(trackUri, false);
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Is the file cached?
                                if (wifi && activity.cachedFileExists(cacheItem.fileName)) {
                                    // Yes
                                    activity.cacheService.setItemFlag(trackUri, true);
                                }
                                else {
                                    // No
                                    activity.cacheService.setItemState(trackUri, CacheItem.CacheState.NONE);
                                }
                            }
                            else {
                                continue;
                            }

                            changed = true;
                        }
                    }
                }
            }

            // Autoboxed to Boolean, the type onPostExecute casts to.
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;

            // A cancelled task, or a run with no changes, leaves the list as it is.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Returns false for a missing cache service or a null or empty name. Otherwise it returns
     * whether a file exists at the path the cache service builds for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Negative positions are ignored; any other position starts that track through playTrack.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the track's menu only for a valid position, so an invalid one yields an empty menu.
     * Each entry carries the position as its item id. A null item at a valid index gets the
     * generic header and no Track info entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            // Get the menu item
            final AudioItem item = playlist.getItem(position);

            // Build the menu
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(contextMenuTrackInfo, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered on phones only. setRingtone rejects the ringtone type on
            // other devices as well.
            if (ringtoneEnabled && isCellularPhone()) {
                menu.add(contextMenuRingtone, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(contextMenuNotificationSound, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(contextMenuAlarmSound, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(contextMenuShare, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the share line. With a title, the fields that are present follow in parentheses:
     * title "Talk", artist "Ali", no album and year "2010" give "Talk (Ali, 2010)", plus a space
     * and the URI when the item is shareable. Without a title, the URI alone is used. The result
     * is always passed through the listening_to format, so a null item gives that format applied
     * to an empty string.
     */
    private String getShareText(AudioItem item) {
        String shareText = "";

        if (item != null) {
            String trackTitle = item.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
                boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean haveYear = trackYear != null && trackYear.length() > 0;

                shareText = trackTitle;

                if (haveArtist || haveAlbum || haveYear) {
                    shareText += " (";

                    if (haveArtist) {
                        shareText += trackArtist;
                        if (haveAlbum) {
                            shareText += ", ";
                            shareText += trackAlbum;
                        }
                        if (haveYear) {
                            shareText += ", ";
                            shareText += trackYear;
                        }
                    }
                    else if (haveAlbum) {
                        shareText += trackAlbum;
                        if (haveYear) {
                            shareText += ", ";
                            shareText += trackYear;
                        }
                    }
                    else if (haveYear) {
                        shareText += trackYear;
                    }

                    shareText += ")";
                }

                if (item.isShareable()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText += item.uri;
                }
            }
            else {
                String itemUrl = item.uri;

                if (itemUrl != null && itemUrl.length() > 0) {
                    shareText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, shareText);
    }

    /**
     * Check for and request (if necessary) permission to write external storage, then set a ringtone
     *
     * @param permType Request code used in onRequestPermissionsResult(): 1 ringtone,
     *  2 notification sound, 3 alarm sound
     * @param item The item's index
     */
    private void checkStoragePermissionThenSetRingtone(int permType, int item) {
        final String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

        // Stored first, because the rationale dialog and the permission result arrive later and
        // need both values.
        pendingPermType = permType;
        pendingRingtoneItem = item;

        if (ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the confirm dialog explains it first.
            // OK requests the permission with pendingPermType as the request code; Cancel or
            // dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio628927.this, permissions, pendingPermType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermType = -1;
                                pendingRingtoneItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermType = -1;
                        pendingRingtoneItem = -1;
                    }
                });
            }
            else {
                // The result arrives in onRequestPermissionsResult, which calls setRingtone with
                // pendingRingtoneItem.
                ActivityCompat.requestPermissions(this, permissions, permType);
            }
        }
        else {   // permission granted
            // Ring types: 1 ringtone, 2 notification sound, 4 alarm sound
            switch (permType) {
                case requestWriteExternalStoragePermissionForRingtone:
                    setRingtone(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case requestWriteExternalStoragePermissionForNotificationSound:
                    setRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case requestWriteExternalStoragePermissionForAlarmSound:
                    setRingtone(item, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared after a direct set, so a later onActivityResult cannot replay it.
            pendingPermType = -1;
            pendingRingtoneItem = -1;
        }
    }

    /**
     * Asks the manager to load the saved playlist file; it replies with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED. Callers pass DateUtils.DAY_IN_MILLIS, or 0 from onCreate while track
     * info is pending.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628927.PlaylistManager.action.LOAD", null, this, Audio628927_PlaylistManager.class);

        intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.FILENAME", "Audio628927_playlist.json");
        intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Shows the track info dialog on the UI thread.
     *
     * @param requestedItem The requested item
     * @param icyResponse The metadata for that item, or StreamMetadata.empty() if there is none
     */
    void showTrackInfo(final AudioItem requestedItem, final StreamMetadata icyResponse) {
        // Clearing these marks the fetch as finished, so onSaveInstanceState stops saving
        // GettingTrackInfo.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler == null) {
            return;
        }

        // All dialog and field work is posted to the main thread, so this method can be called
        // from a task's callback on any thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(showDialog_GettingTrackInfo);

                // Only the StreamMetadata.empty() instance itself, compared by reference, or a null
                // response, counts as "no metadata".
                if (icyResponse == null || icyResponse == StreamMetadata.empty()) {
                    trackInfoTitle = requestedItem.title;
                    trackInfoShoutcast = "";
                }
                else {
                    String newline = System.getProperty("line.separator");

                    if (icyResponse.getSongTitle().length() > 0) {
                        // The stream's song title goes under the item title after a blank line;
                        // for example, "Radio Kajian", then a blank line, then "Live talk".
                        trackInfoTitle = requestedItem.title + newline + newline + icyResponse.getSongTitle();
                    }
                    else {
                        trackInfoTitle = requestedItem.title;
                    }

                    // Listener statistics, one per line, follow an online or offline status line;
                    // the last line has no trailing separator.
                    trackInfoShoutcast = getString(icyResponse.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + newline;
                    trackInfoShoutcast += getString(R.string.metadata_current_listeners, icyResponse.currentListeners, icyResponse.uniqueListeners) + newline;
                    trackInfoShoutcast += getString(R.string.metadata_peak_listeners, icyResponse.peakListeners) + newline;
                    trackInfoShoutcast += getString(R.string.metadata_max_listeners, icyResponse.maxListeners) + newline;
                    trackInfoShoutcast += getString(R.string.metadata_bitrate, icyResponse.bitrate);
                }

                // Artist, album and year are always blank on this path, so onPrepareDialog hides
                // those sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = requestedItem.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                // showDialog creates the dialog through onCreateDialog on first use, then
                // onPrepareDialog copies these fields into it.
                showDialog(showDialog_TrackInfo);

                hasNewHtml(requestedItem.uri);
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Back presses
     * and outside taps go to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of Play and Pause. Pause appears only when it is requested and this
     * screen's playlist is the service's; for example, visible true while another playlist plays
     * still shows Play.
     */
    private void updatePlayPauseButtons(boolean visible) {
        boolean playVisible;
        boolean isCurrentPlaylist;
        boolean pauseVisible;

        isCurrentPlaylist = isCurrentPlaylistActive();
        visible &= isCurrentPlaylist;
        playVisible = !visible;
        pauseVisible = visible;

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playVisible) {
                playButton.setVisibility(View.VISIBLE);
            }
            else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (pauseVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with accentColor; other modes restore the
     * shuffle icon in indicatorColor. A missing button leaves nothing to do.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button == null) {
            return;
        }

        switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to this playlist, shuffling it for SHUFFLE, and to the service's playlist.
     * It then updates the indicator, saves the choice and shows the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        Playlist servicePlaylist;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        servicePlaylist = audioService == null ? null : audioService.getPlaylist();

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is shuffled only when it lacks the same tracks as this playlist or
            // this playlist is null, so a list sharing this playlist's tracks is not shuffled a
            // second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null ? true : !servicePlaylist.containsSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // commit writes synchronously, so the next getShuffleMode reads the new value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon, while OFF and unknown modes use the plain icon in
     * indicatorColor. ALL_TRACKS ends tinted with accentColor, set by its last setColorFilter
     * call.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);

        if (button == null) {
            return;
        }

        switch (mode) {
            case OFF:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(DisplayUtils.getThemeColor(this, R.attr.colorPrimary));
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Pushes the mode to the service and to this playlist, updates the indicator, saves
     * REPEAT_MODE and shows the optional toast. Each step is skipped when its target is null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * True for a non-null URL other than lastFailedUrl: a new stream URL gives true, and the URL
     * stored in lastFailedUrl gives false.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Makes the given playlist match the service's current track and player state, then installs
     * it in the service. Callers assign the playlist field to the same list before calling, and
     * the isEqualTo check compares against that field.
     */
    private void syncWithService(Playlist playlistToSync) {
        if (audioService == null || playlistToSync == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            Playlist.checkState();

            // When the lists differ but describe the same playlist, the current track is carried
            // over. When they describe different playlists, the method returns without touching
            // the service.
            if (!servicePlaylist.isEqualTo(playlist)) {
                if (!servicePlaylist.isSameAs(playlistToSync)) {
                    return;
                }

                int currentTrack = servicePlaylist.getCurrentIndex();
                AudioItem keepItem;

                // The service list's index is trusted only when its item is the service's current
                // item. Otherwise that item is searched in the new list, first as an item, then by
                // URI: for example, index -1 while playing URI U, which sits at 5 in the new list,
                // gives index 5.
                if (currentTrack == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                    keepItem = audioService.getCurrentItem();

                    if (keepItem != null) {
                        currentTrack = playlistToSync.indexOf(keepItem);
                        if (currentTrack == -1) {
                            currentTrack = playlistToSync.indexOf(keepItem.uri);
                        }
                    }
                    else {
                        currentTrack = -1;
                    }
                }

                // An index that was not found (-1) leaves the new list's own current index.
                if (playlistToSync.isValidIndex(currentTrack)) {
                    playlistToSync.setCurrentIndex(currentTrack);
                }
            }

            playlistToSync.playerState = audioService.getPlayerState();
        }

        // Also reached when the service had no playlist, so a fresh service receives this one.
        audioService.setPlaylist(playlistToSync);
        audioService.trackIndex = 0;
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text == null || text.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * -1 asks for the accent from the toolbar theme style; when that theme attribute is missing,
     * accentColor keeps its previous value. indicatorColor then comes from blendColor of the
     * toolbar style and the accent, or equals the accent when there is no theme.
     */
    private void applyThemeColor(int themeColor) {
        int themeRes;

        if (themeColor == -1) {
            themeRes = DisplayUtils.resolveThemeRes(this, R.attr.toolbar_theme);

            if (themeRes != 0) {
                themeColor = DisplayUtils.getAccentFromStyle(DisplayUtils.getThemeStyle(this, themeRes));

                accentColor = themeColor;
            }
        }
        else {
            accentColor = themeColor;
        }

        indicatorColor = accentColor;
        themeRes = DisplayUtils.resolveThemeRes(this, R.attr.toolbar_theme);

        if (themeRes != 0) {
            indicatorColor = DisplayUtils.blendColor(DisplayUtils.getThemeStyle(this, themeRes), accentColor);
        }

        // Tints each control that exists in the layout; missing views are skipped.
        ImageView button;

        button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        button = (ImageView)findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * ringType must be a ringtone, notification or alarm type, because the error messages use
     * getRingtoneTypeName. Checks run in order: storage, playlist, item, stream, then phone for the
     * ringtone type.
     */
    private void setRingtone(int item, int ringType) {
        // Be sure external storage is mounted
        if (!isExternalStorageMounted()) {
            // Each check shows a long toast and stops; getRingtoneTypeName fills in the sound
            // type's name.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Is there a playlist?
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Is the item valid?
        AudioItem audioItem = playlist.isValidIndex(item) ? playlist.getItem(item) : null;

        // The isValidIndex check above keeps a reset -1 index, or an index from a list that has
        // since changed, from reaching getItem.
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // If it's a stream, it can't be used for a ringtone
        if (audioItem.playbackType.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Don't accept a ringtone if device is not a cell phone
        if (!isCellularPhone() && ringType == RingtoneManager.TYPE_RINGTONE) {
            // Notification and alarm sounds pass on any device; only the ringtone type needs a
            // phone radio.
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The work is done by SetRingtoneService, whose outcome is broadcast to
        // SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);

        intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.SetRingtoneService.RINGTONE_TYPE", ringType);

        startService(intent);
    }

    /**
     * Looks the view up lazily, so calls made before the controls exist do nothing.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Moves the playlist cursor, then plays the row's item through the service. The item comes
     * from the adapter, which shows the same playlist; without an adapter or a service, only the
     * cursor moves. recyclerView must be set.
     */
    private void playTrack(int trackNo) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNo);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter == null ? null : (AudioItem)adapter.getItem(trackNo);

        if (audioItem == null || audioService == null) {
            return;
        }

        // The service gets this list and a reset before the play intent, so the TRACK_INDEX extra
        // refers to this list.
        audioService.setPlaylist(playlist);
        audioService.trackIndex = 0;
        audioService.resetPlayback(false);

        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

        playIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.TRACK_INDEX", trackNo);

        // Starting the service keeps it alive after this activity unbinds in onStop.
        startService(playIntent);

        titleView = null;

        // serviceBound can be false while audioService is still set after onServiceDisconnected.
        // Binding with the play intent lets onServiceConnected refresh the controls.
        if (!serviceBound) {
            bindRequested = true;
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            return;
        }

        updateControls();
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types used here have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * statusText is updated even when the title view is missing.
     */
    private void setTrackTitle(String titleString) {
        statusText = titleString;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(titleString);
        }
    }

    /**
     * Hands the manager an unexpanded playlist with the current modes and this class's name as its
     * id. It then sends EXPAND with the resource array ids and asks the manager to save
     * afterwards. The manager replies with PLAYLIST_EXPANDED or ERROR, and the spinner starts now
     * or once the menu exists.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628927.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio628927_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.name = "Audio628927/playlist_6";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();

        Audio628927_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628927_track_files);
        intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628927_track_titles);
        intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628927_track_descriptions);
        intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628927_track_types);

        intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.FILENAME", "Audio628927_playlist.json");
        intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Shows playlist in the list, then runs a pending auto-play once a service is bound.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as selection and context
            // listener; later calls only swap in the playlist.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio628927);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean samePlaylist;

            // An explicit track wins over autoPlayPending. Play starts only when the service is
            // stopped, or paused on another playlist, and either way the request is spent. For
            // example, autoPlayTrack 4 while the service plays another list does not play, and
            // autoPlayTrack resets to -1.
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // With no request pending there is nothing to reset. With no service or playlist,
                // the requests stay for onServiceConnected.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Named file shared by the mode preferences; the list position uses the activity's own
     * getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. loadRepeatModePref supplies OFF when nothing is stored, so the
     * playlist and service fallbacks run only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatModePref();

        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }

            if (audioService != null) {
                return audioService.getRepeatMode();
            }

            return Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleModePref();

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            return Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getPrefs();

        // valueOf throws IllegalArgumentException if the stored name matches no constant.
        return prefs == null ? null : Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences prefs = getPrefs();

        return prefs == null ? null : Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to the top when none is saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        // NO_POSITION, for example for an empty list or a row taller than the screen, is stored as
        // 0.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", position);

                // Also stores the playlist's player state name and current index next to the list
                // index.
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio628927_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static tracker with the "material" key.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * writing is now allowed, the pending request moves on to the storage-permission step;
     * otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // User granted or denied permission to write system settings
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermType != -1 && pendingRingtoneItem != -1) {
                    checkStoragePermissionThenSetRingtone(pendingPermType, pendingRingtoneItem);
                }
            }
            else {
                pendingPermType = -1;
                pendingRingtoneItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play, pause and stop go to the service as action
     * intents. Prev and next move the service when this playlist is playing, and otherwise move
     * only this list's cursor.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play installs this playlist in the service and plays its current index, or index 0 when
        // there is no playlist. Without a service, the tap does nothing.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                playIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex());

                playIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.PLAYER_TYPE", 0);

                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            // isCurrentPlaylistActive also guarantees that audioService is non-null here.
            if (isCurrentPlaylistActive()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

                startService(prevIntent);
            }
            else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isCurrentPlaylistActive()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                startService(nextIntent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns shuffle
            // off.
            Playlist.ShuffleMode mode = getShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The item id is the track position set in onCreateContextMenu. An id of -1 and unknown groups
     * go to the superclass; everything else is consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int selectedItem = menuItem.getItemId();

        if (selectedItem == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case contextMenuShare:
                if (!shareEnabled) {
                    break;
                }

                Intent intent = null;

                // A failed item lookup or a missing playlist shows a toast and starts no share
                // activity.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedItem);

                    if (audioItem != null) {
                        String shareText = getShareText(audioItem);

                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                        }

                        intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("text/plain");

                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }

                break;

            case contextMenuTrackInfo:
                // With no playlist, the selection is consumed without action. Otherwise the
                // progress dialog is shown, and onPrepareDialog starts the metadata fetch for
                // trackInfoItem.
                if (playlist == null) {
                    return true;
                }

                AudioItem item = playlist.getItem(selectedItem);

                if (item != null) {
                    trackInfoItem = item;
                    showDialog(showDialog_GettingTrackInfo);
                }

                break;

            // Ringtone, notification and alarm share one path: the system write-settings
            // permission first, then storage permission, then setRingtone. Each step stores the
            // request in the pending fields.
            case contextMenuRingtone:
                if (!ringtoneEnabled) {
                    break;
                }

                // Can we write system settings?
                if (canWriteSettings()) {
                    checkStoragePermissionThenSetRingtone(requestWriteExternalStoragePermissionForRingtone, selectedItem);
                }
                else {
                    requestWriteSettingsPermission(requestWriteExternalStoragePermissionForRingtone, selectedItem);
                }

                break;

            case contextMenuNotificationSound:
                if (!notificationEnabled) {
                    break;
                }

                // Can we write system settings?
                if (canWriteSettings()) {
                    checkStoragePermissionThenSetRingtone(requestWriteExternalStoragePermissionForNotificationSound, selectedItem);
                }
                else {
                    requestWriteSettingsPermission(requestWriteExternalStoragePermissionForNotificationSound, selectedItem);
                }

                break;

            case contextMenuAlarmSound:
                if (!alarmEnabled) {
                    break;
                }

                // Can we write system settings?
                if (canWriteSettings()) {
                    checkStoragePermissionThenSetRingtone(requestWriteExternalStoragePermissionForAlarmSound, selectedItem);
                }
                else {
                    requestWriteSettingsPermission(requestWriteExternalStoragePermissionForAlarmSound, selectedItem);
                }

                break;

            // Download with auto-play. It builds the play intent to be fired when the download
            // completes, carrying the track index, the playlist id, the manager action prefix, an
            // optional title, and a PendingIntent that reloads the playlist file.
            case contextMenuDownload:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedItem);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.playbackType.isLive()) {
                        // notificationId doubles as the play PendingIntent's request code.
                        int notificationId = RequestCodes.next();
                        Playlist downloadPlaylist = playlist;
                        String nowPlayingTitle = audioItem.title;

                        // Create PendingIntent to send to download service, specifying AUDIO play action
                        Intent downloadPlayActionIntent = new Intent("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.audio.action.PLAY", null, this, AudioService.class);

                        downloadPlayActionIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.TRACK_INDEX", selectedItem);
                        downloadPlayActionIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.PLAYER_TYPE", 0);

                        if (downloadPlaylist != null) {
                            downloadPlayActionIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.PLAYLIST_ID", downloadPlaylist.id);
                        }

                        downloadPlayActionIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.PLAYLIST_MANAGER_PREFIX", Audio628927_PlaylistManager.getActionPrefix());
                        if (nowPlayingTitle != null && !nowPlayingTitle.isEmpty()) {
                            downloadPlayActionIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.TITLE", nowPlayingTitle);
                        }

                        Intent playlistLoadActionIntent = Audio628927_PlaylistManager.createLoadIntent(this, "Audio628927_playlist.json");

                        downloadPlayActionIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadActionIntent, 0));

                        PendingIntent pendingDownloadIntent = PendingIntent.getService(this, notificationId, downloadPlayActionIntent, 0);

                        if (pendingDownloadIntent != null) {
                            // A bound cache service takes the request directly. Otherwise
                            // AudioCacheService is started with a DOWNLOAD intent carrying the
                            // same auto-play PendingIntent.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true, pendingDownloadIntent);
                            }
                            else {
                                // Start service to download audio file
                                Intent downloadIntent = new Intent("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.AUTOPLAY_INTENT", pendingDownloadIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            // Download without auto-play, through the bound cache service when there is one.
            case contextMenuStreamDownload:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedItem);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.playbackType.isLive()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FROM_URI", audioItem.uri);
                            // Two PendingIntents are built here, the playlist-load one and, below,
                            // the play one. Each gets its own RequestCodes.next() request code,
                            // because PendingIntents that differ only in extras are treated
                            // as the same intent. With a shared code, the second would overwrite
                            // the first.
                            downloadIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }

                break;

            case contextMenuStopDownload:
                // Needs a bound cache service; otherwise the choice is ignored.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(selectedItem);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;

            // Both entries start the track the same way.
            case contextMenuPlay:   // Fall through
            case contextMenuStream:
                playTrack(selectedItem);

                getEventName();
                getActivityTitleForAnalytics();

                break;

            case contextMenuPause:   {
                if (audioService == null) {
                    break;
                }

                // Pause applies only to an actionable item in the playlist the service is using;
                // otherwise the choice is ignored.
                boolean isValid = playlist != null;
                if (isValid) {
                    isValid = playlist.isSameAs(audioService.getPlaylist());

                    if (isValid) {
                        isValid = playlist.isItemActionable(selectedItem);
                    }
                }

                if (isValid) {
                    audioService.trackIndex = 0;
                    audioService.resetPlayback(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(serviceIntent);
                }
            }
            break;

            case contextMenuStop: {
                if (audioService == null) {
                    break;
                }

                // Same checks as pause, followed by the stop action.
                boolean isValid = playlist != null;
                if (isValid) {
                    isValid = playlist.isSameAs(audioService.getPlaylist());

                    if (isValid) {
                        isValid = playlist.isItemActionable(selectedItem);
                    }
                }

                if (isValid) {
                    audioService.trackIndex = 0;
                    audioService.resetPlayback(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(serviceIntent);
                }
            }
            break;

            case contextMenuResetPlaybackPosition: {
                if (audioService == null || playlist == null) {
                    break;
                }

                // For the service's current item, playback seeks to 0 and the saved progress is
                // cleared. For any other item, only the cache service's saved progress is cleared.
                // The list is redrawn when either happened.
                boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isItemActionable(selectedItem);
                boolean changed = false;

                if (isCurrentItem) {
                    audioService.trackIndex = 0;
                    audioService.resetPlayback(false);
                    audioService.seekTo(0);

                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(selectedItem), 0);
                    }

                    changed = true;
                }
                else if (cacheService != null) {
                    cacheService.setItemProgress(playlist.getUri(selectedItem), 0);
                    changed = true;
                }

                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

            case contextMenuDeleteCachedFile: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedItem);

                    if (audioItem != null) {
                        // Without a bound cache service, the delete is sent to AudioCacheService
                        // as a DELETE intent.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Sets up views and listeners, restores track-info and menu state, and reads the auto-play
     * extra. It then loads, builds or waits for the playlist before tinting the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio628927_activity_title);

        // Inflate the music controls
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its layout file.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();

            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Hook up the buttons
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // Required: later code dereferences recyclerView without checks.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppInfo.getThemeIndex(this);
        }

        // True while the track info dialog is shown or its data is still being fetched
        boolean trackInfoPending = false;

        // Restores dialog and menu state. trackInfoPending becomes true when the info dialog was
        // showing or a fetch was under way.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Restores the last title before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();

        if (launchIntent != null) {
            // AutoPlayTrack defaults to -1, meaning no track was requested.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file, with
        // maxAge 0 while track info is pending. Otherwise the playlist is built at once from the
        // resource arrays and shown.
        if (!Audio628927_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio628927_track_types, R.array.Audio628927_track_files);

            if (playlistExpandable) {
                // Load default playlist
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // Build the playlist from the resource arrays
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.name = "Audio628927/playlist_6";

                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Audio628927_track_files,
                        R.array.Audio628927_track_titles,
                        R.array.Audio628927_track_descriptions,
                        R.array.Audio628927_track_types);

                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();

                playlist = resourceBuilder.build();

                refreshList();
            }
        }
        else {
            // The manager is already loading or expanding, so its result arrives through
            // PlaylistManagerReceiver. A fresh start recomputes the flags; after recreation, the
            // restored ones stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio628927_track_types, R.array.Audio628927_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio628927_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Derives the colors from the theme; onToolbarSwatchReady may replace them later.
        applyThemeColor(-1);
    }

    /**
     * Called once per id until removeDialog. Later showDialog calls reuse the dialog, and only
     * onPrepareDialog runs again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;

        switch (id) {
            case showDialog_TrackInfo:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so
                                // onSaveInstanceState stops saving the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            case showDialog_GettingTrackInfo:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next request builds a fresh one. With no task running, cancelling
                        // only dismisses it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(showDialog_GettingTrackInfo);
                        }
                    }
                });

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share item is forced into the toolbar with its icon, or removed. The refresh item is
     * kept only when refreshNeeded, and a spinner requested earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressStartPending) {
                startRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the banner into the same container used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata fetch and drops the service reference; unbinding already happened
     * in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Items marked as unhandled are also passed to the superclass, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handledAlready = true;

        switch (menuItem.getItemId()) {
            // Refresh saves the scroll position first, so refreshList can restore it once the
            // expanded list arrives.
            case R.id.refresh:
                // Save the list position
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;

            // The shuffle items set the mode without a toast and still reach the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handledAlready = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handledAlready = false;
                break;

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The repeat items need a playlist; without one, they go to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handledAlready = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handledAlready = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handledAlready = false;
                }
                break;

            case R.id.share:
                String shareText = "";

                // With a track in the service, the text is "listening to" plus its title, unless
                // the title is the no_track text, then the URI when the item is shareable.
                // Otherwise this playlist's current item is formatted by getShareText. An empty
                // result falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (item.isShareable()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += item.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = getShareText(audioItem);
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                }

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            default:
                handledAlready = false;
        }

        return handledAlready ? true : super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the scroll position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retaining = false;
    }

    /**
     * Prepares the two track-info dialogs each time they are shown. For the progress dialog this
     * starts the fetch; for the info dialog it fills the views from the saved fields.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case showDialog_GettingTrackInfo:
                AudioItem audioItem = trackInfoItem;
                // With no item, the dialog is removed and a toast shown, posted so that it runs
                // after the current showDialog call completes.
                if (audioItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(showDialog_GettingTrackInfo);
                                Toast.makeText(Audio628927.this, R.string.no_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    break;
                }

                // Live items fetch HTML track info unless their URL is lastFailedUrl, in which
                // case the dialog opens at once with empty metadata.
                if (audioItem.playbackType.isLive()) {
                    if (hasNewHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        TrackInfoHtmlListener htmlListener = new TrackInfoHtmlListener(this, audioItem);
                        HtmlTrackInfoTask onlineMetadataTask = new HtmlTrackInfoTask(htmlListener);

                        trackInfoTask = onlineMetadataTask;
                        onlineMetadataTask.execute(audioItem.uri);
                    }
                    else {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }

                    break;
                }

                trackInfoItem = audioItem;
                TrackInfoMetadataListener metadataListener = new TrackInfoMetadataListener(this, audioItem);

                // Assets are opened from the playlist folder when one is set; for example, folder
                // "audio" and uri "a.mp3" give "audio/a.mp3".
                if (audioItem.isAsset()) {
                    AssetMetadataTask assetInfoTask = new AssetMetadataTask(metadataListener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String fileName = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;

                        if (folder != null && !"".equals(folder)) {
                            fileName = folder + "/" + fileName;
                        }

                        assetInfoTask.execute(getAssets().openFd(fileName));
                    }
                    catch (IOException e) {
                        // An asset that cannot be opened clears the fetch state and posts the
                        // failure runnable instead of starting a task.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoFailureRunnable(this, audioItem));
                        }
                    }
                }
                else {
                    // Other items are read by URI in a FileMetadataTask.
                    FileMetadataTask metadataTask = new FileMetadataTask(metadataListener);
                    trackInfoTask = metadataTask;
                    metadataTask.execute(audioItem.uri);
                }

                break;

            case showDialog_TrackInfo:
                // Skipped once the dialog was closed, or before its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView textView;
                View artistHeading, artistDivider, albumHeading, albumDivider, yearHeading, yearDivider, descriptionHeading, descriptionDivider, shoutcastDivider, shoutcastHeading;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // An empty title falls back to the track_has_no_title string.
                    textView.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);
                }

                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistDivider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Each optional section, with its heading and divider, is shown only when its text
                // is non-empty and hidden otherwise. Both branches set visibility because the same
                // dialog is reused for the next track.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                albumHeading = trackInfoView.findViewById(R.id.album_heading);
                albumDivider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                yearHeading = trackInfoView.findViewById(R.id.year_heading);
                yearDivider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // scrollTo is posted so that it runs after the new text is laid out, when
                        // the scroll range is known.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }

                break;

            default:
                break;
        }

    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes; an unknown
     * repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu = null;
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();

                item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int viewId;
                switch (mode) {
                    default:
                    case OFF: viewId = R.id.repeat_mode_off; break;
                    case ONE_TRACK: viewId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: viewId = R.id.repeat_mode_all; break;
                }

                item = subMenu.findItem(viewId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A granted result sets the stored item for the type matching the request code, and a denial
     * does nothing. The pending request is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case requestWriteExternalStoragePermissionForRingtone:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneItem, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case requestWriteExternalStoragePermissionForNotificationSound:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneItem, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case requestWriteExternalStoragePermissionForAlarmSound:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneItem, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermType = -1;
        pendingRingtoneItem = -1;
    }

    /**
     * For expandable playlists, an EXPANDED status re-expands from the resources and a SAVED
     * status reloads the saved file. Other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio628927_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated with retained state; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * GettingTrackInfo is stored only while a fetch is under way, and the scroll offset only while
     * the dialog shows. The other fields are always stored, even when null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        View scrollView;

        if (showingTrackInfo && trackInfoView != null) {
            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with a START intent once per start, registers the three receivers and
     * refreshes the controls, which show no track until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackType(this);

        // bindRequested stops a second bind while the first is pending; onStop clears both flags.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent startIntent = new Intent("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.audio.action.START", null, this, AudioService.class);

            startIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;

        if (audioReceiver == null) {
            filter = new IntentFilter("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.STATE_CHANGED");
            filter.addAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.NOW_PLAYING_TEXT_CHANGED");

            filter.addAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.POSITION_CHANGED");
            filter.addAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.TRACK_CHANGED");
            filter.addAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628927.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628927.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628927.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628927.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateControls();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds, unregisters and clears the cached views.
     */
    @Override
    public void onStop() {
        boolean playlistNeedsSaving;

        super.onStop();

        playlistNeedsSaving = playlistExpandable && !Audio628927_PlaylistManager.isSavingOrExpanding(this);
        if (playlistNeedsSaving) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbindService also covers a bind that is still pending. Both flags are reset so that the
        // next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * A toolbar color of -1 leaves the controls' background alone. The proposed accent goes
     * through applyThemeColor, where -1 again means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int proposedAccentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColor(proposedAccentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request permission to modify system settings
     *
     * @param permType Request code used once the permission is granted: 1 ringtone,
     *  2 notification sound, 3 alarm sound
     * @param item The item to assign a ringtone
     */
    private void requestWriteSettingsPermission(final int permType, final int item) {
        pendingPermType = permType;
        pendingRingtoneItem = item;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evtalia.ceramahUstadzDRFiranda.KajianIslam"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermType = -1;
                        pendingRingtoneItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermType = -1;
                pendingRingtoneItem = -1;
            }
        });
    }

    /**
     * The manager reads the playlist through its static setCurrentPlaylist, so the playlist is
     * handed over before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628927.PlaylistManager.action.SAVE", null, this, Audio628927_PlaylistManager.class);

        saveIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.FILENAME", "Audio628927_playlist.json");

        // Hand the current playlist to the manager
        Audio628927_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Each tick sets the current-time view to blinkVisible and then flips it, so the view
     * alternates between shown and hidden while paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops the blink and leaves the time visible. It does nothing until currentTimeView has been
     * looked up.
     */
    private void stopTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binding result for AudioService. On connect it refreshes the controls, reconciles the
     * service's playlist with this one, runs any pending auto-play and updates the mode
     * indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference whose get may return null; later steps check
            // audioService before using it.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();

            serviceBound = true;

            updateControls();

            if (audioService != null && isCurrentPlaylistActive()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service takes this playlist. A service already holding the same
                // playlist is adopted instead, so the activity, the adapter and the service share
                // one instance and its cursor. A different playlist is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.resetPlayback(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.trackIndex = 0;
                    audioService.resetPlayback(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Same precedence as refreshList: an explicit track first, then track 0 for
                // autoPlayPending. Both requests are spent here.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService stays set until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect it calls selectFile and startMergeAndDelete with the two cache file names; on
     * disconnect it clears cacheCallback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();

            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.startMergeAndDelete("Audio628927_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheCallback = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Whether the audio service is currently using this activity's playlist.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below Build.VERSION_CODES.M, writing settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as a phone; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only storage reports a different state and fails the check.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh item's action view. Without the item, the request is remembered in
     * progressStartPending for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressStartPending = false;
        }
        else {
            progressStartPending = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressStartPending = false;
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. With no service, or with
     * another playlist playing, everything resets to the no-track state. Otherwise the current
     * track's position and duration are shown, and the one-second progress updater starts while
     * playing.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service title replaces only a missing or placeholder title, so an error
                    // message set by a receiver stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();

                    // A -1 from getPosition or getDuration is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // User drags seek only while this playlist is playing, but they always update the
                // time label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Refreshes the seek bar and time once per second, re-posting itself while the service plays.
     * A missing service or seek bar ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            else {
                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                else {
                    // setProgress clamps the -1 to 0.
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Looks the view up lazily, like setCurrentTime.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }
}
