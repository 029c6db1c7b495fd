/*
 * Shows one audio playlist, drives a bound playback service, and keeps the list, the transport
 * controls and the service in step. On creation the list is either built directly from resource
 * arrays or requested from a playlist-manager service. The manager's results come back as local
 * broadcasts, which install the list, reconcile it with the service's list and fill the
 * RecyclerView. onStart binds the audio service and registers three local receivers, and onStop
 * undoes both. Buttons and menus send action intents to the service, whose state and position
 * broadcasts drive the seek bar, the title, the play and pause buttons and the row redraws. Each
 * track row also has a context menu for track info, setting it as a sound after a chain of
 * permission steps, sharing and cache downloads.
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
 * Acts as the click listener for the transport buttons and the shuffle and repeat indicators,
 * which onCreate wires to it. It is also the row-tap and row-long-press callback of the
 * PlaylistAdapter that populateList creates with this activity passed for both roles.
 */
public class Audio628897 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.OnTrackContextListener
{

    ///////////////
    // Constants //
    ///////////////

    final static
    String MAIN_PLAYLIST_TITLE = "Audio628897/playlist_3";

    /**
     * The same stored-playlist name goes into the load, expand and save intents and into the
     * reload intent built for play-after-download, so all of them refer to one stored list.
     */
    final static
    String PLAYLIST_FILENAME = "Audio628897_playlist.json";

    /**
     * Dialog ids handed to showDialog. onCreateDialog and onPrepareDialog switch on them: the
     * getting-info id shows an indeterminate progress dialog while metadata is fetched, and the
     * track-info id shows the result.
     */
    final static
    int DIALOG_GETTING_TRACK_INFO = 3;

    final static
    int DIALOG_TRACK_INFO = 2;

    private static final String EVENT_NAME_SUFFIX = "_event";

    /**
     * These codes double as permission request codes and as the selector for which sound to set,
     * in ensureStoragePermission and onRequestPermissionsResult. For example, code 3 maps to
     * RingtoneManager.TYPE_ALARM.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Used only with startActivityForResult for the system write-settings screen. It stays apart
     * from codes 1 to 3 so onActivityResult can tell it from a sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Keys in the getPrefs file. The values are enum names written with name() and read back with
     * valueOf, so renaming an enum constant makes an old stored value unreadable.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    // Context menu group ids
    private static final int RINGTONE_MENU_ID = 1;
    /**
     * Group ids say which action a row item stands for. PLAY_MENU_ID and PLAY_NOW_MENU_ID share
     * one handler, and the download, pause, stop and reset ids have handlers of their own in
     * onContextItemSelected.
     */
    private static final int NOTIFICATION_SOUND_MENU_ID = 2;
    private static final int ALARM_SOUND_MENU_ID = 3;
    private static final int SHARE_MENU_ID = 4;
    private static final int TRACK_INFO_MENU_ID = 6;
    private static final int PLAY_AFTER_DOWNLOAD_MENU_ID = 11;
    private static final int DOWNLOAD_MENU_ID = 12;
    private static final int CANCEL_DOWNLOAD_MENU_ID = 13;
    private static final int PLAY_MENU_ID = 14;
    private static final int PLAY_NOW_MENU_ID = 15;
    private static final int PAUSE_MENU_ID = 16;
    private static final int STOP_MENU_ID = 17;
    private static final int RESET_MENU_ID = 18;
    private static final int DELETE_DOWNLOAD_MENU_ID = 19;

    /**
     * Extra keys are matched by exact string on the receiving side, so they must stay identical to
     * the keys the audio and cache services look up.
     */
    private static final String EXTRA_TRACK_INDEX = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.AUTOPLAY";
    private static final String ACTION_CACHE_DOWNLOAD = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCache.action.DOWNLOAD";
    private static final String PLAYLIST_EXTRA_FILENAME = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.FILENAME";

    /**
     * Actions the audio service sends over the local broadcast manager. onStart registers
     * AudioServiceReceiver for all five, and the receiver dispatches on them.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.ERROR";

    /**
     * Results from the set-ringtone service, registered in onStart alongside the other receivers.
     */
    private static final String RINGTONE_SET_BROADCAST = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR_BROADCAST = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.SetRingtoneService.ERROR";

    /**
     * Replies from the playlist-manager service to load, save and expand requests.
     * PlaylistManagerReceiver branches on each of them.
     */
    private static final String PLAYLIST_LOADED_BROADCAST = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628897.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_BROADCAST = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628897.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628897.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR_BROADCAST = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628897.PlaylistManager.broadcast.ERROR";

    //////////
    // Data //
    //////////

    // The handler lets us manage delays without
    // locking up the UI
    private final Handler uiHandler = new Handler();

    /**
     * A value of -1 means the theme index has not been read yet. onCreate fills it from AppInfo,
     * and the share paths pass it to AppInfo.getAppName for the fallback share text.
     */
    int theme = -1;

    /**
     * The track whose info is being fetched. It is set before
     * showDialog(DIALOG_GETTING_TRACK_INFO) because onPrepareDialog reads it to choose the task.
     * showTrackInfo, the progress-dialog cancel and onDestroy clear it, and it is saved as a
     * parcelable so a fetch can resume after recreation.
     */
    AudioItem pendingItem;

    private Playlist playlist;

    private static
    boolean firstLaunch = true;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Static, so every instance of this activity shares one reachability object. isParentReachable
     * queries it with the key "material".
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

    /**
     * True while the track-info dialog is open. OK or cancel clears it. When onCreate finds it set
     * in saved state, loadPlaylist is asked with a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog. onPrepareDialog fills this view, and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields are filled by showTrackInfo, read by onPrepareDialog and saved and
     * restored, so the dialog content survives recreation. showTrackInfo always sets artist, album
     * and year to "", so those sections are hidden after any shown fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description area. It is captured in onSaveInstanceState, restored in
     * onPrepareDialog and reset to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * The running metadata task. It is cancelled from the progress-dialog cancel and from
     * onDestroy, and it is nulled when showTrackInfo takes over or when opening an asset fails.
     */
    InfoTask trackInfoTask;

    // URL of the last live stream whose status page could not be read;
    // accessed from more than one thread
    volatile String lastFailedUrl;

    /**
     * A value of -1 means no request is pending. Together with permissionItemIndex it carries the
     * chosen sound type and track index across the confirm dialog, the system permission prompt
     * and the write-settings screen.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;
    /**
     * Background colour given to the music-controls bar when the toolbar swatch arrives.
     */
    private int toolbarColor;
    // UI State
    private boolean playlistExpandable;
    /**
     * Last text written through setTrackTitle. It is compared with the no_track string to decide
     * whether refreshPlaybackUi, the Stopped state and the now-playing text may overwrite it, so
     * error text set here survives refreshes.
     */
    private String statusText;
    /**
     * When true, populateList and onServiceConnected start track 0 and then clear it. onCreate
     * resets it to false.
     */
    private boolean refreshPending;
    /**
     * Records that the refresh animation was asked for before the menu item existed.
     * onCreateOptionsMenu starts it then, and stopRefreshAnimation clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set when the list is expandable, saved
     * across recreation, and when it is false onCreateOptionsMenu removes the item.
     */
    private boolean needRefreshAction;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlaybackType playbackType = PlaybackType.STREAM;

    /**
     * A single toast is reused by showToast, so a new message replaces the shown text instead of
     * queueing another toast.
     */
    private Toast toast = null;

