/*
 * Runs an audio playlist screen: it shows the tracks in a list, drives a bound audio service
 * through start-service intents, and keeps the transport buttons, seek bar and title in step with
 * that service's broadcasts. The playlist is either built directly from resource arrays or loaded,
 * expanded and saved by a separate playlist manager service that answers by local broadcast.
 * onCreate picks between those paths, onStart binds the audio service and registers the receivers,
 * the connection callback reconciles the screen's list with the service's list, and onStop saves,
 * unbinds and unregisters. Shuffle and repeat modes and the list scroll position persist in shared
 * preferences, and context-menu actions cover track info dialogs, sound settings behind permission
 * prompts, sharing and cache downloads.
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v7.app.AlertDialog;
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

/**
 * The playlist field is the screen's copy of the track list. The audio service may hold that same
 * list, an equal but separate instance, or an unrelated list, so handlers such as onClick,
 * updatePlaybackUi and AudioServiceReceiver first test isSameAs before sending commands or drawing
 * state. Button clicks, row selection and row context menus arrive through the three implemented
 * listener interfaces.
 */
public class Audio628891 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextListener {

    private static boolean firstResume = true;
    /**
     * Theme index looked up once in onCreate while still -1; it selects the app name used as
     * fallback share text.
     */
    int themeIndex = -1;

    /**
     * Static, so shared by every instance of this screen; isParentReachable asks it with the
     * "material" key on each call.
     */
    private static AndromoActivity.ParentReachability navChecker = new AndromoActivity.ParentReachability();

    private boolean retainedOnConfig = false;

    /**
     * Background for the music controls bar, set only when onToolbarSwatchReady receives a colour
     * other than -1.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent. It is saved
     * across recreation and compared with the no_track string to decide whether a service title
     * may replace what is shown.
     */
    private String statusText;

    /**
     * Set when the audio service connection arrives and cleared in onDestroy;
     * onServiceDisconnected leaves it in place and only clears serviceBound.
     */
    private AudioService audioService;

    /**
     * On connection the controls are redrawn, then the playlists are reconciled: a service with no
     * list takes this screen's list, a service holding the same list lends its instance to the
     * screen, and a service holding another list is left alone. A pending auto-play request is
     * carried out here, and the shuffle and repeat indicators are redrawn last.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is read through the binder's serviceReference. Every use below checks
            // audioService for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            // A service that is already paused on this screen's list starts the blinking time
            // label straight away.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    startProgressBlink();
                }
            }

            // Reconciling needs a screen playlist; while it is still loading,
            // PlaylistManagerReceiver hands the list over through syncServicePlaylist instead, and
            // refreshList performs the auto-play once the list arrives.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no list or an empty one takes this screen's list, followed by the
                // same trackIndex reset and resetPlayback(false) call that playTrackAt makes.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.resetPlayback(false);
                } else if (playlist.isSameAs(serviceList)) {
                    // When both describe the same playlist, the screen switches to the service's
                    // instance so the rows and buttons show the current index and player state the
                    // service keeps; the adapter is given that same instance.
                    playlist = serviceList;
                    audioService.trackIndex = 0;
                    audioService.resetPlayback(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // A specific track from the AutoPlayTrack extra wins over a pending start at the
                // first track. Both markers are cleared so a later reconnect does not start
                // playback again. Unlike refreshList, this path does not first check whether the
                // service is stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // getShuffleMode and getRepeatMode can fall back to the service's modes, so the
            // indicators are redrawn once the service is known.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When this reference is null, the download, queue and delete menu actions send intents to
     * AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheApi pendingLoader;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.startMergeAndDelete("Audio628891_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Local broadcast receivers created and registered in onStart and unregistered and nulled in
     * onStop; the null checks there keep each registered at most once while the screen is started.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * Background cache reconciliation task; onStop cancels it with interruption allowed.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and read by
     * onPrepareDialog to fill it and by onSaveInstanceState to take its scroll offset.
     */
    private View trackInfoView;
    private LocalBroadcastManager broadcastManager;

    /**
     * State of the track info dialog, written by showTrackInfo, the metadata callback and the
     * asset fallback, and saved in the instance bundle so a recreated screen can show the same
     * dialog again. showingTrackInfo is cleared when the dialog is dismissed by OK or by
     * cancelling.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose metadata the progress dialog is fetching. The result callback compares it by
     * identity with the item it was started for, so a result for a cancelled or replaced request
     * is dropped.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch, cancelled in onDestroy and when the progress dialog is cancelled.
     */
    InfoTask infoTask;
    /**
     * Stream address that hasNewSource compares against; saved and restored with the instance
     * bundle.
     */
    volatile String lastFailedUrl;

    /**
     * True when the track resource arrays need the playlist manager to expand them. In that case
     * onCreate loads through the manager, onRestart reloads or re-expands, and onStop saves the
     * list.
     */
    private boolean playlistExpandable = false;
    private boolean autoPlayPending = false;

    /**
     * Named preferences file holding the shuffle and repeat modes. The scroll row, player state
     * and current track keys are written through getPreferences instead, the file private to this
     * activity, not this named one.
     */
    private static final String PREFS_NAME = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioActivity";
    private static final String SHUFFLE_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    private static final String STATE_PREF = "playerState";
    private static final String LIST_INDEX_PREF = "listIndex";
    private static final String PLAYLIST_INDEX_PREF = "currentTrack";

