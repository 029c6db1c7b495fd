/*
 * Shows a playlist of audio tracks in a RecyclerView under a bar of play, pause, previous, next,
 * shuffle and repeat controls, and leaves actual playback to AudioService, which it binds in
 * onStart and drives with startService intents that carry a track index. The playlist is either
 * built at once from string-array resources or, when expandable, loaded, expanded and saved in the
 * background by Audio628925_PlaylistManager, whose local broadcasts PlaylistManagerReceiver turns
 * into a new playlist field, a refreshed adapter and a handover to the service. Player broadcasts
 * reach AudioServiceReceiver and drive the seek bar, time labels, title text and a blinker that
 * flashes the time while paused. Shuffle and repeat choices are stored in shared preferences and
 * copied into both the local and the service playlist. Context-menu group ids pick per-track
 * actions: track info dialogs, setting a track as ringtone, notification or alarm sound after
 * permission checks, sharing, and cache downloads.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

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

public class Audio628925 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.OnTrackContextListener {
    /**
     * Keys in the named preferences file returned by getSharedPreferences(); each holds an enum
     * constant name that the load methods turn back with valueOf, so a stored name that no longer
     * matches a constant throws when read.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys in the per-activity file from getPreferences, not the named file above;
     * saveListPosition writes all three, while restoreListPosition reads back only the list index.
     */
    private static final String PREF_LAST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Bundle key for the AudioItem whose info fetch was still running when state was saved;
     * onCreate restores it into pendingItem.
     */
    private static final String SIS_GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String ANALYTICS_TYPE = "Audio";

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; preparing
     * DIALOG_GETTING_TRACK_INFO is what starts the metadata fetch, and the fetch result then opens
     * DIALOG_TRACK_INFO.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Stored playlist file name sent with every load, save and expand request, so all three act on
     * the same file.
     */
    private static final String PLAYLIST_ENCODED_FILENAME = "Audio628925_playlist.json";

    /**
     * Sentinel for themeIndex; onCreate asks AppInfo for the theme index only while the field
     * still holds this value.
     */
    private static final int THEME_NONE = -1;

    /**
     * Action of the intent onStart binds AudioService with.
     */
    private static final String ACTION_START_AUDIO_SERVICE = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.audio.action.START";

    /**
     * Sentinels stored in permissionRequestCode and permissionItemIndex when no sound request
     * waits for a permission answer; NO_TRACK also marks an absent position reported by the
     * service.
     */
    private static final int NO_PERMISSION_REQUEST = -1;
    private static final int NO_TRACK = -1;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * waiting sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * An opening intent may carry EXTRA_AUTO_PLAY_TRACK set to a track index to play it as soon as
     * both the playlist and the service exist; NO_AUTO_PLAY_TRACK means play nothing.
     */
    static final int NO_AUTO_PLAY_TRACK = -1;
    static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Cache file names given to AudioCacheService once its connection arrives: the first is
     * selected as the working file, the second is merged into it and then deleted.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String AUDIO_CACHE_ENCODED_FILENAME = "Audio628925_cache.dat";

    /**
     * Bundle keys for the track info dialog contents, its scroll offset, the refresh-menu flags
     * and the status text, written in onSaveInstanceState and read in onCreate.
     */
    private static final String SIS_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SIS_LAST_BAD7_HTML = "LastBad7Html";
    private static final String SIS_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SIS_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SIS_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SIS_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SIS_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SIS_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SIS_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SIS_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String SIS_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SIS_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SIS_STATUS_TEXT = "StatusText";

    private static boolean sPlaybackEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether up navigation
     * has a parent to go to.
     */
    private static ParentReachability NAV_HELPER = new ParentReachability();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;

    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady remembers a refresh animation asked for before the options menu
     * existed; needRefreshAction keeps the refresh item in the menu; playlistExpandable routes
     * loading through the playlist manager; retainingConfig is set when a configuration instance
     * is retained and cleared in onPause; playRequested asks for track 0 to play once playlist and
     * service are both present.
     */
    private boolean startProgressWhenReady, needRefreshAction,
        playlistExpandable, retainingConfig, playRequested;

    /**
     * Set only through cacheConnection; null until that connection arrives, so every use checks it
     * and most fall back to sending an intent to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * The list shown on screen; after onServiceConnected it may be the very same object the
     * service plays from, so changes to its index or modes are then seen by both.
     */
    private Playlist playlist;
    private AudioService audioService;

    // State to show when ready.
    boolean showingTrackInfo;
    /**
     * Track info dialog contents, filled by showTrackInfo or the tag-reading callback and read by
     * onPrepareDialog; they are kept across recreation so the dialog can be filled again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched and the task fetching it; both are cleared when a
     * result arrives, when the progress dialog is cancelled, or when opening the asset fails, and
     * onDestroy cancels a task still running.
     */
    AudioItem pendingItem;
    InfoTask pendingTask;
    /**
     * A live item whose uri equals this value skips the metadata request; it is carried across
     * recreation in the bundle, and volatile makes a write from another thread visible to the UI
     * thread.
     */
    volatile String lastFailedUrl;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; several paths
     * compare it with the no_track string to decide whether a new title may overwrite it.
     */
    private String statusText;

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    private AudioCacheApi cacheRequest;

    /**
     * Views looked up lazily with findViewById and cached; onStop clears seekBar and
     * trackTitleView so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * themeIndex is passed to AppInfo.getAppName for the share text used when no track text is
     * available.
     */
    int themeIndex = THEME_NONE;
    private int permissionRequestCode = NO_PERMISSION_REQUEST;
    private int permissionItemIndex = NO_TRACK;
    /**
     * Background color of the music control bar, taken from the toolbar swatch when one is
     * reported.
     */
    private int musicControlsColor;
    private PlaybackType playerType = PlaybackType.STREAM;

    private Toast toast = null; // Don't have more than one toast appearing at the same time.
    /**
     * Tint colors for the play controls (primary) and for the shuffle and repeat indicators when
     * off (secondary); both start at this fixed value and applyThemeColors replaces them from the
     * theme or the toolbar swatch.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop;
     * serviceBindRequested is set as soon as bindService is called so onStart and playTrackAt do
     * not bind twice, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Feature switches for the ringtone, notification, alarm and share context entries and the
     * share menu action; each gates both adding the entry and handling it.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareContextMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    // Whether the current time text is hidden by the blinker.
    private boolean timeHidden = false;

    /**
     * Created with the activity on the UI thread, so work posted to it, such as dialog calls from
     * showTrackInfo, runs on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Filled from the opening intent in onCreate and consumed by whichever of onServiceConnected
     * or refreshPlaylistView first has both a playlist and a service.
     */
    private int autoPlayIndex = NO_AUTO_PLAY_TRACK;

    /**
     * Links this activity to AudioService: on connect it takes the service instance, reconciles
     * the two playlists, runs any pending play request and syncs the shuffle and repeat
     * indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder serviceBinder) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            // The binder hands out the service through a reference whose get() may return null,
            // which is why the following steps check audioService again.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            // If starting on pause, then start the blinking of the time text to indicate so.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }

            // Reconciles playlists: a service with no tracks receives this list; a service already
            // playing a list that isSameAs this one is kept, and this activity adopts the
            // service's object so list and service share one index; a service playing a different
            // list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.resetPlayback(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.resetPlayback(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A specific auto-play index wins over a plain play request, which starts at track
                // 0; both flags are cleared so the request runs once.
                if (autoPlayIndex >= 0) {
                    // If we've been requested to play, do so now we have a valid audio service.
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = NO_AUTO_PLAY_TRACK;
                    playRequested = false;
                } else if (playRequested) {
                    // If we've been requested to play, do so now we have a valid audio service.
                    playTrackAt(0);
                    playRequested = false;
                }
            }

            // Update shuffle and repeat from that in the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Links this activity to AudioCacheService; on disconnect cacheRequest is dropped too.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder serviceBinder) {
            // We've bound to AudioCacheService, cast the IBinder and get its instance
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            // The working cache file must be selected before the merge, since the merge folds the
            // second file into whichever file is selected.
            audioCacheService.selectFile(AUDIO_CACHE_FILENAME);
            audioCacheService.startMergeAndDelete(AUDIO_CACHE_ENCODED_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheRequest = null;
        }
    };
    // Toggles the current time text on and off while paused.
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeHidden = !timeHidden;
            }
        }
    });
    /**
     * Moves the seek bar and current time label to the service position, then reposts itself one
     * second later while the service is playing, so the chain ends by itself on pause or stop; an
     * absent position (NO_TRACK) shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int newPosition = audioService.getPosition();
                    if (newPosition != NO_TRACK) {
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormat.format(newPosition));
                    } else {
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The ringtone, notification and alarm types name their strings. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or a missing card returns false, which blocks
     * setting a track as a sound.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a device reporting
     * PHONE_TYPE_NONE, such as one without a phone radio, returns false and loses the ringtone
     * option.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before API 23 write-settings access is granted at install, so no runtime check is needed
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    /**
     * Compares playlists only: true when the service holds a list that isSameAs this one, whatever
     * the player state is.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Returns the stored mode or SEQUENTIAL when none is stored, so the result is null only when
     * the preferences object itself is null.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences();
        if (sharedPreferences != null) {
            String modeName = sharedPreferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    /**
     * Same as loadSavedShuffleMode for repeat, defaulting to OFF; null only when no preferences
     * object is available.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences();
        if (sharedPreferences != null) {
            String modeName = sharedPreferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    /**
     * Since the saved setting is non-null whenever preferences exist, the playlist, service and
     * SEQUENTIAL fallbacks below only apply when preferences are unavailable.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Rules: First check to see if we have a saved setting.
        // If not, then if we have a loaded playlist, return its setting.
        // Otherwise if we have a running service, return its setting.
        // Otherwise, default to off.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode; the playlist, service and OFF fallbacks only apply when
     * preferences are unavailable.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Rules: First check to see if we have a saved setting.
        // If not, then if we have a loaded playlist, return its setting.
        // Otherwise if we have a running service, return its setting.
        // Otherwise, default to off.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary color; SEQUENTIAL and any
     * other value reset the plain shuffle icon and tint it with the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon, ALL_TRACKS keeps the plain icon; both are tinted
     * primary, while OFF and any other value use the plain icon tinted secondary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(DisplayUtils.getThemeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The local list is reshuffled only when turning shuffle on; turning it off only changes the
     * mode field. The service list gets the same mode and is shuffled on its own only when there
     * is no local list or it holds different tracks, so a list with the same tracks is left in its
     * order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // If we also have a loaded playlist, reload and shuffle it
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        // If we have a running service, affect both the playlist and the behavior
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.containsSameTracks(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save the new setting in shared preferences
        SharedPreferences sharedPreferences = getSharedPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the value is on disk before the toast shows.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told through setRepeatMode while the local list only gets its field set; the
     * preference is saved either way, so the choice survives even with no list or service.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // If we have a running service, affect both the playlist and the behavior
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save the new setting in shared preferences
        SharedPreferences sharedPreferences = getSharedPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is created and reused, so a quick second message replaces the text of the first
     * instead of queuing another toast.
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

    private static String getAnalyticsEventName() {
        return ANALYTICS_TYPE.toLowerCase() + "_event";
    }

    /**
     * Builds "title (artist, album, year) uri" inside the listening_to string, leaving out empty
     * parts; the uri is added only when the item is shareable. Example: title "A", artist "B", no
     * album, year "2010", shareable uri "u" gives "A (B, 2010) u". An empty title uses the uri
     * alone; a null item yields an empty part.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text == null || text.length() <= 0) {
                text = item.uri;
                if (text != null && text.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showAlbum = (album != null && album.length() > 0);
                boolean showYear = (year != null && year.length() > 0);

                if (showArtist || showAlbum || showYear) {
                    text += " (";
                    if (showArtist) {
                        text = text + artist;
                        if (showAlbum) {
                            text = text + ", " + album;
                        }
                        if (showYear) {
                            text = text + ", " + year;
                        }
                    } else {
                        if (showAlbum) {
                            text = text + album;
                            if (showYear) {
                                text = text + ", " + year;
                            }
                        } else if (showYear) {
                            text = text + year;
                        }
                    }
                    text += ")";
                }

                if (item.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
        }

        return getString(
                R.string.listening_to, text);
    }

    /**
     * The manager loads the stored playlist file in the background and answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the age limit is passed on as the max-age extra for
     * the manager to apply.
     */
    private void loadPlaylist(long maxExpandedAgeMilliseconds) {
        // Build an intent to load the playlist from JSON asset.
        Intent intent = new Intent("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628925.PlaylistManager.action.LOAD", null,
                this, Audio628925_PlaylistManager.class);
        intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.FILENAME", PLAYLIST_ENCODED_FILENAME);
        intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxExpandedAgeMilliseconds);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls back to the
     * saved position. A pending play runs only when the service is stopped, or paused on another
     * playlist, so a track already under way is not cut off; the request is cleared either way
     * once a service is present.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio628925));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // If we've been requested to play, do so now we have a valid audio service.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = NO_AUTO_PLAY_TRACK;
            } else if (playRequested) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            playRequested = false;
        }
    }

    /**
     * Moves the local current index, uses the adapter to check the index holds an item, hands this
     * playlist to the service and sends it a play intent for that index. If the service is not
     * bound yet the same intent is used to bind, and updatePlaybackUi then runs from
     * onServiceConnected.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.resetPlayback(false);

            // Send an intent to the service to play this track.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces setTrackTitle to look the title view up again, and lets updatePlaybackUi
            // replace the title with the new track's.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Each failed check ends in a long toast: storage not mounted, no playlist, bad index, or a
     * live stream. A ringtone also needs telephony, while notification and alarm sounds do not. On
     * success SetRingtoneService does the work and reports through broadcasts.
     */
    private void setItemAsSound(int position, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // A streamed item cannot be set as a sound.
                    if (item.playbackType.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the request code and position so the asynchronous answers in
     * onRequestPermissionsResult and the dialog can act on them. Without the permission it shows a
     * rationale dialog when the user declined before, or asks directly; with it, it runs the sound
     * action at once and clears the waiting state.
     */
    private void ensureStoragePermission(int requestCode, final int position) {
        // See if we already have permission.
        permissionRequestCode = requestCode;
        permissionItemIndex = position;

        int permissionCheck =
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // See if the last time the user was asked for the storage permission, they declined.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = NO_PERMISSION_REQUEST;
                                        permissionItemIndex = NO_TRACK;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio628925.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = NO_PERMISSION_REQUEST;
                                        permissionItemIndex = NO_TRACK;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = NO_PERMISSION_REQUEST;
                                permissionItemIndex = NO_TRACK;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We already have the permission.
            // Request codes 1-3 map to ringtone, notification and alarm sound types.
            switch (requestCode) {
                case 1:
                    setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = NO_PERMISSION_REQUEST;
            permissionItemIndex = NO_TRACK;
        }
    }

    /**
     * Shows an explanation first; OK opens the system write-settings screen, and onActivityResult
     * continues with ensureStoragePermission when access was granted. Cancel, back or any other
     * button clears the waiting request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int position) {
        permissionRequestCode = requestCode;
        permissionItemIndex = position;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = NO_PERMISSION_REQUEST;
                                permissionItemIndex = NO_TRACK;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system screen for granting the write settings permission.
                                Intent permissionIntent;
                                permissionIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The screen needs this app's package URI so it opens on this
                                // app's own entry.
                                permissionIntent.setData(Uri.parse("package:com.evtalia.ceramahUstadzDRFiranda.KajianIslam"));
                                startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                permissionRequestCode = NO_PERMISSION_REQUEST;
                                permissionItemIndex = NO_TRACK;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = NO_PERMISSION_REQUEST;
                        permissionItemIndex = NO_TRACK;
                    }
                });
    }

    /**
     * The same click listener serves both buttons and tells them apart through its which argument;
     * back or tapping outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * When the options menu has not been created yet, the request is remembered in
     * startProgressWhenReady and onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * With no service, or a service playing another playlist, the bar is disabled and reset to
     * 0:00 and the no_track title. Otherwise it fills duration, position and times from the
     * service, starts the one-second progress chain while playing, and attaches a listener that
     * seeks the service when the user drags.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                String text;
                if (!audioService.hasTrack()) {
                    seekBar.setProgress(0);
                } else {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the current one only when there is no cached
                    // title view, no status text, or only the no_track placeholder, so an error
                    // message shown earlier stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    if (position != NO_TRACK) {
                        seekBar.setProgress(position);
                        text = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    position = audioService.getDuration();
                    if (position != NO_TRACK) {
                        text = TimeFormat.format(position);
                    } else {
                        text = "0:00";
                    }
                    setTotalTimeText(text);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }

                // Only drags by the user seek the service, and only when it holds this playlist;
                // otherwise just the time label follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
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
     * Playing counts only when the service holds this playlist; exactly one of play or pause is
     * visible, never both.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops the blinker and leaves the time label visible, so it never stays hidden after leaving
     * the paused state.
     */
    private void resetTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the title can still be saved
     * and restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Clears the pending fetch, then posts to handler so the dialog calls run on the UI thread.
     * With real metadata the title becomes item title, a blank line, then song title (e.g.
     * "Radio", "", "Song"), and the stream section lists online status, listeners, peak, max and
     * bitrate; without it only the item title and description remain.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null; // Only fetch once.
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Show the dialog
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String text = newLine + newLine;

                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + text + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 reads as offline, any other value as online.
                        trackInfoShoutcast = getString((metadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline)) +
                                newLine + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) +
                                newLine + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) +
                                newLine + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) +
                                newLine + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // We don't have these in stream metadata.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * A named file shared by any code using this name, separate from the per-activity file used
     * for the list position.
     */
    private SharedPreferences getSharedPreferences() {
        return getSharedPreferences("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION), plus the
     * playlist's player state and current index when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Save the list state (= current item Index #)
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            // Save list position and player state in preferences
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_LAST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Only the scroll index is read back here; a missing value scrolls to the top.
     */
    private void restoreListPosition() {
        // Retrieve list index from shared preferences
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int index = sharedPreferences.getInt(PREF_LAST_INDEX, 0);
            if (layoutManager != null) {
                // Re-position to the last known list index.
                layoutManager.scrollToPosition(index);
            }
        }
    }

    // True if the given stream URL differs from the one recorded in lastFailedUrl.
    private boolean isDifferentFromLastHtml(String url) {
        // A null value never counts as different. Any non-null value differs while lastFailedUrl is
        // null.
        return (url != null && !url.equals(lastFailedUrl));
    }

    /**
     * The playlist is handed over through a static holder and the intent carries only the file
     * name, so the manager saves this exact object.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628925.PlaylistManager.action.SAVE", null,
                this, Audio628925_PlaylistManager.class);
        intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.FILENAME", PLAYLIST_ENCODED_FILENAME);
        Audio628925_PlaylistManager.setLoadedPlaylist(playlist); // To avoid serialize/deserialize step
        startService(intent);
    }

    /**
     * Builds an empty playlist holding only name, modes and an id taken from this class name, then
     * gives the manager the resource arrays of files, titles, descriptions and types to fill it
     * from. The manager saves after expanding and broadcasts PLAYLIST_EXPANDED; the refresh
     * animation runs until that or an expand error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628925.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio628925_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio628925/playlist_5";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();

        Audio628925_PlaylistManager.setLoadedPlaylist(builder.build()); // To avoid serialize/deserialize step
        // So the manager can generate the proper playlist and load it.
        intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.FILES_RES_ID", R.array.Audio628925_track_files);
        intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio628925_track_titles);
        intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio628925_track_descriptions);
        intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio628925_track_types);

        intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.FILENAME", PLAYLIST_ENCODED_FILENAME);
        intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION from a row being removed, are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids mark the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
     * item id carries the list position, which onContextItemSelected reads back; the info entry is
     * only offered when the position holds an item.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio628925_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_TYPE;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return NAV_HELPER.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Wires the music bar and list, restores saved dialog and menu state, then either asks the
     * playlist manager for the playlist or builds it at once from resources; the service binding
     * and broadcast receivers are set up later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Title in action bar
        setToolbarTitle(R.string.Audio628925_activity_title);

        // The stub is inflated before the button lookups below, since findViewById cannot find
        // views of a stub that has not been inflated.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated root has in its own layout instead of giving it a
            // new one.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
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

        ImageButton imageButton;

        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler view must be in audio_main; it is used without a null check from here on.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == THEME_NONE) {
            themeIndex = AppInfo.getThemeIndex(this);
        }

        // State
        boolean retrievePlaylistFromAssets = false;
        // A showing or pending track info dialog sets retrievePlaylistFromAssets, which makes the
        // playlist load below use a zero age limit.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SIS_SHOWING_TRACK_INFO);
            retrievePlaylistFromAssets = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString(SIS_LAST_BAD7_HTML);

            pendingItem = (AudioItem) savedInstanceState.getParcelable(SIS_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                retrievePlaylistFromAssets = true;
            }

            trackInfoTitle = savedInstanceState.getString(SIS_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SIS_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SIS_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SIS_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SIS_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SIS_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SIS_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SIS_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(SIS_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(SIS_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SIS_PLAYLIST_IS_EXPANDABLE);
        }

        // playRequested is always reset here; only an explicit auto-play index from the intent
        // triggers playback on open.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, NO_AUTO_PLAY_TRACK);
            intent.getBooleanExtra("fromNotification", false);
        }
        playRequested = false;

        // When the manager is idle: an expandable playlist is loaded through it, otherwise the
        // list is built from resources at once and shown. When the manager is busy, its broadcast
        // (received after onStart) delivers the list, and the flags are worked out again only on a
        // fresh start.
        if (!Audio628925_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio628925_track_types, R.array.Audio628925_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start passes one day in milliseconds; a restore with a dialog showing or
                // an info fetch pending passes 0.
                long millis = !showingTrackInfo && !retrievePlaylistFromAssets ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(millis);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio628925/playlist_5";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Audio628925_track_files,
                        R.array.Audio628925_track_titles,
                        R.array.Audio628925_track_descriptions,
                        R.array.Audio628925_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio628925_track_types, R.array.Audio628925_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio628925_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);

        // The current rotation is stored in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the accent from the toolbar theme, as no swatch color
        // exists yet.
        applyThemeColors(-1);
    }

    /**
     * Binds the service unless already bound or asked for, and registers the three receivers that
     * onStop unregisters, so broadcasts sent while stopped are missed; the closing
     * updatePlaybackUi resyncs the bar with the service.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            final Intent intent = new Intent(ACTION_START_AUDIO_SERVICE, null,
                    this, AudioService.class);
            // Player type extra 0 is sent here and with the play intents below.
            intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Register to receive intents from this position onwards.
            IntentFilter localFilter = new IntentFilter(
                    "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.STATE_CHANGED");
            localFilter.addAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localFilter.addAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.POSITION_CHANGED");
            localFilter.addAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.TRACK_CHANGED");
            localFilter.addAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, localFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Register to receive intents from this position onwards.
            IntentFilter localFilter = new IntentFilter(
                    "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.SetRingtoneService.RINGTONE_SET");
            localFilter.addAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.SetRingtoneService.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, localFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Register to receive intents from this position onwards.
            IntentFilter localFilter = new IntentFilter(
                    "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628925.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localFilter.addAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localFilter.addAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628925.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localFilter.addAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628925.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localFilter.addAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628925.PlaylistManager.broadcast.ERROR");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, localFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * -1 means the swatch has no color; the bar background is then left alone and applyThemeColors
     * takes its color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int bodyTextColor) {
        if (primaryColor != -1) {
            musicControlsColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(musicControlsColor);
            }
        }

        applyThemeColors(bodyTextColor);
    }

    /**
     * With -1 the primary color becomes the accent of the toolbar theme style, when that style
     * resolves; any other value is used as is. The secondary color is the primary blended with the
     * toolbar style, or equal to the primary when no style resolves; the play controls, title and
     * times get the primary, the indicators the secondary.
     */
    private void applyThemeColors(int bodyTextColor) {
        if (bodyTextColor == -1) {
            int styleIndex = DisplayUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (styleIndex != 0) {
                bodyTextColor = DisplayUtils.getAccentFromStyle(
                        DisplayUtils.getThemeStyle(this, styleIndex));
                primaryColor = bodyTextColor;
            }
        } else {
            primaryColor = bodyTextColor;
        }
        secondaryColor = primaryColor;
        int styleIndex = DisplayUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (styleIndex != 0) {
            secondaryColor = DisplayUtils.blendColor(
                    DisplayUtils.getThemeStyle(this, styleIndex), primaryColor);
        }

        // Adjust the text colors.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        titleView = (TextView) findViewById(R.id.time_current);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        titleView = (TextView) findViewById(R.id.time_total);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds the service and drops the receivers and cached views; onStart sets them
     * all up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio628925_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause so any later restore can scroll back to the same row.
        saveListPosition();

        retainingConfig = false;
    }

    /**
     * On coming back, an expandable playlist left in the EXPANDED status is expanded again and one
     * in the SAVED status is reloaded with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus playlistStatus = Audio628925_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The grant is read from canWriteSettings rather than resultCode; when granted, the request
     * waiting since requestWriteSettingsPermission goes on to the storage check.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != NO_PERMISSION_REQUEST && permissionItemIndex != NO_TRACK) {
                    ensureStoragePermission(permissionRequestCode, permissionItemIndex);
                }
            } else {
                permissionRequestCode = NO_PERMISSION_REQUEST;
                permissionItemIndex = NO_TRACK;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1–3 map to the ringtone, notification and alarm sound types. An empty
     * grantResults array, as after an interrupted request, counts as denied. The pending state is
     * cleared in every case, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = NO_PERMISSION_REQUEST;
        permissionItemIndex = NO_TRACK;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts at the local current index; pause and
     * stop go to the service as intents. Previous and next move the service when it holds this
     * playlist, otherwise only the local index moves and the rows redraw. Shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * An item id of -1 carries no position and goes to super. Groups 6 and 1 to 4 come from
     * onCreateContextMenu; groups 11 to 19 cover download with play, download only, cancel
     * download, play, pause, stop, restart and deleting the cached file; unknown groups go to
     * super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        // Showing the progress dialog runs onPrepareDialog, which starts the fetch for
        // pendingItem.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    pendingItem = item;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // Group ids 1–3 double as permission request codes. Write-settings access is
                    // checked first, then storage permission, and ensureStoragePermission maps
                    // them to the ringtone, notification and alarm sound types.
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareContextMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String text = buildShareText(item);
                            if (text.length() == 0) {
                                // An empty share text falls back to the app name inside the
                                // listening_to string.
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                // Download and play when ready
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.playbackType.isLive()) {
                        // The play and load PendingIntents take separate codes from
                        // RequestCodes.next, since PendingIntents that differ only in extras but
                        // share a request code would replace each other.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio628925_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.TITLE", title);
                        }
                        // Embedded in the play intent so playback started after the download can
                        // reload the stored playlist through the manager.
                        Intent loadIntent = Audio628925_PlaylistManager.createLoadIntent(this, PLAYLIST_ENCODED_FILENAME);
                        playIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // The download carries the play PendingIntent to fire when it finishes:
                        // directly through a bound cache service, otherwise through a DOWNLOAD
                        // intent with autoplay on. A null PendingIntent shows the service error
                        // toast instead.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download only
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.playbackType.isLive()) {
                        // Same download without a play intent; autoplay is false when going
                        // through the intent.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(item.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the service holds this playlist and the item is
                // actionable, so items of another list never stop what is playing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isItemActionable(itemId)) {
                    audioService.trackIndex = 0;
                    audioService.resetPlayback(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isItemActionable(itemId)) {
                    audioService.trackIndex = 0;
                    audioService.resetPlayback(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Restart from the beginning
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isItemActionable(itemId)) {
                        audioService.trackIndex = 0;
                        audioService.resetPlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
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
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        // Deletion goes through a DELETE intent when the cache service is not
                        // bound, otherwise straight to the service.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The info dialog fills its title (or the no-title text) and shows the artist, album,
        // year, stream and description sections only when they have text, hiding heading, divider
        // and text otherwise. The description scroll is restored in a posted runnable, after
        // layout, since scrolling before layout has no effect.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View view = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.album_heading);
                    view = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.year_heading);
                    view = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    view = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.description_heading);
                    view = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                // Stream items query stream metadata unless their URI equals lastFailedUrl. In that
                // case only the known item info is shown. Assets and other files read their tags
                // through different tasks.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.playbackType.isLive()) {
                        // Live items fetch stream metadata with a task whose listener calls back
                        // into this activity; a uri equal to lastFailedUrl skips the request and
                        // shows known info at once.
                        if (isDifferentFromLastHtml(item.uri)) {
                            pendingItem = item;
                            HtmlTrackInfoTask.DataListener streamListener = new Audio628925MetadataListener(this, item);
                            HtmlTrackInfoTask streamTask = new HtmlTrackInfoTask(streamListener);
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, StreamMetadata.empty());
                        return;
                    }

                    pendingItem = item;
                    ResultCallback infoListener = new ResultCallback() {
                        @Override
                        public void onResult(TrackInfo info) {
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            // An empty tag title falls back to the item title; artist, album and
                            // year come from the tags, while the stream section stays empty.
                            trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
                            trackInfoArtist = info.artist;
                            trackInfoAlbum = info.album;
                            trackInfoYear = info.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;

                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    // Assets are opened under the playlist folder when one is set; for example
                    // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(infoListener);
                        pendingTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String trackName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackName)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Show the known info.
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Items that are neither live nor assets have their uri read as a file or
                    // address by FileMetadataTask.
                    FileMetadataTask fileTask = new FileMetadataTask(infoListener);
                    pendingTask = fileTask;
                    fileTask.execute(new String[]{item.uri});
                    return;
                }

                // With no pending item, for example after a restore with nothing being fetched,
                // the progress dialog is removed again, with the failure toast.
                if (handler != null) {
                    // Removes the progress dialog again and reports the failure.
                    handler.post(new Audio628925TrackInfoErrorTask(this));
                }
                break;
            }
        }
    }

    /**
     * Both the OK button and cancel clear showingTrackInfo, so a closed dialog is not restored
     * after recreation. Cancelling the progress dialog cancels the running task and removes the
     * dialog so it is built afresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Checks the shuffle and repeat radio entries that match the current modes each time the menu
     * opens; an unexpected repeat mode leaves "off" checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final int shuffleOptionMenuId = R.id.shuffle_mode;
        MenuItem item = menu.findItem(shuffleOptionMenuId);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int subItemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subItemId = R.id.shuffle_mode_off;
                } else {
                    subItemId = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(subItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        final int repeatOptionMenuId = R.id.repeat_mode;

        item = menu.findItem(repeatOptionMenuId);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int subMenuId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        subMenuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(subMenuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the action bar with its icon, or removed when sharing is off.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {

                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept for the animation, and a start requested before the menu
        // existed runs now; without a refresh action it is removed and the reference cleared.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater,
                menu, false);
    }

    /**
     * Handled items set result to true; shuffle choices leave it false, so super also sees them.
     * Share prefers the service's current track title plus uri when shareable, then the local
     * current item, then the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = false;
        Intent intent;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes are accepted only when a playlist exists; otherwise they go on to
                // super.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so the new list can return to the
                // same row.
                saveListPosition();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getTrackTitle();

                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(
                                R.string.listening_to, nowPlaying);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != NO_TRACK) {
                    text = buildShareText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                result = true;
                break;
        }

        return result || super.onOptionsItemSelected(menuItem);
    }

    /**
     * The scroll offset is read live from the dialog view, so the restored dialog opens where the
     * user left it; every other field is written as it stands, nulls included.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(SIS_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(SIS_LAST_BAD7_HTML, lastFailedUrl);

        outState.putBoolean(SIS_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SIS_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(SIS_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SIS_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SIS_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SIS_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SIS_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SIS_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SIS_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(SIS_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SIS_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SIS_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Brings cache entries in line with network and player state on a background thread, reading
     * the activity fields directly, so activity must be set before execute. It returns true when
     * any entry changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio628925 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean wifi = NetworkState.isWifi();
                boolean connected = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean isTheCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist the empty item stands in, so no item counts as current.
                    AudioItem currentItem = isTheCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int inx = 0; inx < count; ++inx) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(inx);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A flagged entry loses its flag when off Wi-Fi or when its file name
                            // is empty or the file is gone; a DOWNLOADED entry gains the flag when
                            // on Wi-Fi with its file present, and otherwise drops back to NONE.
                            if (cacheItem.flagged) {
                                if (!wifi || activity.audioCacheService == null ||
                                        cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                        !new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifi && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // A QUEUED entry starts downloading when connected and the item is
                            // downloadable and not live; a PLAYING or STREAMING entry that is not
                            // the service's current item becomes STOPPED.
                            if (connected && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.playbackType.isLive()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                if (!isTheCurrentPlaylist || !isCurrentItem) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }

                        // The service's current item gets STREAMING or PLAYING while playing, or
                        // PAUSED while paused; a stopped service changes nothing.
                        if (isTheCurrentPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the flag and download state pass runs; entries
                    // needing no change are skipped with continue so they do not count as changed.
                    int count = activity.playlist.size();
                    for (int inx = 0; inx < count; ++inx) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(inx);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;

                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.flagged) {
                                if (!wifi || activity.audioCacheService == null ||
                                        cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                        !new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    continue;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                            }
                            result = true;
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object taskResult) {
            // Runs on the UI thread; a cancelled task leaves the list alone.
            Boolean result = (Boolean) taskResult;
            if (!isCancelled() && result && activity.recyclerView != null) {
                // Tell the list view that the data set has changed.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.evtalia.ceramahUstadzDRFiranda.KajianIslam.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service holds another playlist. A state change updates the
     * buttons, blinker, seek bar and title for Stopped, Paused, Playing or Preparing and redraws
     * the rows; the state name is read with valueOf, so a missing or unknown name throws.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.STATE_CHANGED".equals(action)) {
                String stateValueStr = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.STATE");
                intent.getIntExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.PLAYER_TYPE", 0);

                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateValueStr);
                switch (state) {
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTimeBlink();

                        // Stopping blanks a real title but leaves the no_track placeholder as it
                        // is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }

                        break;
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        resetTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the placeholder; a real text while the player is stopped and
                // a real title is shown blanks the title instead.
                String title = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    // If the player is stopped, don't update the name.
                    if (audioService != null) {
                        AudioService.PlayerState state = audioService.getPlayerState();
                        if (state == AudioService.PlayerState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Turns playlist manager results into screen and service updates. samePlaylist is computed
     * before the field is replaced, so it compares the service with the old list. LOADED and
     * EXPANDED adopt the new list with the current modes, hand it to the service and redraw; only
     * LOADED saves it again. NOT_LOADED starts an expand, and an ERROR_EXPANDING status stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628925.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Track the state of whether the playlist is currently playing,
                // as we may want to change the playlist, and do so in a way that maintains play.
                boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // If we now have a playlist, set up the list to play it.
                Playlist loadedList = Audio628925_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    resolvePlaylists(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    // Send to the play service.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updatePlaybackUi();

                    // If starting on pause, then start the blinking of the time text to indicate so.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628925.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Track the state of whether the playlist is currently playing,
                // as we may want to change the playlist, and do so in a way that maintains play.
                boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio628925_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    resolvePlaylists(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Send to the play service.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628925.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628925.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusStr = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.STATUS");
                if (playlistStatusStr != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusStr);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // Hands the new playlist to the service, keeping the service's current track where possible.
        private void resolvePlaylists(Playlist items) {
            if (audioService != null && items != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null) {
                    Playlist.checkState();

                    // A service list that already equals the local one keeps its index. One that
                    // isSameAs the new list is matched to it by the service's current item, first
                    // as an object and then by uri, and a valid match becomes the new list's
                    // current index; a service list for another playlist is left untouched.
                    if (!servicePlaylist.isEqualTo(playlist)) {
                        if (!servicePlaylist.isSameAs(items)) {
                            return;
                        }
                        // See if we can match the service playlist track index with that of the new playlist.
                        int servicePlaylistInx = servicePlaylist.getCurrentIndex();
                        if (servicePlaylistInx == -1 ||
                                !AudioItem.isSameTrack(servicePlaylist.getItem(servicePlaylistInx),
                                        audioService.getCurrentItem())) {
                            AudioItem audioItem = audioService.getCurrentItem();
                            if (audioItem != null) {
                                servicePlaylistInx = items.indexOf(audioItem);
                                if (servicePlaylistInx == -1) {
                                    // Couldn't find a match, just try URI.
                                    servicePlaylistInx = items.indexOf(audioItem.uri);
                                }
                            } else {
                                servicePlaylistInx = -1;
                            }
                        }
                        if (items.isValidIndex(servicePlaylistInx)) {
                            items.setCurrentIndex(servicePlaylistInx);
                        }
                    }

                    // The new list takes the player state from the service so the rows show the
                    // right playing or paused state.
                    items.playerState = audioService.getPlayerState();
                }

                audioService.setPlaylist(items);
                audioService.trackIndex = 0;
            }
        }
    }

}