    // Player instance
    private AudioService audioService;
    /**
     * Tracks the cache-service connection. It is set on connect and cleared on disconnect.
     */
    private boolean cacheBound;
    // Audio cache
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi cacheSession;
    /**
     * Cancelled and dropped in onStop so a running sync does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    private LocalBroadcastManager broadcastManager;

    /**
     * Assigned in onCreate. Several methods call recyclerView.getAdapter() without a null check,
     * so they must only run after onCreate.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Replaced by applyThemeColors during onCreate when the toolbar theme resolves, and again from
     * onToolbarSwatchReady. The accent colour tints the primary controls.
     */
    private int accentColor = -536870913;
    /**
     * The secondary colour tints the shuffle and repeat indicators when those modes are off.
     */
    private int secondaryColor = -536870913;
    /**
     * bindRequested is set as soon as bindService is called, and serviceBound only once the
     * connection arrives. onStart binds only if both are false, and onStop unbinds if either is
     * true, so a bind still in progress is also undone.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    // Cached preferences
    private boolean ringtoneEnabled = true;
    /**
     * These flags, with ringtoneEnabled, decide which context-menu entries are added, and the
     * handlers check them again before acting.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * The visibility the blinker runnable applies on its next tick. It flips after every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, where -1 means none.
     * Whichever of populateList or onServiceConnected first has both a list and a service plays it
     * once and resets it to -1.
     */
    int autoPlayTrack = -1;

    ///////////////
    // Resources //
    ///////////////

    private MenuItem refreshMenuItem;

    /**
     * Looked up lazily by updatePlayPauseButtons and onCreate. A null result leaves the button
     * untouched.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Looked up again on every refreshPlaybackUi and nulled in onStop. The receivers and
     * progressUpdater skip it while it is null.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Each receiver is non-null only between onStart and onStop, which lets onStart skip
     * registering one twice.
     */
    PlaylistManagerReceiver playlistManagerReceiver;
    SetRingtoneReceiver ringtoneReceiver;
    AudioServiceReceiver audioReceiver;

    ////////////////////
    // Configurations //
    ////////////////////

    @Override
    protected
    String getActivityTitleForAnalytics(

    )
    {
        // Reports the localized activity title to the analytics hooks of the base class.
        return this.getString(R.string.Audio628897_activity_title);
    }

    @Override
    protected
    String getActivityTypeForAnalytics(

    )
    {
        return "Audio";
    }

    @Override
    protected
    boolean isDetailActivity(

    )
    {
        return false;
    }

    @Override
    protected
    boolean isParentReachable(

    )
    {
        // Delegates to the shared static reachability object with the key "material".
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public
    String[] getParentClassNamesArray(

    )
    {
        // Class names from a resource array that the base class uses as possible parents.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public
    boolean onOptionsItemSelected(
        final MenuItem item
    )
    {
        // found reports whether the item was handled here. When it stays false the item falls
        // through to super.onOptionsItemSelected.
        boolean found = false;
        switch (item.getItemId())
        {
            // Always answers with the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                found = true;
                break;
            // Saves the scroll first so the position survives the repopulation that follows.
            // expandPlaylist then starts the manager and the refresh animation, and
            // PLAYLIST_EXPANDED later installs the list and stops the animation.
            case R.id.refresh:
                saveListScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                found = true;
                break;
            // The repeat entries count as handled only when a playlist exists. Without one they
            // fall through to super and change nothing here.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    found = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    found = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    found = true;
                }
                break;
            case R.id.share:
            {
                String listeningTo = "";
                // When the service has a track, the text comes from the service:
                // listening_to(title), unless the title is empty or the no_track placeholder,
                // followed by the uri when the current item is shareable. For example, title "A"
                // and a shareable uri "u" give listening_to("A") + " u".
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        listeningTo = getString(R.string.listening_to, title);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isShareable())
                    {
                        if (listeningTo.length() > 0)
                        {
                            listeningTo += " ";
                        }
                        listeningTo += current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    listeningTo = buildNowPlayingText(playlist.getCurrentItem());
                }

                // With nothing to say, the app name is shared instead, so the share sheet never
                // receives empty text.
                if (listeningTo.length() == 0)
                {
                    listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, theme));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                found = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Allow options menu code to update items
                found = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Allow options menu code to update items
                found = false;
                break;
            // The stop action goes through startService with the service's own stop action string.
            // found is true even without a service, so the item is always consumed.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                found = true;
                break;
            default:
                found = false;
                break;
        }
        return found || super.onOptionsItemSelected(item);
    }

    /**
     * True only for a non-null url that differs from lastFailedUrl. It only compares and never
     * updates lastFailedUrl.
     */
    private boolean hasNewSource(
            final String url
    )
    {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Builds the "listening to" text for one item. Missing parts are dropped from "title (artist,
     * album, year)", and the uri is appended when the item is shareable. Example: title "T", no
     * artist, album "B", year "2001" gives listening_to("T (B, 2001)"). With no title, only a
     * non-empty uri is used. A null item formats an empty string.
     */
    private
    String buildNowPlayingText(
            AudioItem item
    )
    {
        String listeningTo = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                if (artist == null)
                    artist = "";
                if (album == null)
                    album = "";
                if (year == null)
                    year = "";
                // Null parts were normalized to "" above, so presence is a plain length check.
                boolean haveArtist = artist.length() > 0;
                boolean haveAlbum = album.length() > 0;
                boolean haveYear = year.length() > 0;
                listeningTo = title;
                // The brackets appear only when at least one part is present. Artist, album and
                // year are joined by ", " in that order.
                if (haveArtist || haveAlbum || haveYear)
                {
                    listeningTo = title + " (";
                    if (haveArtist)
                    {
                        listeningTo += artist;
                        if (haveAlbum)
                        {
                            listeningTo += ", " + album;
                        }
                        if (haveYear)
                        {
                            listeningTo += ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        listeningTo += album;
                        if (haveYear)
                        {
                            listeningTo += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        // Special case - have year
                        // but no album or artist
                        listeningTo += year;
                    }
                    listeningTo += ")";
                }
                // else just have title

                if (item.isShareable())
                {
                    if (listeningTo.length() > 0)
                        listeningTo += " ";
                    listeningTo += item.uri;
                }
            }
            else
            {
                // No title; fall back to the uri
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    listeningTo = item.uri;
                }
            }
        }

        // The text is always wrapped, even when it is empty.
        listeningTo = getString(R.string.listening_to, listeningTo);