    /**
     * File the playlist manager loads from, saves to and expands into for this screen.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio628891_playlist.json";

    /**
     * Context-menu group ids. RINGTONE, NOTIFICATION and ALARM also serve as permission request
     * codes, so onRequestPermissionsResult can tell the three sound types apart; the menu item id
     * carries the row position.
     */
    private static final int RINGTONE_MENU_GROUP = 1;
    private static final int NOTIFICATION_MENU_GROUP = 2;
    private static final int ALARM_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int TRACK_INFO_DIALOG_GROUP = 6;
    private static final int PREDOWNLOAD_MENU_GROUP = 11;
    private static final int QUEUE_MENU_GROUP = 12;
    private static final int CANCEL_MENU_GROUP = 13;
    private static final int PLAY_MENU_GROUP = 14;
    private static final int AUDIOCACHE_PLAY_MENU_GROUP = 15;
    private static final int AUDIOCACHE_PAUSE_MENU_GROUP = 16;
    private static final int AUDIOCACHE_STOP_MENU_GROUP = 17;
    private static final int AUDIOCACHE_SKIPBACK_MENU_GROUP = 18;
    private static final int DELETE_MENU_GROUP = 19;

    /**
     * Ids of the managed dialogs shown with showDialog and built in onCreateDialog.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_INFO_DIALOG = 3;

    /**
     * Request code for the system write-settings screen, handled in onActivityResult apart from
     * the group ids that go to requestPermissions.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // One day in milliseconds
    private static final long PLAYLIST_MAX_AGE_MILLIS = DateUtils.DAY_IN_MILLIS;

    /**
     * Sound group and row position remembered while a permission prompt is open; -1 in either
     * means nothing is pending, and onActivityResult resumes only when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlaybackType playbackType = PlaybackType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * One toast reused by showToast, so a new message replaces the text of the same toast.
     */
    private Toast toast = null;

    /**
     * The refresh action item exists only after onCreateOptionsMenu. A request to animate before
     * that sets refreshAnimating, which the menu code honours later and which survives recreation
     * through the bundle.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;

    /**
     * Screen's playlist; null until built in onCreate or delivered by the playlist manager.
     */
    private Playlist playlist;
    /**
     * Whether the options menu keeps the refresh item; set for an expandable list and restored
     * from the bundle.
     */
    private boolean needRefresh;

    /**
     * Default tint is white with alpha 0xdf, 223 of 255, about 87 percent opacity. accentColor
     * tints the transport controls, labels and active indicators, iconColor the inactive shuffle
     * and repeat indicators.
     */
    private int accentColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;

    /**
     * serviceBound tracks a live connection, bindRequested a bindService call whose connection may
     * not have arrived yet, so onStop unbinds in either case and onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Visibility switches for context and options menu entries; all start as true and none is
     * changed here.
     */
    private boolean showRingtone = true;
    private boolean showNotification = true;
    private boolean showAlarm = true;
    private boolean showShare = true;
    private boolean showShareAction = true;

    /**
     * View references looked up on first use. onStop clears titleView and seekBar and playTrackAt
     * clears titleView, so the next access finds them again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Phase of the blinking time label; the blinker applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted to
     * it may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means no auto-play.
     */
    private int autoPlayTrack = -1;

    // Toggles the current time label on and off while playback is paused
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Starting from false, the first tick hides the label and the next shows it;
                // hideProgressBlink forces it visible when blinking stops.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Started by updatePlaybackUi while playing, it copies the service position to the seek bar
     * and current-time label and reposts itself on the seek bar every 1000 ms. It stops
     * rescheduling once the service reports it is not playing, and does nothing without the
     * service or the seek bar.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none to report, and the label then
                    // reads "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private void startProgressBlink() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Named, app-private preferences for the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Only compares playlists via isSameAs. It does not check whether audio is actually playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        if (audioService != null) {
            final Playlist asPlaylist = audioService.getPlaylist();
            if (playlist != null && playlist.isSameAs(asPlaylist)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The runtime check is made from Build.VERSION_CODES.M on, the level that added
     * Settings.System.canWrite; older versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * True when no TelephonyManager is available or the phone type is anything but
     * PHONE_TYPE_NONE.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False for a null url and for the url held in lastFailedUrl; any other address counts as new,
     * so with lastFailedUrl unset every non-null url passes.
     */
    private boolean hasNewSource(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Needs the cache service to map a cache file name to a path; a null service or a null or
     * empty name gives false without touching the file system.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Stopping the blinker can leave the label in its hidden phase, so it is made visible
     * afterwards; nothing happens while the label view is unknown.
     */
    private void hideProgressBlink() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then zeroes the bar and the label.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return navChecker.isReachable(this, "material");
    }

    /**
     * A colour of -1 means none was supplied: the accent then comes from the toolbar theme style,
     * and keeps its previous value if the theme attribute does not resolve. The transport buttons
     * and the title and time labels get the accent, the shuffle and repeat indicators get
     * iconColor, and views missing from the layout are skipped.
     */
    private void applyThemeColors(int color) {
        ImageView imageView;
        TextView textView;

        if (color == -1) {
            int colorAttrId = DisplayUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (colorAttrId != 0) {
                accentColor = DisplayUtils.getAccentFromStyle(DisplayUtils.getThemeStyle(this, colorAttrId));
            }
        }
        else {
            accentColor = color;
        }

        // iconColor blends the toolbar style with the accent, and stays equal to the plain accent
        // when the toolbar theme attribute resolves to 0.
        iconColor = accentColor;
        int colorAttrId = DisplayUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (colorAttrId != 0) {
            iconColor = DisplayUtils.blendColor(DisplayUtils.getThemeStyle(this, colorAttrId), accentColor);
        }

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * A toolbar colour of -1 leaves the controls bar background unchanged, while the hamburger
     * colour still goes to applyThemeColors, where -1 again means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int hamburgerColor) {

        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(hamburgerColor);
    }

    /**
     * Builds an empty target playlist carrying the current shuffle and repeat modes and this
     * class's name as id, stores it in the manager's static slot, then starts the manager with an
     * EXPAND intent. PlaylistManagerReceiver stops the refresh animation begun here on
     * PLAYLIST_EXPANDED, or on an ERROR whose status is ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent msgIntent = new Intent("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628891.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio628891_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio628891/playlist_2";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();

        Playlist targetPlaylist = builder.build();
        Audio628891_PlaylistManager.setCurrentPlaylist(targetPlaylist);

        // The manager receives resource ids rather than the arrays themselves, plus the file to
        // save to once expansion is done.
        msgIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio628891_track_files);
        msgIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio628891_track_titles);
        msgIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio628891_track_descriptions);
        msgIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio628891_track_types);
        msgIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE_NAME);
        msgIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(msgIntent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved playlist file with the given maximum age. onCreate passes
     * 0 instead of one day when a track info dialog is being restored or a metadata request was
     * pending. PlaylistManagerReceiver adopts a PLAYLIST_LOADED result and answers
     * PLAYLIST_NOT_LOADED with an expansion.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent msgIntent = new Intent("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628891.PlaylistManager.action.LOAD",
                null, this, Audio628891_PlaylistManager.class);
        msgIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE_NAME);
        msgIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(msgIntent);
    }

    /**
     * The list reaches the manager through its static slot, which is filled before the SAVE intent
     * starts the service.
     */
    private void savePlaylist() {
        Intent msgIntent = new Intent("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628891.PlaylistManager.action.SAVE",
                null, this, Audio628891_PlaylistManager.class);
        msgIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE_NAME);
        Audio628891_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msgIntent);
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current list, then scrolls
     * to the saved row. With both a list and a connected service it also performs a pending
     * auto-play; without a service, onServiceConnected does it instead. Returns at once if the
     * recycler is not set up.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio628891));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playSame = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !playSame). A service already playing, or paused on this same list, is not
                // interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !playSame) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean playSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playSame) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * An existing menu item has its action view expanded now; otherwise refreshAnimating is set so
     * onCreateOptionsMenu expands it once the menu is built.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * The flag is cleared even with no menu item, so a stopped animation is not started later by
     * onCreateOptionsMenu.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // At both call sites the playlist field already holds newPlaylist. When the service list
        // differs from it by isEqualTo but is the same playlist by isSameAs, the new list's
        // current index is aligned with the track the service is on; a service holding an
        // unrelated list is left untouched by the early return.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is kept when it points at the service's current
                    // item. Otherwise that item is searched for in the new list, first as an item
                    // and then by uri: if index 3 no longer holds the playing track and the new
                    // list has it at 7, index becomes 7. No current item gives -1, and the index
                    // is applied only if isValidIndex accepts it.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state before it replaces the
                // service's list.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // A service with no list at all simply receives the new one. trackIndex is reset to 0
            // after setPlaylist here, as after every setPlaylist call in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * A missing key reads as OFF, while a stored name that is not a RepeatMode constant makes
     * valueOf throw IllegalArgumentException. Null is returned only when getPrefs gives no
     * preferences object.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String repeatModeString = settings.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(repeatModeString);
        }
        return null;
    }

    /**
     * Order is saved preference, then the screen list's mode, then the service's, then OFF.
     * Because the saved mode defaults to OFF, the later steps run only when getPrefs gives no
     * preferences object.
     */
    private Playlist.RepeatMode getRepeatMode () {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {

            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service and to the screen list, redraws the indicator and writes the
     * preference synchronously with commit. The options menu passes a null message, so only the
     * indicator button produces a toast.
     */
    private void setRepeatMode (Playlist.RepeatMode newMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIcon(newMode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Null and empty messages are ignored; the toast is created once with empty text and then
     * reused.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Mirrors getSavedRepeatMode: a missing key reads as SEQUENTIAL and an unknown stored name
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String shuffleModeString = settings.getString(SHUFFLE_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        return null;
    }

    /**
     * Same fallback order as getRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode () {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Choosing SHUFFLE reshuffles the screen list every time it is chosen, while choosing
     * SEQUENTIAL only sets the mode field without reordering here. The choice is then mirrored
     * into the service's list, drawn on the indicator, committed to preferences and announced when
     * a message is given.
     */
    private void setShuffleMode (Playlist.ShuffleMode proposed, String message) {

        if (playlist != null) {
            playlist.shuffleMode = proposed;
            if (proposed == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist asPlaylist = null;
        if (audioService != null) {
            asPlaylist = audioService.getPlaylist();
        }
        if (asPlaylist != null) {
            asPlaylist.shuffleMode = proposed;

            // The service's list is reshuffled only when containsSameTracks says it does not hold this
            // screen's tracks, so the same tracks are not shuffled twice.
            if (proposed == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !asPlaylist.containsSameTracks(playlist))) {
                asPlaylist.shuffle();
            }
        }

        updateShuffleIcon(proposed);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_PREF, proposed.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Checks run in order: storage mounted, playlist, item, not a live stream, then the ringtone
     * check on isPhoneDevice. Only then does SetRingtoneService start.
     */
    private void setRingtoneFromItem (int index, int type) {

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.playbackType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the sound type go to
                        // SetRingtoneService, which answers through the RINGTONE_SET and ERROR
                        // broadcasts SetRingtoneReceiver is registered for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * OK and Cancel share one listener that tells them apart by the button constant, and the
     * cancel listener covers the dialog being cancelled without a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Storage step of the sound-setting flow, after any write-settings check. The sound group and
     * position are stored first so the asynchronous prompt results can find them. With the
     * permission already held the sound is set at once and the pending pair cleared; otherwise a
     * rationale dialog or the system prompt runs, and onRequestPermissionsResult finishes with the
     * group id as request code.
     */
    private void requestRingtonePermission (int requestCode, int index) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
               != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code equals the requestCode argument, so the
                                // prompt result arrives under the same group id.
                                ActivityCompat.requestPermissions(Audio628891.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                                break;

                            // Any other value also clears the pending pair.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }, new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        }
        else {
            // A request code outside the three sound groups falls through the switch and only
            // clears the pending pair.
            switch (requestCode) {
                case RINGTONE_MENU_GROUP:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_MENU_GROUP:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_MENU_GROUP:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * statusText is written first, so the text survives even when the title view cannot be found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime (String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime (String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Only the three RingtoneManager sound types have names; any other value throws
     * IllegalArgumentException, which the callers here never pass.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when the caller reports playing
     * and the service also holds this screen's list, so a service playing another list leaves Play
     * showing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Takes live-stream metadata, or StreamMetadata.empty() when none is fetched, clears the
     * request state, then posts the dialog work to the main-thread handler. With metadata, the
     * song title follows the item title after a blank line: item "Station" and song "Song" give
     * "Station", an empty line, then "Song".
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_INFO_DIALOG);

                    // Null or the shared empty metadata shows only the item title and an empty
                    // stream text, which onPrepareDialog hides.
                    if (info == null || info == StreamMetadata.empty()) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");

                        trackTitle = (info.getSongTitle().length() > 0)
                            ? item.title + newline + newline + info.getSongTitle()
                            : item.title;

                        // Status reads online for any non-zero status and offline for 0; current
                        // and unique listeners, peak, maximum and bitrate follow on separate
                        // lines.
                        trackShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                            + getString(R.string.metadata_current_listeners,
                        info.currentListeners, info.uniqueListeners) + newline
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                            + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are emptied, which hides their sections in
                    // onPrepareDialog; the description comes from the item.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasNewSource(item.uri);
                }
            });
        }
    }

    /**
     * Builds the share text from an item's fields. With a title, non-empty artist, album and year
     * are added in brackets in that order, comma-separated: title "T" with artist "A" and year "Y"
     * gives "T (A, Y)", album "B" alone gives "T (B)". A shareable titled item gets its uri after
     * a space; without a title the uri alone is used, and a null item leaves the part empty before
     * it is wrapped in the listening_to format string.
     */
    private String buildShareText(AudioItem item) {

        String titleString = "";
        if (item != null) {
            String title = item.title;
            boolean hasTitle = title != null && title.length() > 0;
            if (hasTitle) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String moreString = title + " (";
                    if (hasArtist) {
                        moreString += artist;
                        if (hasAlbum) {
                            moreString += ", " + album;
                        }
                        if (hasYear) {
                            moreString += ", " + year;
                        }
                    } else if (hasAlbum) {
                        moreString += album;
                        if (hasYear) {
                            moreString += ", " + year;
                        }
                    } else {
                        moreString += year;
                    }
                    titleString = moreString + ")";
                } else {
                    titleString = title;
                }
                if (item.isShareable()) {
                    if (titleString.length() > 0) {
                        titleString += " ";
                    }
                    titleString += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    titleString = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, titleString);

    }

    /**
     * Moves the screen selection, hands the whole list to the service and starts it with a play
     * intent carrying the position; a started service keeps running after this screen unbinds. The
     * item comes from the adapter, so nothing is sent when the adapter does not resolve the
     * position or when the service is not yet connected. A held but unbound service is rebound
     * with the same intent; otherwise the controls refresh at once.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.resetPlayback(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Clearing the cached title view makes the next title update look it up again.
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Negative positions, such as the -1 RecyclerView uses for no position, are ignored.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The scroll row is saved on every pause so it survives leaving the screen.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainedOnConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedOnConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running metadata fetch with interruption allowed and drops the request and service
     * references before the base teardown.
     */
    @Override
    public void onDestroy() {

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * For an expandable list, returning to the screen rechecks the manager: an EXPANDED status
     * runs a new expansion and a SAVED status reloads the file with the one-day maximum age; any
     * other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus expandStatus = Audio628891_PlaylistManager.getStatus(this);
            if (expandStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (expandStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    /**
     * Inflates the music controls, wires the buttons and the list, restores the track info state
     * from the bundle and reads the auto-play extra. The playlist is then obtained: a list the
     * manager is already loading is awaited through its broadcast, an expandable list is requested
     * from the manager, and any other list is built directly from the four resource arrays and
     * shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio628891_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id from their own layout instead of taking
            // the stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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

        // The recycler has to exist in the layout, since playTrackAt, onClick and updatePlaybackUi
        // read its adapter directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean retainingPlaylist;

        retainingPlaylist = false;
        // themeIndex is -1 only on a fresh instance, so the lookup happens once per instance.
        if (themeIndex == -1) {
            themeIndex = AppInfo.getThemeIndex(this);
        }

        // Restores the dialog and title state that onSaveInstanceState wrote under the same keys.
        // A restored pending item marks a metadata request that was in flight, which later makes
        // the playlist load use a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                retainingPlaylist = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent; a non-negative value is played by refreshList or
            // onServiceConnected, whichever first finds both a list and a service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading, no new request is sent; the list comes with the
        // PLAYLIST_LOADED broadcast.
        boolean playlistLoading = Audio628891_PlaylistManager.isLoading(this);
        if (!playlistLoading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio628891_track_types, R.array.Audio628891_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // For example, a restored open dialog makes maxAge 0, while a plain start passes
                // the one-day age.
                long maxAge = (showingTrackInfo || retainingPlaylist) ? 0L : PLAYLIST_MAX_AGE_MILLIS;
                startPlaylistLoad(maxAge);
            } else {
                // A non-expandable list is built synchronously from the resources with the saved
                // modes, so it is ready before onStart binds the service.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio628891/playlist_2";
                builder = builder.withResources(this, R.array.Audio628891_track_files, R.array.Audio628891_track_titles,
                        R.array.Audio628891_track_descriptions, R.array.Audio628891_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // On a fresh start expandability is recomputed so the refresh item is offered; after
            // recreation the restored bundle values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio628891_track_types, R.array.Audio628891_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion already running keeps its refresh animation across recreation.
            if (Audio628891_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colours come from the theme until onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio628891_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Managed dialogs are built once per id and reused; onPrepareDialog refills them on every
     * showDialog, and removeDialog discards one so the next showDialog builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton){
                            // Both OK and cancelling clear the flag, so onSaveInstanceState stops
                            // recording an open dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

                break;
            case GETTING_INFO_DIALOG:

                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and forgets the pending
                // item; with no task running nothing changes and the dialog stays managed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_INFO_DIALOG);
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
     * TRACK_INFO_DIALOG fills five optional sections, artist, album, year, stream and description,
     * showing each heading, rule and text only when its text is non-empty. GETTING_INFO_DIALOG
     * starts the metadata fetch for pendingItem every time the progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG: {
                if (showingTrackInfo && trackInfoView != null) {

                    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {

                        String title = (trackTitle != null && trackTitle.length() > 0)
                            ? trackTitle
                            : getString(R.string.track_has_no_title);

                        view.setText(title);
                    }

                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    boolean showView = trackArtist != null && trackArtist.length() > 0;
                    if (showView) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    showView = trackAlbum != null && trackAlbum.length() > 0;
                    if (showView) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    showView = trackYear != null && trackYear.length() > 0;
                    if (showView) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    showView = trackShoutcast != null && trackShoutcast.length() > 0;
                    if (showView) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    showView = trackDescription != null && trackDescription.length() > 0;
                    if (showView) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The description's scroll offset, from the bundle or 0, is applied in
                            // a runnable posted to the scroll view, so it runs after the pending
                            // layout pass.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case GETTING_INFO_DIALOG: {

                // Three paths: live streams go to the HTML task, packaged assets to
                // AssetMetadataTask through a file descriptor, and other items to FileMetadataTask
                // with their uri.
                final AudioItem workingItem = pendingItem;
                if (workingItem != null) {

                    if (workingItem.playbackType.isLive()) {

                        // A live stream whose uri equals lastFailedUrl is shown at once with empty
                        // metadata instead of being fetched. A null uri also takes that path,
                        // because hasNewSource returns false for null.
                        if (hasNewSource(workingItem.uri)) {
                            // pendingItem is set again so a state save during the fetch still
                            // records the item.
                            pendingItem = workingItem;
                            final HtmlTrackInfoTask.DataListener metadataCallback = new TrackInfoDataListener(this, workingItem);
                            final HtmlTrackInfoTask htmlTrackInfoTask = new HtmlTrackInfoTask(metadataCallback);

                            infoTask = htmlTrackInfoTask;
                            htmlTrackInfoTask.execute(new String[] { workingItem.uri });
                        } else {
                            showTrackInfo(workingItem, StreamMetadata.empty());
                        }
                    } else {

                        pendingItem = workingItem;
                        // A result is taken only while pendingItem is still the item this request
                        // was made for, and the progress dialog is removed either way. Null
                        // metadata fields become empty strings, and a non-empty metadata title
                        // overrides the item title.
                        final ResultCallback metadataCallback = new ResultCallback() {
                            @Override
                            public void onResult(TrackInfo metadata) {
                                if (pendingItem == workingItem) {
                                    String title = workingItem.title;
                                    String artist = "";
                                    String album = "";
                                    String year = "";
                                    if (metadata != null) {
                                        artist = metadata.artist;
                                        if (artist == null) {
                                            artist = "";
                                        }
                                        album = metadata.album;
                                        if (album == null) {
                                            album = "";
                                        }

                                        String metadataTitle = metadata.title;
                                        if (metadataTitle != null && metadataTitle.length() > 0) {
                                            title = metadataTitle;
                                        }
                                        year = metadata.year;
                                        if (year == null) {
                                            year = "";
                                        }
                                    }

                                    trackTitle = title;
                                    trackArtist = artist;
                                    trackAlbum = album;
                                    trackYear = year;

                                    trackShoutcast = "";
                                    trackDescription = workingItem.description;

                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                    pendingItem = null;
                                    infoTask = null;
                                }
                                removeDialog(GETTING_INFO_DIALOG);
                            }
                        };

                        if (workingItem.isAsset()) {
                            final AssetMetadataTask metadataTask = new AssetMetadataTask(metadataCallback);
                            infoTask = metadataTask;
                            try {
                                String uri = workingItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // An asset path is relative to the playlist folder when one is
                                // set. For example, folder "audio" and uri "a.mp3" open
                                // "audio/a.mp3". A dialog restored before the playlist is back
                                // has no folder.
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uri);

                                metadataTask.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e) {
                                // A missing asset still yields a dialog, titled with the item
                                // title, or its uri when the title is empty, and with no metadata
                                // sections.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_INFO_DIALOG);
                                            String title = workingItem.title;
                                            trackTitle = (title != null && title.length() > 0)
                                                ? title
                                                : workingItem.uri;
                                            trackArtist = "";
                                            trackAlbum = "";
                                            trackYear = "";
                                            trackShoutcast = "";
                                            trackDescription = workingItem.description;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask metadataTask = new FileMetadataTask(metadataCallback);
                            infoTask = metadataTask;
                            metadataTask.execute(new String[] { workingItem.uri });
                        }
                    }
                }
                else {

                    // With nothing pending, for example a restore without an item, the progress
                    // dialog is removed on the next loop pass, with the failure toast.
                    if (handler != null) {
                        handler.post(new ShowTrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * The share item is pinned as an action with its icon when enabled. The refresh item stays
     * only when needRefresh is set, and an animation requested before the menu existed is started
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {

                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareActionItem != null) {
                    shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
                }

            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry matching the current mode each time the menu opens: SEQUENTIAL
     * checks "off" and any other shuffle mode "on"; repeat ALL_TRACKS maps to all, ONE_TRACK to
     * single and anything else to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode =  getShuffleMode();

                int menuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;

                item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode =  getRepeatMode();

                int menuItemId;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean isHandled = false;

        switch(item.getItemId()) {
        case R.id.goto_current_track:
            isHandled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        // Share text prefers the service: its track title inside listening_to unless it equals the
        // no_track text, plus the current item's uri when shareable. Without a service track the
        // screen list's current item goes through buildShareText, and if the text is still empty
        // the app name stands in.
        case R.id.share:
            isHandled = true;
            String text = "";

            if (audioService != null && audioService.hasTrack()) {
                String titleString = audioService.getTrackTitle();
                if (titleString != null && titleString.length() > 0 && !titleString.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, titleString);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = buildShareText(playlist.getCurrentItem());
            }

            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            break;

        // The scroll row is saved first so refreshList can restore it when the expanded list
        // arrives.
        case R.id.refresh:
            isHandled = true;

            saveListPosition();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            break;

        // Sends the service's own stop action; without a connection the item does nothing.
        case R.id.stop:
            isHandled = true;
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        // Repeat items count as handled only when a screen playlist exists; otherwise the base
        // class receives them too.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                isHandled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                isHandled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                isHandled = true;
            }
            break;
        }

        return isHandled || super.onOptionsItemSelected(item);
    }

    /**
     * SEQUENTIAL restores the plain shuffle drawable with the inactive colour; SHUFFLE keeps the
     * drawable and switches to the accent colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable, OFF and ALL_TRACKS use the plain one. OFF ends
     * with the inactive colour, the other two with the accent colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch(repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(DisplayUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Play, pause and stop become service intents once the service is connected. Previous and next
     * go to the service only when it holds this screen's list, and otherwise just move the list's
     * selection and redraw the rows. The indicators toggle shuffle and cycle repeat from OFF to
     * ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Play restarts the screen list in the service at its current index, or at 0
                // without a list; PLAYER_TYPE 0 matches the value onStart binds with.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;

                        Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        startIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        startIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.PLAYER_TYPE", 0);
                        startService(startIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // A true result from isCurrentPlaylistPlaying implies audioService is set, so its
            // action getters can be called directly.
            case R.id.prev:
                if (isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode repeat =  getRepeatMode();
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
            }
        }
    }

    /**
     * Adds nothing for an invalid position. Each entry's group id selects the action and its item
     * id carries the row position, which onContextItemSelected reads back; the ringtone entry also
     * needs a phone-capable device.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_DIALOG_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtone && isPhoneDevice()) {
                menu.add(RINGTONE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotification) {
                menu.add(NOTIFICATION_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarm) {
                menu.add(ALARM_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShare) {
                menu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id with the item id as row position; an item id of -1 goes straight
     * to the base class. The three sound groups pass the write-settings check first, then the
     * storage permission step.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (item.getItemId() != -1) {
            AudioItem audioItem;
            switch (item.getGroupId()) {
            // Stores the item and opens the progress dialog, whose onPrepareDialog starts the
            // fetch.
            case TRACK_INFO_DIALOG_GROUP:
                audioItem = (playlist != null) ? playlist.getItem(item.getItemId()) : null;
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(GETTING_INFO_DIALOG);
                }
                return true;
            case RINGTONE_MENU_GROUP:
                if (showRingtone) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(RINGTONE_MENU_GROUP, item.getItemId());
                    } else {
                        requestWriteSettingsPermission(RINGTONE_MENU_GROUP, item.getItemId());
                    }
                }
                return true;
            case NOTIFICATION_MENU_GROUP:
                if (showNotification) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(NOTIFICATION_MENU_GROUP, item.getItemId());
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_MENU_GROUP, item.getItemId());
                    }
                }
                return true;
            case ALARM_MENU_GROUP:
                if (showAlarm) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(ALARM_MENU_GROUP, item.getItemId());
                    } else {
                        requestWriteSettingsPermission(ALARM_MENU_GROUP, item.getItemId());
                    }
                }
                return true;
            case SHARE_MENU_GROUP:
                if (showShare) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(item.getItemId());
                        if (shareItem != null) {
                            String text = buildShareText(shareItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;
            // Downloads the track and then plays it: the play intent carries the track index,
            // playlist id, manager prefix, title and a pending load intent for the playlist file,
            // and is wrapped in a PendingIntent handed to the cache. Each PendingIntent gets its
            // own RequestCodes.next() code, since equal intents under the same code resolve to the
            // same PendingIntent. Live or non-downloadable items are ignored.
            case PREDOWNLOAD_MENU_GROUP:
                if (playlist != null) {
                    audioItem = playlist.getItem(item.getItemId());
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.playbackType.isLive()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.TRACK_INDEX",
                                item.getItemId());
                        playIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio628891_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio628891_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                        playIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // With a cache service reference the download is queued directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true and the play
                            // PendingIntent asks AudioCacheService for the same.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Queues a download without playing afterwards, under the same live and downloadable
            // checks.
            case QUEUE_MENU_GROUP:
                if (playlist != null) {
                    audioItem = playlist.getItem(item.getItemId());
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.playbackType.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            // Both play groups start the track exactly as tapping its row does.
            case PLAY_MENU_GROUP:
            case AUDIOCACHE_PLAY_MENU_GROUP:
                playTrackAt(item.getItemId());
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the service holds this screen's list and
            // isItemActionable accepts the row; otherwise the item is consumed without effect.
            case AUDIOCACHE_PAUSE_MENU_GROUP: {
                int position = item.getItemId();
                if (audioService != null && playlist != null) {
                    boolean isSameItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isItemActionable(position);
                    if (isSameItem) {
                        audioService.trackIndex = 0;
                        audioService.resetPlayback(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                return true;
            }

            case AUDIOCACHE_STOP_MENU_GROUP: {
                int position = item.getItemId();
                if (audioService != null && playlist != null) {
                    boolean isSameItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isItemActionable(position);
                    if (isSameItem) {
                        audioService.trackIndex = 0;
                        audioService.resetPlayback(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                return true;
            }

            // For the service's own list and an actionable row, the player seeks to 0 and the
            // stored cache progress is reset; in other cases only the stored progress is reset,
            // which needs the cache service. Rows are redrawn only when something changed.
            case AUDIOCACHE_SKIPBACK_MENU_GROUP: {
                boolean doSkipBack = false;
                int position = item.getItemId();
                if (audioService != null && playlist != null) {
                    boolean isSameItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isItemActionable(position);
                    if (isSameItem) {
                        audioService.trackIndex = 0;
                        audioService.resetPlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        doSkipBack = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        doSkipBack = true;
                    }
                    if (doSkipBack) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            // Deletes the cached file for the row's uri, directly or through a DELETE intent when
            // no cache service is held.
            case DELETE_MENU_GROUP:

                if (playlist != null) {
                    audioItem = playlist.getItem(item.getItemId());
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;

            // Cancelling needs the cache service; no intent is sent without it.
            case CANCEL_MENU_GROUP:

                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(item.getItemId());
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Write-settings step of the sound-setting flow, used when canWriteSettings is false. The
     * pending pair is stored, a dialog explains the request, and OK opens the system
     * write-settings screen for this package; onActivityResult then continues with
     * requestRingtonePermission. Cancel, cancelling the dialog and any other button clear the
     * pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evtalia.ceramahUstadzDRFiranda.KajianIslam"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        return;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    }
                }
            }, new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
            );
    }

    /**
     * The grant is read with canWriteSettings rather than from resultCode. When granted with a
     * pair pending the storage step runs, when refused the pair is dropped, and every request code
     * is also passed to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes are the sound group ids. An empty grantResults array counts as a refusal, and
     * the pending pair is cleared afterwards whatever the outcome, including for codes handed to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_MENU_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_MENU_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_MENU_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * pendingItem is written only when set, so a restore without it reads null. The dialog's
     * scroll offset is taken live from its scroll view while it is shown; otherwise the key is not
     * written and onCreate reads its default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Two states. With no service, or a service holding another list, the bar is disabled and
     * zeroed, both times read "0:00", the title becomes no_track, blinking stops and rows are
     * redrawn. Otherwise the bar is enabled and sized to the track, position and times are filled
     * in, the updater runs while playing, and user drags seek the service.
     */
    private void updatePlaybackUi() {

        // The seek bar is looked up fresh on each call, replacing the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideProgressBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A service title replaces the shown one only when no title view is cached, no
                    // text was set, or the no_track text is showing, so a title set by a broadcast
                    // stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    // Position and duration share units, since the duration becomes the bar's
                    // maximum; -1 from either shows "0:00".
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);

                    int duration = audioService.getDuration();
                    time = (duration != -1) ? TimeFormat.format(duration) : "0:00";
                    setTotalTime(time);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags act. The service seeks only while it still holds
                            // this screen's list, but the current-time label follows the thumb
                            // either way.
                            if (fromUser && audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Undoes onStart: an expandable list is saved unless the manager is already saving, the cache
     * task is cancelled, the service unbound, the three receivers unregistered and the cached
     * views dropped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio628891_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested covers a bind whose connection has not arrived, so that one is unbound
        // too; unbinding a connection that was never bound would throw IllegalArgumentException.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Binds the audio service with a START-action intent and BIND_AUTO_CREATE, which creates it if
     * needed without starting it, registers the audio, ringtone and playlist receivers with the
     * local broadcast manager, then draws the controls, which show the idle state until the
     * connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackType = PodcastPreferences.getPlaybackType(this);

        // Skipped while a connection is live or a bind is already pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent startIntent = new Intent("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {

            IntentFilter audioFilter = new IntentFilter("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter setFilter = new IntentFilter("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.SetRingtoneService.RINGTONE_SET");
            setFilter.addAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.SetRingtoneService.ERROR");
            setFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, setFilter);
            }
        }

        if (playlistReceiver == null) {

            IntentFilter playlistFilter = new IntentFilter("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628891.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628891.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628891.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628891.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Background pass that reconciles the cache's per-track flags and states with the network and
     * current playback, returning whether any row needs redrawing; onPostExecute then redraws on
     * the main thread. The activity field has to be set before execute, since doInBackground reads
     * the playlist and both services through it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio628891 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean needRedraw = false;
            if(currentPlaylist != null && activity.cacheService != null) {

                // Network state is read once per pass and applied to every row.
                boolean onWiFi = NetworkState.isWifi();
                boolean onNetwork = NetworkState.isConnected();

                if(activity.audioService != null) {

                    // When the service plays another list an empty item stands in as current, so
                    // no row matches it.
                    boolean currentIsPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem currentItem = currentIsPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    final int playlistSize  = activity.playlist.size();

                    for(int i = 0; i < playlistSize && !isCancelled(); ++i) {

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;
                        boolean matchesCurrent = audioItem.isSameAs(currentItem);

                        if(activity.cacheService.hasItem(uri)) {

                            final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                            // A flagged item keeps its flag only on Wi-Fi with its file present.
                            // An unflagged DOWNLOADED item becomes flagged under that same
                            // condition and otherwise drops to NONE.
                            if(cacheItem.flagged) {
                                if(!(onWiFi && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    needRedraw = true;
                                }
                            } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if(onWiFi && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                needRedraw = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // With a connection, QUEUED items that are downloadable and not live
                            // are sent to download; a PLAYING or STREAMING mark on a row that is
                            // not the service's current item becomes STOPPED.
                            if(onNetwork && cacheState == CacheItem.CacheState.QUEUED) {

                                if(audioItem.isDownloadable() && !audioItem.playbackType.isLive()) {
                                    activity.cacheService.download(audioItem.uri);
                                }

                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!currentIsPlaylist || !matchesCurrent)) {
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                needRedraw = true;
                            }
                        }

                        // The current row's state follows the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused, untouched otherwise.
                        if (currentIsPlaylist && matchesCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if(activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                }
                                needRedraw = true;
                            } else if(activity.audioService.isPaused()) {
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                needRedraw = true;
                            }
                        }
                    }
                }

                else {
                    // Without the audio service only the flag and downloaded-state rules apply;
                    // rows they skip cause no redraw.
                    final int playlistSize  = activity.playlist.size();
                    for(int i = 0; i < playlistSize && !isCancelled(); ++i) {

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;
                        if(!activity.cacheService.hasItem(uri)) {
                            continue;
                        }

                        final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                        if(cacheItem.flagged) {
                            if(onWiFi && activity.cachedFileExists(cacheItem.fileName)) {
                                continue;
                            }
                            activity.cacheService.setItemFlag(uri, false);
                        } else {
                            if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if(onWiFi && activity.cachedFileExists(cacheItem.fileName)) {
                                activity.cacheService.setItemFlag(uri, true);
                            } else {
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        needRedraw = true;
                    }
                }
            }

            else if(activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return needRedraw;
        }

        /**
         * A cancelled task or a missing recycler leaves the rows as they are.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean)result;
            if(!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Reads the activity-private preferences, defaulting to the first row.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt(LIST_INDEX_PREF, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Besides the scroll row, the screen list's player state name and current index are committed
     * to the activity-private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // With no row fully visible, 0 is stored instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREF, index);
                    if (playlist != null) {
                        editor.putString(STATE_PREF, playlist.playerState.name());
                        editor.putInt(PLAYLIST_INDEX_PREF, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current list, reapply the saved modes, sync it
     * into the service, refresh the rows and icons, and hand it to the service when isPlaying
     * held. LOADED also saves the list, redraws the controls and resumes blinking for a paused
     * track, while EXPANDED stops the refresh animation. NOT_LOADED starts an expansion, and an
     * ERROR with status ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistLoaded = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628891.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean playlistNotLoaded = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
            boolean playlistExpanded = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628891.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
            boolean playlistSaved = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628891.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);
            boolean playlistError = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628891.PlaylistManager.broadcast.ERROR".equals(action);

            if (playlistLoaded) {

                // isPlaying is computed against the old screen list before it is replaced: true
                // when the service has no list or holds the same one.
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null list from the manager leaves the screen unchanged.
                Playlist newList = Audio628891_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {

                    playlist = newList;

                    // The manager's list takes the modes from preferences, so the choice the user
                    // saved wins over whatever the list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updatePlaybackUi();

                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            startProgressBlink();
                        }
                    }
                }
            } else if (playlistNotLoaded) {
                expandPlaylist();
            } else if (playlistExpanded) {

                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio628891_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!playlistSaved && playlistError) {
                String statusName = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra has to name a PlaylistStatus constant; an unknown name
                    // makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            boolean done = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.SetRingtoneService.RINGTONE_SET".equals(action);
            boolean error = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.SetRingtoneService.ERROR".equals(action);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Acts only while the service holds this screen's list. STATE_CHANGED updates title, buttons,
     * seek bar and blinking per state and then redraws rows; POSITION_CHANGED moves the bar;
     * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!isCurrentPlaylistPlaying()) {
                return;
            }

            boolean stateChanged = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.STATE_CHANGED".equals(action);
            boolean positionChanged = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.POSITION_CHANGED".equals(action);
            boolean textChanged = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action);
            boolean trackChanged = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.TRACK_CHANGED".equals(action);
            boolean error = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.ERROR".equals(action);

            if(stateChanged) {
                String stateString = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.STATE");

                intent.getIntExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.PLAYER_TYPE", 0);

                // A missing STATE extra or an unknown name makes valueOf throw.
                AudioService.PlayerState newState = AudioService.PlayerState.valueOf(stateString);
                switch (newState) {
                    // Preparing shows Pause at once and zeroes the position, so the new track does
                    // not start from the old thumb.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        hideProgressBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped clears a real title but leaves the no_track text in place.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        hideProgressBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        hideProgressBlink();
                        break;
                    // Paused shows Play and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startProgressBlink();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if(positionChanged) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }

            else if(textChanged) {
                String titleString = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to no_track. While stopped, a non-empty text replaces a
                // real title with an empty string instead.
                if (titleString == null || titleString.length() == 0) titleString = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        titleString = "";
                    }
                }
                setTrackTitle(titleString);
            }

            else if(!trackChanged && error) {
                // An ERROR without a message leaves the title as it is.
                String titleString = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.ERROR_MESSAGE");
                if(titleString != null) {
                    setTrackTitle(titleString);
                }
            }
        }
    }

}