        return listeningTo;
    }

    /**
     * Continues a set-as-sound request once write access to external storage is in place. The
     * request code and index are stored first because the dialog and system-permission callbacks
     * read them later. Already granted: the sound is set at once and the pending values are
     * cleared. Otherwise a rationale dialog or a direct request follows, and
     * onRequestPermissionsResult finishes the job. Example: REQUEST_SET_ALARM_SOUND with index 5
     * leads to startSetRingtone(5, TYPE_ALARM).
     */
    private void ensureStoragePermission(
            final int requestId,
            final int itemIndex
    )
    {
        // request code identifies which action
        // should be taken when result is received
        permissionRequestCode = requestId;
        permissionItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            String[] permissions = new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };

            // Explain to users why they should grant this request if permission
            // was denied before; otherwise, request directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // showConfirmDialog attaches this one listener to both buttons, so it switches on
                // which. OK requests the permission with the stored code, and Cancel drops the
                // pending request.
                DialogInterface.OnClickListener onResponse = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which
                    )
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // onRequestPermissionsResult() is called on completion
                                ActivityCompat.requestPermissions(
                                        Audio628897.this,
                                        new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                };
                // Back or an outside touch also clears the pending values, so a later result
                // cannot act on a stale track index.
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(
                            DialogInterface dialog
                    )
                    {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                };
                String message = this.getString(R.string.file_save_permission_request);
                showConfirmDialog(message, onResponse, onCancel);
            }
            else
            {
                // The request code passed here comes back in onRequestPermissionsResult and
                // selects the sound type there.
                ActivityCompat.requestPermissions(
                        this,
                        permissions,
                        requestId);
            }
        }
        else
        {
            // Already has permission; set the sound
            switch (requestId)
            {
                case REQUEST_SET_RINGTONE:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * Asks the playlist-manager service to load the stored list, passing a maximum age in
     * milliseconds. The reply arrives as PLAYLIST_LOADED, which installs the list, or
     * PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent loadIntent = new Intent(
                "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628897.PlaylistManager.action.LOAD",
                null,
                this,
                Audio628897_PlaylistManager.class);
        loadIntent.putExtra(
                PLAYLIST_EXTRA_FILENAME,
                PLAYLIST_FILENAME);
        loadIntent.putExtra(
                "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Fills the track-info fields and opens the info dialog. The task and the pending item are
     * cleared at once on the calling thread. The rest is posted to the UI thread: close the
     * progress dialog, set the fields, then showDialog, whose onPrepareDialog copies the fields
     * into views.
     */
    void showTrackInfo(
            final AudioItem item,
            final StreamMetadata metadata
    )
    {
        trackInfoTask = null;
        pendingItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public
                void run(
                )
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    final String shoutcastHeading;
                    // StreamMetadata.empty() is compared by reference. It stands for no stream
                    // data, in which case the title comes from the item alone.
                    if (metadata == null || metadata == StreamMetadata.empty())
                    {
                        // Just simple item metadata
                        trackInfoTitle = item.title;
                        shoutcastHeading = "";
                    }
                    else
                    {
                        // Has stream metadata
                        String lineSeparator = System.getProperty("line.separator");
                        // When the stream reports a song, it is placed under the item title after
                        // two line separators. Song "S" gives item.title, two separators, then
                        // "S". An empty song title leaves the item title alone.
                        trackInfoTitle = metadata.getSongTitle().length() > 0
                                ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                                : item.title;

                        // The status text is online when status is non-zero and offline otherwise.
                        // Current and unique listeners, peak, maximum and bitrate follow, one per
                        // line.
                        shoutcastHeading = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + lineSeparator
                            + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
                            + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                            + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                            + getString(R.string.metadata_bitrate, metadata.bitrate)
                        ;
                    }
                    // Artist, album and year are blanked so values from an earlier track cannot
                    // show, and the description scroll restarts at the top.
                    trackInfoShoutcast = shoutcastHeading;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewSource(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and the service's list, updates the indicator,
     * persists the mode and toasts any message. Choosing SHUFFLE reshuffles the activity's list
     * every time, even if it was already shuffled. The menu callers pass a null message, so no
     * toast is shown for them.
     */
    private void setShuffleMode(
            Playlist.ShuffleMode shuffleMode,
            String message
    )
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Always re-shuffle when user sets it
                playlist.shuffle();
            }
        }
        Playlist listFromPlayer = audioService != null ? audioService.getPlaylist() : null;
        if (listFromPlayer != null)
        {
            listFromPlayer.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !listFromPlayer.containsSameTracks(playlist))
                {
                    // The player's list is not the activity's list,
                    // so it needs its own shuffle
                    listFromPlayer.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Save shuffle mode to preferences
        SharedPreferences preferences = getPrefs();
        // commit writes synchronously, so the next resolveShuffleMode call already reads the new
        // value.
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL and any other mode reset the plain shuffle icon and use the secondary colour.
     * SHUFFLE keeps the current drawable and switches to the accent colour. A layout without the
     * indicator makes this a no-op.
     */
    private void updateShuffleIndicator(
            final Playlist.ShuffleMode shuffleMode
    )
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same order as setShuffleMode: the service first, then the activity's list, the indicator,
     * the synchronous preference write, and finally the optional toast.
     */
    private void setRepeatMode(
            Playlist.RepeatMode repeatMode,
            String message
    )
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Save repeat mode to preferences
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary colour. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the accent colour.
     */
    private void updateRepeatIndicator(
            final Playlist.RepeatMode repeatMode
    )
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(DisplayUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The view is looked up only on first use. A layout without it makes the call a no-op.
     */
    private void setTotalTimeText(String totalTime)
    {
        if (this.totalTimeView == null)
        {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null)
        {
            this.totalTimeView.setText(totalTime);
        }
    }

    /**
     * The pause button shows only when the service is playing and its list is this activity's
     * list. Playback from another list therefore still shows play. Exactly one of the two buttons
     * is visible after each call.
     */
    private
    void updatePlayPauseButtons(
            boolean isPlaying
    )
    {
        boolean showPause = isPlaying && this.isPlayingCurrentPlaylist();
        if (this.playButton == null)
        {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stores the pending request and asks the user to allow system-settings writes. OK opens the
     * system write-settings screen for this package under REQUEST_WRITE_SETTINGS. onActivityResult
     * then rechecks canWriteSettings and continues into ensureStoragePermission with the stored
     * values.
     */
    private void requestWriteSettingsPermission(
            int requestCode,
            int itemId
    )
    {
        this.permissionRequestCode = requestCode;
        this.permissionItemIndex = itemId;

        DialogInterface.OnClickListener onResponse = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(
                    DialogInterface dialog,
                    int which
            )
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evtalia.ceramahUstadzDRFiranda.KajianIslam"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(
                    DialogInterface dialog
            )
            {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        };
        String message = this.getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, onResponse, onCancel);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Back and
     * outside touches go to onCancel.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onResponse,
            DialogInterface.OnCancelListener onCancel
    )
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onResponse)
                .setNegativeButton(android.R.string.cancel, onResponse)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Write-settings access is only gated from Android M onward, so earlier versions always count
     * as allowed.
     */
    private boolean canWriteSettings(

    )
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    @Override
    public
    void onClick(
            View view
    )
    {
        if (view != null)
        {
            switch (view.getId())
            {
                // Play hands this list to the service, resets its trackIndex to 0 and starts
                // playback at the playlist's current index, or at 0 when there is no playlist,
                // with player type 0.
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(this.playlist);
                        audioService.trackIndex = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        this.startService(playIntent);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    // When the service holds this list, it moves to the previous track. Otherwise
                    // only the local cursor moves and the rows are redrawn, and nothing starts
                    // playing.
                    if (this.isPlayingCurrentPlaylist())
                    {
                        Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        this.startService(prevIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.previous();
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (this.isPlayingCurrentPlaylist())
                    {
                        Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(nextIntent);
                    }
                    else
                    {
                        if (this.playlist != null)
                        {
                            this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Toggles from the resolved mode, which usually comes from the saved preference
                // rather than the live list.
                case R.id.indicator_shuffle:
                    if (this.resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
                // naming each new mode.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = this.resolveRepeatMode();
                    switch (repeatMode)
                    {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * readSavedShuffleMode returns null only when getPrefs does. An unset key yields SEQUENTIAL,
     * so the saved value or its default normally wins over the playlist and the service.
     */
    private Playlist.ShuffleMode resolveShuffleMode(

    )
    {
        // Saved preference first, then the playlist, then the service
        Playlist.ShuffleMode shuffleMode = this.readSavedShuffleMode();
        if (shuffleMode == null)
        {
            if (this.playlist != null)
            {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * As with shuffle, the stored value or the OFF default is used whenever preferences are
     * available. The playlist and service are consulted only when they are not.
     */
    private Playlist.RepeatMode resolveRepeatMode(

    )
    {
        // Saved preference first, then the playlist, then the service
        Playlist.RepeatMode repeatMode = this.readSavedRepeatMode();
        if (repeatMode == null)
        {
            if (this.playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private SharedPreferences getPrefs(
    )
    {
        // This file holds the shuffle and repeat modes. It is a different store from
        // getPreferences, which keeps the list scroll position.
        return this.getSharedPreferences("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * An absent key reads as OFF. valueOf throws for any stored text that is not a RepeatMode
     * name.
     */
    private Playlist.RepeatMode readSavedRepeatMode(
    )
    {
        SharedPreferences preferences = getPrefs();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * An absent key reads as SEQUENTIAL. valueOf throws for any stored text that is not a
     * ShuffleMode name.
     */
    private Playlist.ShuffleMode readSavedShuffleMode(
    )
    {
        SharedPreferences preferences = getPrefs();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * statusText is recorded even when the title view is missing, so the later placeholder checks
     * and saved state still see the text.
     */
    private
    void setTrackTitle(
            final String trackTitle
    )
    {
        Audio628897.this.statusText = trackTitle;

        if (Audio628897.this.trackTitleView == null)
        {
            Audio628897.this.trackTitleView = (TextView)Audio628897.this.findViewById(R.id.track_title);
        }
        if (Audio628897.this.trackTitleView != null)
        {
            Audio628897.this.trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Besides setting the text, the first call caches currentTimeView, which the blinker and
     * stopBlink need before they can act.
     */
    private
    void setCurrentTimeText(
            final String currentTime
    )
    {
        if (Audio628897.this.currentTimeView == null)
        {
            Audio628897.this.currentTimeView = (TextView)Audio628897.this.findViewById(R.id.time_current);
        }
        if (Audio628897.this.currentTimeView != null)
        {
            Audio628897.this.currentTimeView.setText(currentTime);
        }
    }

    /**
     * Requests that the manager rebuild the list from the track resource arrays and save it
     * afterwards. The expander is set as the manager's current playlist before the intent is
     * started, so it is in place when the manager handles EXPAND. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private
    void expandPlaylist(

    )
    {
        Intent expandIntent = new Intent(
                "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628897.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio628897_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = MAIN_PLAYLIST_TITLE;
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.resolveShuffleMode();
        playlistExpander.repeatMode = this.resolveRepeatMode();
        // Uses the same id as the directly built list in onCreate.
        playlistExpander.playlistId = this.getClass().getName();

        Audio628897_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        expandIntent.putExtra(
                "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio628897_track_files);
        expandIntent.putExtra(
                "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio628897_track_titles);
        expandIntent.putExtra(
                "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio628897_track_descriptions);
        expandIntent.putExtra(
                "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio628897_track_types);
        expandIntent.putExtra(
                PLAYLIST_EXTRA_FILENAME,
                PLAYLIST_FILENAME);
        expandIntent.putExtra(
                "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);

        this.startRefreshAnimation();
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (the layout manager
     * returns -1), for restoreListScroll. With a playlist it also stores the player state name and
     * the current index. These go to the activity's own preferences, not the getPrefs file.
     */
    private
    void saveListScroll(

    )
    {
        if (this.layoutManager != null)
        {
            int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visiblePosition == -1)
                visiblePosition = 0;

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", visiblePosition);
                    if (this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a list matching this one, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingCurrentPlaylist(

    )
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Brings the seek bar, time labels, title and buttons in line with the service. When the
     * service holds this list, the bar gets the duration as its maximum and the current position
     * (0:00 when the position is -1). While playing, a one-second progressUpdater chain is
     * started. Otherwise the bar is disabled and zeroed, the title shows the no_track placeholder,
     * blinking stops and the rows are redrawn.
     */
    private
    void refreshPlaybackUi(

    )
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                // Set both the max and position here
                if (audioService.hasTrack())
                {
                    // The title is rewritten only when the view is not cached yet, nothing is
                    // stored, or the placeholder is showing.
                    seekBar.setMax(audioService.getDuration());
                    // Do not overwrite error
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    String currentTime;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    this.setCurrentTimeText(currentTime);
                    int duration = audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Only user drags act. They seek the service when it holds this list, and the time
                // label follows either way. Programmatic setProgress calls from progressUpdater
                // and the receivers report isFromUser false, so they never seek.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean isFromUser)
                    {
                        if (isFromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sb)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb)
                    {
                    }
                });
                this.updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                this.setTrackTitle(getString(R.string.no_track));
                this.stopBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A value of -1 means the accent colour comes from the toolbar theme style. Otherwise the
     * passed colour is used. The secondary colour starts as the accent and is replaced by a blend
     * with the theme style when the theme resolves. Transport buttons, the title and the time
     * labels take the accent, and the shuffle and repeat indicators take the secondary colour.
     */
    private
    void applyThemeColors(
            int accentColor
    )
    {
        if (accentColor == -1)
        {
            int resId = DisplayUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                this.accentColor = DisplayUtils.getAccentFromStyle(DisplayUtils.getThemeStyle(this, resId));
            }
        }
        else
        {
            this.accentColor = accentColor;
        }

        this.secondaryColor = this.accentColor;
        int resId = DisplayUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            this.secondaryColor = DisplayUtils.blendColor(DisplayUtils.getThemeStyle(this, resId), this.accentColor);
        }
        ImageView playIndicator = (ImageView)this.findViewById(R.id.play);
        if (playIndicator != null)
        {
            playIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIndicator = (ImageView)this.findViewById(R.id.pause);
        if (pauseIndicator != null)
        {
            pauseIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView)this.findViewById(R.id.track_title);
        if (trackTitleText != null)
        {
            trackTitleText.setTextColor(this.accentColor);
        }
        TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeText != null)
        {
            currentTimeText.setTextColor(this.accentColor);
        }
        ImageView prevIndicator = (ImageView)this.findViewById(R.id.prev);
        if (prevIndicator != null)
        {
            prevIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIndicator = (ImageView)this.findViewById(R.id.next);
        if (nextIndicator != null)
        {
            nextIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeText != null)
        {
            totalTimeText.setTextColor(this.accentColor);
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the track is
     * not live, and the device has telephony when a ringtone is wanted. Each failure shows its own
     * toast. On success the copy runs in SetRingtoneService, which receives the item, the playlist
     * folder and the ringtone type.
     */
    private void startSetRingtone(
            int itemIndex,
            int ringtoneType
    )
    {
        if (isExternalStorageMounted())
        {
            if (this.playlist != null)
            {
                AudioItem item = null;
                if (this.playlist.isValidIndex(itemIndex))
                {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null)
                {
                    if (item.playbackType.isLive())
                    {
                        // A live stream can't be copied to a local file
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Done in a service; reading assets or downloading takes time
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony. A missing TelephonyManager is treated as having
     * it.
     */
    private boolean hasTelephony(

    )
    {
        boolean hasTelephony = true; // optimistic default
        TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
        {
            switch (manager.getPhoneType())
            {
                case TelephonyManager.PHONE_TYPE_NONE:
                    // Wifi only tablet, or has
                    // telephony features disabled
                    hasTelephony = false;
                    break;
                default:
                    break;
            }
        }
        return hasTelephony;
    }

    /**
     * Throws for anything but the three RingtoneManager types. The callers in this class pass only
     * those three.
     */
    private String getRingtoneTypeName(
            int ringtoneType
    )
    {
        int descriptionId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                descriptionId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                descriptionId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                descriptionId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return this.getString(descriptionId);
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName()
    {
        String activityType = "Audio";
        return activityType.toLowerCase() + EVENT_NAME_SUFFIX;
    }

    /**
     * False without a cache service or with a null or empty name. Otherwise it checks that the
     * path the cache service gives exists on disk.
     */
    private boolean isCachedFilePresent(
            String fileName
    )
    {
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands a newly installed list to the service while keeping its place. When the service's list
     * differs from this.playlist and is not the same list as the new one, the method returns
     * without handing anything over. Otherwise the current index is carried over: the service's
     * index is kept when it points at the service's current item, and otherwise the item is looked
     * up by value and then by uri. The player state is copied too. A service with no list just
     * receives the new one.
     */
    private void syncPlaylistWithService(
            Playlist newPlaylist
    )
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // The receivers assign playlist before calling this, so this.playlist is normally
                // the new list itself here.
                if (!servicePlaylist.isEqualTo(this.playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // Carry the service's current track over to the new list
                    int index = servicePlaylist.getCurrentIndex();
                    // A cursor of -1, or one pointing at a different track than the service is
                    // playing, is re-derived. For example, a service index of 4 that no longer
                    // matches is replaced by the current item's position in the new list.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Binds the list to the RecyclerView, creating the adapter once and swapping lists after that,
     * and restores the scroll. With both a list and a service, it may start playback: first the
     * autoPlayTrack index, else track 0 when refreshPending is set.
     */
    private
    void populateList()
    {
        if (recyclerView == null)
        {
            // Not created yet
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            this.recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio628897));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }

        restoreListScroll();

        if (this.playlist != null && this.audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());

                // Playback starts only when the service is stopped, or is paused on a different
                // list. A preparing or playing service is left alone.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending refresh it returns here, so refreshPending is only cleared
                // after a start attempt.
                if (!refreshPending)
                {
                    return;
                }
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());

                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist))
                {
                    playTrackAt(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Moves the cursor to the index and plays the adapter's item there. An index without an item
     * starts nothing. The service receives this list with trackIndex 0 and a playback reset before
     * the play intent carries the index. Nulling trackTitleView forces a fresh lookup on the next
     * title update. When not yet bound, the play intent is also used to bind, and
     * onServiceConnected refreshes the UI.
     */
    private void playTrackAt(
            int trackIndex
    )
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(this.playlist);
            audioService.trackIndex = 0;
            audioService.resetPlayback(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            startService(playIntent);
            this.trackTitleView = null;
            if (!this.serviceBound)
            {
                bindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Scrolls to the row stored by saveListScroll, or to row 0 when nothing is stored.
     */
    private void restoreListScroll(
    )
    {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Empty or null messages show nothing. The toast object is created once and reused.
     */
    private void showToast(
            final String message
    )
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Publishes this.playlist as the manager's current playlist before sending SAVE, so the
     * manager saves this instance under the shared file name.
     */
    private void savePlaylist(

    )
    {
        Intent saveIntent = new Intent(
                "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628897.PlaylistManager.action.SAVE",
                null,
                this,
                Audio628897_PlaylistManager.class);
        saveIntent.putExtra(
                PLAYLIST_EXTRA_FILENAME,
                PLAYLIST_FILENAME);
        Audio628897_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * Does nothing until currentTimeView has been looked up by setCurrentTimeText. The label is
     * made visible again as soon as blinking stops, so it is not left hidden.
     */
    private void stopBlink(

    )
    {
        if (this.blinker != null && this.currentTimeView != null)
        {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise the request is
     * remembered, and onCreateOptionsMenu replays it.
     */
    private void startRefreshAnimation(

    )
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            this.startProgressWhenReady = false;
        }
        else
        {
            // Menu not created yet; start once it is
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred flag, so a menu created later does not start an animation for work
     * that has already ended.
     */
    private void stopRefreshAnimation(

    )
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Checks the submenu entries that match the resolved modes. Any repeat mode besides ONE_TRACK
     * and ALL_TRACKS checks the off entry.
     */
    @Override
    public
    boolean onPrepareOptionsMenu(
            Menu menu
    )
    {
        // Fix up check states of shuffle / repeat options
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null)
        {
            SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode currentShuffleMode = this.resolveShuffleMode();
                int shuffleModeOnOff = currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = subMenu.findItem(shuffleModeOnOff);
                if (shuffleModeItem != null)
                {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null)
        {
            SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode currentRepeatMode = this.resolveRepeatMode();

                int currentRepeatModeItem = R.id.repeat_mode_off;
                switch (currentRepeatMode)
                {
                    case ONE_TRACK:
                        currentRepeatModeItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        currentRepeatModeItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatModeItem = subMenu.findItem(currentRepeatModeItem);
                if (repeatModeItem != null)
                {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reposts itself every 1000 ms while the service is playing. It stops on its own once playback
     * stops, the service is gone or the seek bar has been nulled. A position of -1 is written to
     * the bar as it is and shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (Audio628897.this.audioService != null)
            {
                SeekBar bar = Audio628897.this.seekBar;
                if (bar != null)
                {
                    int progress = Audio628897.this.audioService.getPosition();
                    if (progress != -1)
                    {
                        bar.setProgress(progress);
                        Audio628897.this.setCurrentTimeText(TimeFormat.format(progress));
                    }
                    else
                    {
                        // Nothing loaded yet, or an error
                        bar.setProgress(progress);
                        Audio628897.this.setCurrentTimeText("0:00");
                    }
                    if (Audio628897.this.audioService.isPlaying())
                    {
                        bar.postDelayed(Audio628897.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Blinks the current time
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick applies blinkVisible and then flips it, so the label alternates between
            // visible and invisible. Before setCurrentTimeText has cached the view, ticks do
            // nothing.
            if (Audio628897.this.currentTimeView != null)
            {
                if (Audio628897.this.blinkVisible)
                {
                    Audio628897.this.currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    Audio628897.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio628897.this.blinkVisible = !Audio628897.this.blinkVisible;
            }
        }
    });

    @Override
    protected
    boolean isToolbarEnabled(

    )
    {
        return true;
    }

    /**
     * The base class calls this to install the audio_main layout.
     */
    @Override
    protected
    void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected
    boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * A toolbar colour of -1 leaves the controls bar background unchanged. The status-bar colour
     * is passed on as the accent, so -1 there falls back to the theme accent.
     */
    @Override
    protected
    void onToolbarSwatchReady(
            final int toolbarColor,
            final int statusBarColor
    )
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(statusBarColor);
    }

    /**
     * Repeats the banner load once the base class signals the delayed ad load.
     */
    @Override
    public
    void onDelayedAdLoad(
    )
    {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public
    void onBackPressed(
    )
    {
        super.onBackPressed();
    }

    /**
     * Sets up views and listeners, restores saved state, then obtains the playlist. When the
     * manager is idle, an expandable list is loaded through the manager, and a fixed list is built
     * from the resource arrays and shown at once. When the manager is busy, its result arrives
     * later through PlaylistManagerReceiver. Theme colours are applied last.
     */
    @Override
    public
    void onCreate(
            Bundle savedInstanceState
    )
    {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio628897_activity_title);

        // The controls stub is inflated into the music_controls layout. When inflation returns
        // nothing, the stub is hidden.
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own root id instead of taking the
            // stub's.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsSection = controlsStub.inflate();
            if (controlsSection == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true); // Improved performance
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // The theme index is read only once. A value already set is kept.
        if (theme == -1)
        {
            theme = AppInfo.getThemeIndex(this);
        }

        // True when track info is showing or being fetched
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch counts as restoring track info even when the dialog itself was not
            // showing.
            if (pendingItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
            {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // May be -1 for no index
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.refreshPending = false;

        // Only an idle manager is asked to load. Otherwise a load or expand is already under way
        // and its broadcast will deliver the list.
        if (!Audio628897_PlaylistManager.isLoading(this))
        {
            playlistExpandable =
                Playlist.isExpandable(
                    this,
                    R.array.Audio628897_track_types,
                    R.array.Audio628897_track_files);

            // Expandable lists go through the manager and show the refresh action.
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // if showing track info, don't expire
                this.loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Fixed lists are built here with the saved modes and the class-name id and
                // populated directly. No manager round trip is needed.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = MAIN_PLAYLIST_TITLE;
                Playlist.PlaylistExpander expander = playlistExpander
                        .withResources(
                            this,
                            R.array.Audio628897_track_files,
                            R.array.Audio628897_track_titles,
                            R.array.Audio628897_track_descriptions,
                            R.array.Audio628897_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.resolveShuffleMode();
                expander.repeatMode = this.resolveRepeatMode();
                expander.playlistId = this.getClass().getName();
                this.playlist = expander.build();

                this.populateList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // On a fresh start, both flags are recomputed from the resource arrays. After
                // recreation, the saved values are kept.
                needRefreshAction = playlistExpandable =
                    Playlist.isExpandable(
                        this,
                        R.array.Audio628897_track_types,
                        R.array.Audio628897_track_files);
            }
            // Starts the animation when an expand is already running, so the indicator matches the
            // running work.
            if (Audio628897_PlaylistManager.isExpanding(this))
            {
                this.startRefreshAnimation();
            }
        }

        // Makes the volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            this.displayRotation = display.getRotation();
        }
        // Applies theme colours with -1, meaning the accent comes from the toolbar theme until the
        // toolbar swatch supplies a colour.
        applyThemeColors(-1);
    }

    @Override
    protected
    Dialog onCreateDialog(
            int id
    )
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                Audio628897.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                Audio628897.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
            {
                // Cancelling cancels the running task, drops the pending item and removes the
                // dialog, so the next showDialog builds a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (Audio628897.this.trackInfoTask != null)
                        {
                            Audio628897.this.trackInfoTask.cancel(true);
                            Audio628897.this.trackInfoTask = null;
                            Audio628897.this.pendingItem = null;
                            Audio628897.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog, each section is shown with its text or hidden
     * entirely when the text is empty, and a missing title shows the "no title" string. For the
     * progress dialog, it starts the fetch that matches the pending item's type.
     */
    @Override
    protected
    void onPrepareDialog(
            int id,
            Dialog dialog
    )
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // The artist, album, year, stream-status and description sections all follow the
                // same pattern: heading, divider line and text are shown together or hidden
                // together.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position of the dialog
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after layout has measured the
                            // description. An immediate scrollTo would be clamped against an
                            // unmeasured view.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, Audio628897.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            final AudioItem item = this.pendingItem;
            if (item != null)
            {
                if (item.playbackType.isLive())
                {
                    // A live stream is queried online only when its uri differs from lastFailedUrl.
                    // Otherwise the dialog opens with no stream data.
                    if (hasNewSource(item.uri))
                    {
                        // The status page is read by an online task that receives the item's uri.
                        this.pendingItem = item;
                        HtmlTrackInfoTask onlineMetadataTask = new HtmlTrackInfoTask(new Audio628897TrackInfoDataListener(this, item));
                        trackInfoTask = onlineMetadataTask;
                        onlineMetadataTask.execute(new String[] { item.uri });
                        return;
                    }
                    // For the same failed uri, the info dialog opens with only the item's own
                    // data.
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                this.pendingItem = item;
                ResultCallback callback = new Audio628897TrackInfoResultCallback(this, item);
                if (item.isAsset())
                {
                    // Assets are read through a file descriptor opened from the app's assets.
                    AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
                    trackInfoTask = assetMetadataTask;
                    try
                    {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "a" and uri "b.mp3" give "a/b.mp3". A null or empty
                        // folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetMetadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e)
                    {
                        // When the asset cannot be opened, the task is dropped and the dialog
                        // opens without extracted metadata. showTrackInfo is posted rather than
                        // called directly from this callback.
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingItem = null;
                        if (uiHandler != null)
                        {
                            uiHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live nor assets are read from their uri by a file
                // metadata task.
                FileMetadataTask fileMetadataTask = new FileMetadataTask(callback);
                trackInfoTask = fileMetadataTask;
                fileMetadataTask.execute(new String[] { item.uri });
                return;
            }
            // With nothing pending there is nothing to fetch, so the progress dialog is closed
            // with the failure toast. The removal is posted rather than done inside this callback.
            if (uiHandler != null)
            {
                uiHandler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Binds the audio service unless a bind is bound or pending, and registers the three local
     * receivers. It then refreshes the playback UI from whatever audioService holds at this point.
     * onServiceConnected refreshes again once the binding completes.
     */
    @Override
    public
    void onStart(
    )
    {
        super.onStart();

        playbackType = PodcastPreferences.getPlaybackType(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent bindIntent = new Intent("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The null checks keep a receiver from being registered twice. onStop nulls each one after
        // unregistering it.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(RINGTONE_SET_BROADCAST);
            filter.addAction(RINGTONE_ERROR_BROADCAST);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        // Listen for playlist broadcasts
        if (this.playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_BROADCAST);
            filter.addAction(PLAYLIST_NOT_LOADED_BROADCAST);
            filter.addAction(PLAYLIST_SAVED_BROADCAST);
            filter.addAction(PLAYLIST_EXPANDED_BROADCAST);
            filter.addAction(PLAYLIST_ERROR_BROADCAST);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Until the service connects, this can show the disabled no-track state.
        this.refreshPlaybackUi();
    }

    @Override
    public
    void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the scroll and player state every time the activity loses focus.
     */
    @Override
    public
    void onPause()
    {
        super.onPause();
        saveListScroll();
        retainingInstance = false;
    }

    /**
     * Only expandable lists react. A status of EXPANDED triggers a fresh expand, SAVED triggers a
     * load with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected
    void onRestart()
    {
        super.onRestart();
        if (this.playlistExpandable)
        {
            AdHelper.resume();
            PlaylistStatus status = Audio628897_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected
    void onRestoreInstanceState(
            Bundle savedInstanceState
    )
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public
    Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration-change instance is being retained. onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match what onCreate reads back. The description scroll is taken from the live view
     * when the info dialog is open, so it reflects where the user left it.
     */
    @Override
    public
    void onSaveInstanceState(
            Bundle outState
    )
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected
    void onUserLeaveHint()
    {
    }

    /**
     * Saves an expandable list unless the manager is already saving, and cancels the cache sync.
     * It unbinds when bound or when a bind is pending, and unregisters every receiver. Dropping
     * the cached title and seek-bar views makes the next start look them up again.
     */
    @Override
    public void onStop(
    )
    {
        super.onStop();

        if (this.playlistExpandable && !Audio628897_PlaylistManager.isSaving(this))
        {
            this.savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (this.serviceBound || this.bindRequested)
        {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (audioReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The task is cancelled before super.onDestroy so it does not deliver into a destroyed
     * activity.
     */
    @Override
    public
    void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * On connect, it keeps the cache service, marks it bound, selects the cache file and starts a
     * merge with this screen's own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public
        void onServiceConnected(
                ComponentName className,
                IBinder baseBinder
        )
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) baseBinder).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.startMergeAndDelete("Audio628897_cache.dat");
        }

        @Override
        public
        void onServiceDisconnected(
                ComponentName className
        )
        {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public final
    void onTrackSelected(
            int index
    )
    {
        if (index < 0)
        {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the action constant as its group id and the track index as its item id.
     * Track info is offered only for a real item. The ringtone entry needs telephony as well as
     * its flag.
     */
    @Override
    public final
    void onCreateContextMenu(
            ContextMenu menu,
            int index
    )
    {
        if (this.playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = this.playlist.getItem(index);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU_ID, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(RINGTONE_MENU_ID, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(NOTIFICATION_SOUND_MENU_ID, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(ALARM_SOUND_MENU_ID, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(SHARE_MENU_ID, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Only the write-settings result is handled here. If access is now granted and both pending
     * values are set, the flow continues into ensureStoragePermission. Otherwise the request is
     * dropped.
     */
    @Override
    public
    void onActivityResult(
            final int requestCode,
            final int resultCode,
            final Intent resultData
    )
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // If the app has permission, continue
                if (this.permissionRequestCode != -1 && this.permissionItemIndex != -1)
                {
                    this.ensureStoragePermission(this.permissionRequestCode, this.permissionItemIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The stored index is used because the system callback carries only the
                    // request code.
                    startSetRingtone(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Either way, be done; clean up
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * Track menu items encode the action as the group id (the *_MENU_ID constants) and the track
     * index as the item id, as added in onCreateContextMenu.
     */
    @Override
    public
    boolean onContextItemSelected(
            MenuItem menuItem
    )
    {
        // The item id is the track index
        int itemId = menuItem.getItemId();
        // An item id of -1 is not treated as a track index and goes to the superclass.
        if (itemId == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId())
        {
            case TRACK_INFO_MENU_ID:
                if (this.playlist != null)
                {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null)
                    {
                        // The item is stored before showDialog because onPrepareDialog reads
                        // pendingItem to pick the fetch.
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case RINGTONE_MENU_ID:
                if (this.ringtoneEnabled)
                {
                    // Sound requests take two steps: write-settings access, checked only from M
                    // onward, then storage permission. Each step stores the code and index for the
                    // next.
                    if (this.canWriteSettings())
                    {
                        ensureStoragePermission(REQUEST_SET_RINGTONE, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemId);
                    }
                }
                break;
            case NOTIFICATION_SOUND_MENU_ID:
                if (this.notificationEnabled)
                {
                    if (this.canWriteSettings())
                    {
                        ensureStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            case ALARM_SOUND_MENU_ID:
                if (this.alarmEnabled)
                {
                    if (this.canWriteSettings())
                    {
                        ensureStoragePermission(REQUEST_SET_ALARM_SOUND, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, itemId);
                    }
                }
                break;
            case SHARE_MENU_ID:
                if (this.shareEnabled)
                {
                    Intent shareIntent = null;

                    if (this.playlist != null)
                    {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null)
                        {
                            // Share text comes from buildNowPlayingText, falling back to the app
                            // name when it is empty.
                            String defaultNowPlaying = buildNowPlayingText(item);
                            if (defaultNowPlaying.length() == 0)
                            {
                                defaultNowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, theme));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, defaultNowPlaying);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        this.startActivity(shareIntent);
                    }
                }
                break;

            case PLAY_AFTER_DOWNLOAD_MENU_ID:
                if (this.playlist != null)
                {
                    AudioItem item = this.playlist.getItem(itemId);

                    if (item != null && item.isDownloadable() && !item.playbackType.isLive())
                    {
                        // Each PendingIntent gets a fresh request code from RequestCodes. Two
                        // pending service intents with equal intents and the same code would
                        // otherwise resolve to one PendingIntent.
                        int requestCode = RequestCodes.next();

                        Playlist fromList = this.playlist;
                        String title = item.title;

                        // This play intent is fired later, once the download finishes. It carries
                        // the track index, list id, manager prefix and title, plus a pending
                        // intent that reloads the stored list.
                        Intent playTrackIntent = new Intent("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.audio.action.PLAY", null, this, AudioService.class);
                        playTrackIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
                        playTrackIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

                        if (fromList != null)
                        {
                            playTrackIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.PLAYLIST_ID", fromList.id);
                        }
                        playTrackIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.PLAYLIST_MANAGER_PREFIX", Audio628897_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playTrackIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio628897_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
                        playTrackIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(
                                    this,
                                    requestCode,
                                    playTrackIntent,
                                    0
                            );

                        if (pendingIntent != null)
                        {
                            // A bound cache service queues the download directly with the autoplay
                            // intent. Otherwise the DOWNLOAD action carries the same intent to the
                            // cache service.
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.enqueueDownload(item.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                // Download and play
                                Intent downloadIntent = new Intent(
                                        ACTION_CACHE_DOWNLOAD,
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, item.uri);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                downloadIntent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case DOWNLOAD_MENU_ID:
                if (this.playlist != null)
                {
                    AudioItem item = this.playlist.getItem(itemId);

                    if (item != null && item.isDownloadable() && !item.playbackType.isLive())
                    {
                        // Without a bound cache service, the request goes as a DOWNLOAD intent
                        // with autoplay off. With one, the service is called directly.
                        if (this.audioCacheService == null)
                        {
                            // Download but do not play
                            Intent intent = new Intent(
                                    ACTION_CACHE_DOWNLOAD,
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, item.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            this.startService(intent);
                        }
                        else
                        {
                            this.audioCacheService.download(item.uri);
                        }
                    }
                }
                break;

            case CANCEL_DOWNLOAD_MENU_ID:
                // Cancelling needs the bound cache service. There is no intent fallback.
                if (this.playlist != null && this.audioCacheService != null)
                {
                    AudioItem item = this.playlist.getItem(itemId);

                    if (item != null)
                    {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case PLAY_MENU_ID:
            case PLAY_NOW_MENU_ID:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case PAUSE_MENU_ID:
                // Pause acts only when the service is playing this list and isItemActionable accepts the
                // index.
                if (
                        this.audioService != null
                        && this.playlist != null
                        && this.playlist.isSameAs(audioService.getPlaylist())
                        && this.playlist.isItemActionable(itemId))
                {
                    // Before the pause intent, the service's trackIndex is reset to 0 and its
                    // playback reset.
                    audioService.trackIndex = 0;
                    audioService.resetPlayback(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(pauseIntent);
                }
                break;

            case STOP_MENU_ID:
                if (
                        this.audioService != null
                        && this.playlist != null
                        && this.playlist.isSameAs(audioService.getPlaylist())
                        && this.playlist.isItemActionable(itemId))
                {
                    audioService.trackIndex = 0;
                    audioService.resetPlayback(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
                break;

            case RESET_MENU_ID:
                if (this.audioService != null && this.playlist != null)
                {
                    // If this list is playing and isItemActionable accepts the index, the service is
                    // rewound and the saved position zeroed. Otherwise only the saved position is
                    // zeroed, which needs the cache service. Rows are redrawn only when something
                    // changed.
                    boolean listChanged = false;
                    // In this branch the service is rewound to position 0 and the saved position
                    // is cleared as well when the cache service is bound.
                    if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isItemActionable(itemId))
                    {
                        // Rewind the current track
                        audioService.trackIndex = 0;
                        audioService.resetPlayback(false);
                        audioService.seekTo(0);
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        listChanged = true;
                    }
                    else if (this.audioCacheService != null)
                    {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        listChanged = true;
                    }

                    if (listChanged)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deleting falls back to a DELETE intent carrying the uri when the cache service is
            // not bound.
            case DELETE_DOWNLOAD_MENU_ID:
                if (this.playlist != null)
                {
                    AudioItem item = this.playlist.getItem(itemId);

                    if (item != null)
                    {
                        if (this.audioCacheService == null)
                        {
                            Intent intent = new Intent(
                                    "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, item.uri);
                            this.startService(intent);
                        }
                        else
                        {
                            this.audioCacheService.deleteCachedFile(item.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public
        void onReceive(
                Context context,
                Intent intent
        )
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public
        void onReceive(
                Context context,
                Intent intent
        )
        {
            String action = intent.getAction();
            if (!RINGTONE_SET_BROADCAST.equals(action))
            {
                RINGTONE_ERROR_BROADCAST.equals(action);
            }
        }
    }

    /**
     * Every service broadcast is ignored unless the service holds this activity's list, so another
     * list's playback never touches this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if (BROADCAST_STATE_CHANGED.equals(action))
            {
                String state = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The state extra must be a PlayerState name, because valueOf rejects anything
                // else.
                switch (AudioService.PlayerState.valueOf(state))
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        // Preparing counts as playing for the buttons, shows the service's title
                        // and zeroes the bar and the time.
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Zero out the slider
                        if (seekBar == null)
                        {
                            // The seek bar may have been nulled in onStop, so it is looked up
                            // again before zeroing.
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // A real title is blanked on stop, but the no_track placeholder is left in
                        // place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing refreshes the whole UI, which also restarts the one-second
                        // progress chain.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused blinks the time label until a later state calls stopBlink.
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the playing indicator follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged(); // updates "is playing" indicator
                }
            }
            else if (BROADCAST_POSITION_CHANGED.equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && Audio628897.this.statusText != null && !Audio628897.this.statusText.equals(getString(R.string.no_track)))
                {
                    // While the service is stopped and a real title is showing, the new text is
                    // replaced by an empty title.
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if (!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action))
            {
                // Error text becomes the title, and refreshPlaybackUi then keeps it because it is
                // not the placeholder.
                String errorText = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.ERROR_MESSAGE");
                if (errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Once the service connects, the UI is refreshed, the pause blink restarts if needed, and the
     * two lists are reconciled. A non-empty service list that is the same list replaces the
     * activity's instance. A different non-empty list is left alone. An empty or missing list
     * receives this one. Then the pending autoplay or refresh track is played and the indicators
     * are redrawn.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public
        void onServiceConnected(
                ComponentName className,
                IBinder baseBinder
        )
        {
            audioService = (AudioService) ((ServiceBinder) baseBinder).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            if (Audio628897.this.playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Adopting the service's instance means both sides share one cursor and state
                    // afterwards.
                    if (Audio628897.this.playlist.isSameAs(servicePlaylist))
                    {
                        // Use the service's instance of the list
                        Audio628897.this.playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.resetPlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(Audio628897.this.playlist);
                    audioService.trackIndex = 0;
                    audioService.resetPlayback(false);
                }
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            updateShuffleIndicator(resolveShuffleMode());
            updateRepeatIndicator(resolveRepeatMode());
        }

        // Only the bound flag is cleared. audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Installs lists delivered by the playlist manager, re-expands when nothing was stored, and
     * stops the refresh animation when an expand finishes or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (PLAYLIST_LOADED_BROADCAST.equals(action))
            {
                // Computed against the old list before it is replaced. A service with no list also
                // counts as matching.
                boolean listCorresponds = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Retrieve menu item settings
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                // The modes are resolved before the swap, so the loaded list takes the user's
                // saved modes rather than whatever was stored with it.
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist loadedPlaylist = Audio628897_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // Restore state
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    populateList();

                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    // The loaded list is saved right away, so the stored copy carries the restored
                    // modes.
                    savePlaylist();

                    if (listCorresponds)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if (PLAYLIST_NOT_LOADED_BROADCAST.equals(action))
            {
                // No stored playlist yet; build one
                expandPlaylist();
            }
            else if (PLAYLIST_EXPANDED_BROADCAST.equals(action))
            {
                // Same handling as a load, except the list is not saved here.
                boolean listCorresponds = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Retrieve menu item settings
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist expandedPlaylist = Audio628897_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    // Restore state
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    populateList();

                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    if (listCorresponds)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // The animation stops even if the manager delivered no list.
                stopRefreshAnimation();
            }
            else if (PLAYLIST_SAVED_BROADCAST.equals(action))
            {
                // Nothing to do
            }
            else if (PLAYLIST_ERROR_BROADCAST.equals(action))
            {
                // Only ERROR_EXPANDING stops the animation. Other statuses are ignored.
                String statusString = intent.getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus)
                    {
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

    /**
     * Puts share in the action bar or removes it, and keeps the refresh item only when
     * needRefreshAction is set. A deferred animation starts here, once the item exists.
     */
    @Override
    public
    boolean onCreateOptionsMenu(
            Menu menu
    )
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareInActionBar)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Keep a ref so the refresh animation can be started later
        if (this.needRefreshAction)
        {
            // The item is kept so startRefreshAnimation can expand it later.
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.startProgressWhenReady)
            {
                this.startRefreshAnimation();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * In the background, reconciles each track's cache entry with wifi, the presence of the file
     * and the service's playback. The result reports whether any entry changed, so onPostExecute
     * knows whether to redraw the rows. The loops check isCancelled on every step, so onStop's
     * cancel ends them early.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio628897 owner;

        @Override
        protected final
        Object doInBackground(
                Object[] params
        )
        {
            Playlist playlist = owner.playlist;
            boolean contentChanged = false;

            if (playlist != null && owner.audioCacheService != null)
            {
                boolean wifi = NetworkState.isWifi();
                boolean autoDownload = NetworkState.isConnected();

                if (owner.audioService != null)
                {
                    // Who's playing?
                    boolean currentIsPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When another list is playing, currentIsPlaying is false, so the play-state
                    // sync at the end of the loop is skipped for every item.
                    AudioItem currentItem = currentIsPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    for (int pos = 0; pos < count && !isCancelled(); ++pos)
                    {
                        AudioItem item = owner.playlist.getItem(pos);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (owner.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItemFromQueue = owner.audioCacheService.getCacheItem(uri);

                                // A flagged entry keeps its flag only on wifi with its file
                                // present. Otherwise the flag is cleared.
                                if (cacheItemFromQueue.flagged)
                                {
                                    if (!(wifi && owner.isCachedFilePresent(cacheItemFromQueue.fileName)))
                                    {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        contentChanged = true;
                                    }
                                }
                                else if (cacheItemFromQueue.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded, unflagged entry is flagged when on wifi with
                                    // its file present. Otherwise it is set back to NONE.
                                    if (wifi && owner.isCachedFilePresent(cacheItemFromQueue.fileName))
                                    {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    contentChanged = true;
                                }

                                // The state is read from the entry fetched before the changes
                                // above.
                                CacheItem.CacheState cacheState = cacheItemFromQueue.state;

                                // Start queued downloads when possible
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    // Queued entries start downloading when connected, unless the
                                    // track is live or not downloadable.
                                    if (item.isDownloadable() && !item.playbackType.isLive())
                                    {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                }
                                else if
                                (
                                    (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    &&
                                    (!currentIsPlaying || !isCurrent)
                                )
                                {
                                    // An entry marked playing or streaming that is not the item
                                    // actually playing from this list is set to STOPPED.
                                    owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    contentChanged = true;
                                }
                            }

                            if (currentIsPlaying && isCurrent)
                            {
                                // Sync the actual play state
                                CacheItem.CacheState playState;
                                // The item that is playing gets STREAMING or PLAYING, and a paused
                                // item gets PAUSED. Any other player state leaves the entry
                                // unchanged.
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        playState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!owner.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setItemState(uri, playState);
                                contentChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the flag and downloaded reconciliation runs, and no
                    // play states are touched.
                    int count = owner.playlist.size();
                    for (int pos = 0; pos < count && !isCancelled(); ++pos)
                    {
                        AudioItem item = owner.playlist.getItem(pos);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (owner.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItemFromQueue = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItemFromQueue.flagged)
                                {
                                    if (wifi && owner.isCachedFilePresent(cacheItemFromQueue.fileName))
                                    {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    if (cacheItemFromQueue.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (wifi && owner.isCachedFilePresent(cacheItemFromQueue.fileName))
                                    {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                contentChanged = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService audioCacheService = owner.audioCacheService;
            }

            return contentChanged;
        }

        @Override
        protected final
        void onCancelled(
        )
        {
        }

        @Override
        protected final
        void onPostExecute(
                Object value
        )
        {
            // Redraws only when the task was not cancelled and an entry changed.
            Boolean contentChanged = (Boolean)value;
            if (!isCancelled() && contentChanged && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
