/*
 * Shows a playlist of audio tracks with music controls, and drives playback through a bound audio
 * service while a cache service tracks downloads. The playlist is either built straight from the
 * track resource arrays, or loaded and expanded by a playlist manager service. That service
 * reports back through local broadcasts, and PlaylistManagerReceiver installs the result into the
 * shared playlist field and hands it to the audio service. Shuffle and repeat modes are stored in
 * shared preferences and override the modes saved with a playlist. onStart binds and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so the two must stay
 * paired.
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
 * The activity is its own click listener for the music controls and its own track-selection and
 * context-menu listener for the playlist adapter. The rows therefore report back here, and
 * onContextItemSelected decodes what they request.
 */
public class Audio628914 extends AndromoActivity 
	implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener,
		PlaylistAdapter.OnTrackContextListener
{		
	// dialog IDs
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * The progress dialog shown while track metadata is fetched. Its onPrepareDialog is what
	 * starts the fetch, so showing this dialog is how a fetch begins.
	 */
	static final int DIALOG_GET_TRACK_INFO = 3;
	
	// request codes for setting a track as ringtone, notification sound or alarm sound
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	/**
	 * These codes do three jobs: they are the permission request codes, they are kept in
	 * pendingRequestCode across dialogs, and they map to RingtoneManager types in
	 * setToneWithPermission and onRequestPermissionsResult.
	 */
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;
	/**
	 * Result code for the system write-settings screen. onActivityResult matches it to resume a
	 * pending tone request.
	 */
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
	
	private static boolean sFirstRun = true;
	/**
	 * Static, so every instance of this activity shares one reachability checker for
	 * isParentReachable.
	 */
	private static AndromoActivity.ParentReachability parentChecker
		= new AndromoActivity.ParentReachability();
	
	private int toolbarColor;
	/**
	 * Holds the last text given to setTrackTitle, even when the title view is missing. It is saved
	 * and restored with the instance, and is compared with the no_track string to decide whether a
	 * real title may be overwritten.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. It is null before
	 * connection, so every use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	
	/**
	 * The track info fields hold the contents of the track info dialog. onSaveInstanceState saves
	 * them so the dialog can be rebuilt after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose metadata is being fetched. Non-null means a fetch is under way. It is saved
	 * as a parcelable, and on restore it marks the activity as restored.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata task. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared when a result arrives.
	 */
	InfoTask metadataTask;
	/**
	 * A URL whose HTML metadata is skipped by isNewHtml. It is saved and restored with the
	 * instance. Being volatile, a write from any thread is visible to the main thread that reads
	 * it.
	 */
	volatile String lastFailedUrl;
	
	/**
	 * True when the track resource arrays must be expanded by the playlist manager rather than
	 * built in place. It selects the load/expand path in onCreate and onRestart, and whether
	 * onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to be started once both the service and the playlist are ready. It is
	 * cleared once acted upon.
	 */
	private boolean pendingAutoPlay;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * The refresh action item. It is null until onCreateOptionsMenu finds it, and stays null when
	 * the refresh action is removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh indicator was requested before the menu item existed.
	 * onCreateOptionsMenu then starts it. It is also saved across recreation.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps the refresh item. It is set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheApi pendingCacheRequest;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	int themeIndex = -1;
	/**
	 * A tone request (its code and track) waiting on a permission dialog or the settings screen.
	 * -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlaybackType playerType = PlaybackType.STREAM;
	private Toast toast = null;
	/**
	 * Placeholder colour until applyThemeColors replaces it. The secondary colour is derived from
	 * it there.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * audioBound is set by the connection callback. bindRequested is set as soon as bindService is
	 * called. Checking both stops a second bind while a connection is still pending, and onStop
	 * clears both.
	 */
	private boolean audioBound = false;
	private boolean bindRequested = false;
	
	// settings flags
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	
	/**
	 * Blink phase. The runnable shows the time when this is true and hides it when false, then
	 * flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created during construction on the main thread, so posted runnables run on the UI thread.
	 * Task callbacks use it to move dialog work off their worker thread.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra. -1 means none. It takes
	 * precedence over pendingAutoPlay and is reset after its single use.
	 */
	private int autoPlayIndex = -1;
	
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service, whose result may be null, so each use
			// below checks audioService again.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioBound = true;
			
			// The UI is refreshed first so the controls match the service state before the
			// playlist is reconciled.
			refreshPlaybackUi();
			
			// if it's paused just get the blink going
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlayerState() == AudioService.PlayerState.Paused)
				startBlinking();
			
			// get the playlist from the audio service
			if (playlist != null && audioService != null)
			{
				// When the service already holds a non-empty playlist that isSameAs this one, the
				// activity adopts the service's instance. The activity, the adapter and the
				// service then share one object, so the service's track position shows in the
				// list. An empty or missing service playlist is replaced by the activity's own.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// make sure the audio service playlist is the one expected by this activity
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.trackIndex = 0;
						audioService.resetPlayback(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.resetPlayback(false);
				}
				
				// An explicit auto-play index beats the generic request for track 0. Both flags
				// are cleared so auto-play happens only once per connection.
				if (autoPlayIndex >= 0)
				{
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			
			// Runs last because resolving the modes may fall back on the service, which is only
			// known now.
			updateModeIcons();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			audioBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			
			// load the previously saved cache db
			audioCacheService.selectFile("audio_cache.dat");
			
			// merge any pending queue files written while the db was loading
			audioCacheService.startMergeAndDelete("Audio628914_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			
			// A queued cache request cannot be served once the service is gone, so it is dropped.
			pendingCacheRequest = null;
		}
	};
	
	// blinks the current time while playback is paused
	private Blinker blinkTask = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Reschedules itself every 1000 ms only while the service reports playing, so pausing or
	 * stopping ends the loop on its own. A position of -1 means unknown and shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	
	/**
	 * Builds share text as the title plus a bracketed artist, album and year, then wraps it in the
	 * listening_to string. Examples: title T, artist A, year Y gives "T (A, Y)". Album B and year
	 * Y without an artist gives "T (B, Y)". Only a year gives "T (Y)". A shareable item gets its
	 * URI appended after a space. With no title, the URI alone is used.
	 */
	private String formatNowPlaying(AudioItem audioItem)
	{
		String nowPlaying = "";
		
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				
				if (haveArtist || haveAlbum || haveYear)
				{
					String playerString = title + " (";
					
					if (haveArtist)
					{
						playerString += artist;
						if (haveAlbum)
							playerString += ", " + album;
						if (haveYear)
							playerString += ", " + year;
					}
					else if (!haveAlbum)
					{
						if (haveYear)
							playerString += year;
					}
					else
					{
						playerString += album;
						if (haveYear)
							playerString += ", " + year;
					}
					
					title = playerString + ")";
				}
				
				if (audioItem.isShareable())
					nowPlaying = (title.length() > 0 ? title + " " : title) + audioItem.uri;
				else
					nowPlaying = title;
			}
			else
			{
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
					nowPlaying = audioItem.uri;
			}
		}
		
		return getString(R.string.listening_to, nowPlaying);
	}
	
	/**
	 * Performs the tone request now if external storage write permission is already granted.
	 * Otherwise it stores the request and asks for permission, first showing a rationale dialog
	 * when the platform says one is due. The permission request code equals the tone code, so
	 * onRequestPermissionsResult can map the answer back to a tone type.
	 */
	private void setToneWithPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			// whether or not to show the permission rationale message
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Reads the field rather than the parameter because the dialog
								// answers later. The field still holds the same code unless
								// another request replaced it.
								ActivityCompat.requestPermissions(Audio628914.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining, or any other button, drops the pending request so it
								// cannot be replayed later.
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				
				showConfirmDialog(getString(R.string.file_save_permission_request), listener,
					cancelListener);
				// Returns with the request still pending. The answer arrives through the dialog
				// listener and then onRequestPermissionsResult.
				return;
			}
			
			// request the permission
			ActivityCompat.requestPermissions(this,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		
		// Permission is already held, so the tone is set straight away and the pending state is
		// cleared below.
		switch (requestCode)
		{
			case PERMISSION_REQUEST_RINGTONE:
				setTone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_NOTIFICATION:
				setTone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_ALARM:
				setTone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	private void loadPlaylist(long frequencyMillisecs)
	{			
		// Asks the playlist manager service to load the saved playlist JSON, passing
		// frequencyMillisecs as the maximum-age extra. onCreate passes 0 for a restored activity.
		// The outcome is expected as one of the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts
		// that PlaylistManagerReceiver handles.
		Intent intent = new Intent(
			"com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628914.PlaylistManager.action.LOAD",
			null, this, Audio628914_PlaylistManager.class);
		intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.FILENAME",
			"Audio628914_playlist.json");
		intent.putExtra(
			"com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.MAX_AGE_MILLISECS",
			frequencyMillisecs);
		
		startService(intent);
	}
	
	// fills the track info fields from a stream item and its shoutcast metadata
	private void setTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		String shoutcast;
		// Metadata that is the same reference as StreamMetadata.empty() takes the plain branch.
		// With a song title, the dialog title becomes the item title, two line separators, then
		// the song, for example "Radio", blank line, "Song". The shoutcast block lists status,
		// listeners, peak, maximum and bitrate on separate lines.
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			String separator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
				? item.title + separator + separator + metadata.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
				.append(getString(metadata.status != 0
					? R.string.metadata_status_online : R.string.metadata_status_offline))
				.append(separator)
				.append(getString(R.string.metadata_current_listeners,
					metadata.currentListeners, metadata.uniqueListeners))
				.append(separator)
				.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
				.append(separator)
				.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
				.append(separator)
				.append(getString(R.string.metadata_bitrate, metadata.bitrate))
				.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// The stream path has no artist, album or year, so these are blanked. That makes
		// onPrepareDialog hide their rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * May be called off the main thread by a metadata listener. Task state is cleared at once, and
	 * the dialog work is posted to the UI thread, where the progress dialog is removed before the
	 * info dialog is shown with a reset scroll.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		metadataTask = null;
		pendingTrackItem = null;
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GET_TRACK_INFO);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * SHUFFLE tints the icon with the primary colour. SEQUENTIAL and any other mode reset the
	 * drawable and use the secondary colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			int color;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					shuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * The mode goes to the activity playlist and then to the service playlist. The service copy is
	 * reshuffled only when it does not hold the same tracks, since a shared list was already
	 * shuffled. The mode is committed to preferences, where it later overrides a playlist's own
	 * mode in resolveShuffleMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			// avoid double shuffles
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
				&& (playlist == null || !servicePlaylist.containsSameTracks(playlist)))
				servicePlaylist.shuffle();
		}
		updateShuffleIcon(shuffleMode);
		
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("PLAYLIST_MODE", shuffleMode.name());
				ed.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}
	
	/**
	 * OFF shows the plain repeat icon in the secondary colour. ONE_TRACK shows the repeat-one icon
	 * and ALL_TRACKS the plain icon, both in the primary colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			int color;
			switch (repeatMode)
			{
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(
						DisplayUtils.getThemeColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					repeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * The mode goes to the service first, then to the playlist and icon. It is committed under
	 * REPEAT_MODE so resolveRepeatMode returns it afterwards.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);
		
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument. Dismissing
	 * with back or outside reaches only the cancel listener, so callers must reset their state in
	 * both places.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	private void updatePlayPauseButtons(boolean playing)
	{
		// A playing service counts only when it plays this playlist, so another list playing still
		// shows the play button here.
		playing &= isPlayingThisPlaylist();
		
		// toggle the play and pause buttons in the music controls
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * False when the cache service is not connected or the name is null or empty. Otherwise the
	 * file at the service's path must exist on disk.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}
	
	/**
	 * False for a null URL and for the URL recorded in lastFailedUrl.
	 */
	private boolean isNewHtml(String url)
	{
		// onPrepareDialog uses this to choose between fetching a live stream's HTML metadata and
		// showing empty metadata at once.
		return url != null && !url.equals(lastFailedUrl);
	}
	
	/**
	 * Used when the app may not write system settings. A confirmed dialog opens the system screen
	 * for this package, and onActivityResult resumes the stored request through the storage
	 * permission step. Declining clears the request.
	 */
	private void setToneWithWriteSettings(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
		{
			@Override
			public final void onClick(DialogInterface dialog, int which) 
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse(
							"package:com.evtalia.ceramahUstadzDRFiranda.KajianIslam"));
						startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog) 
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
			cancelListener);
	}
	
	// hands the loaded playlist to the audio service, keeping the track it is playing
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// If the service plays a different list that is nevertheless the same as the new one, the
		// playing track's index is carried over. The service's own index is used when it still
		// points at its current item. Otherwise the new list is searched by item and then by URI.
		// A service list unrelated to the new one returns early, leaving the service untouched.
		// The player state is copied in every other case before handing over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
						audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOf(currentItem.uri);
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}
	
	/**
	 * One Toast is reused, so rapid toggles replace the text instead of queueing messages.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private void applyThemeColors(int toolbarColor)
	{
		// -1 asks for the accent of the toolbar theme. If no theme resolves, primaryColor keeps
		// its previous value. The secondary colour is a blend of the theme style with the primary,
		// or equals it when no theme resolves. The primary colour tints the controls and the time
		// texts, and the secondary tints the mode icons.
		if (toolbarColor == -1)
		{
			int themeResID = DisplayUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (themeResID != 0)
			{
				toolbarColor = DisplayUtils.getAccentFromStyle(
					DisplayUtils.getThemeStyle(this, themeResID));
				primaryColor = toolbarColor;
			}
		}
		else
		{
			primaryColor = toolbarColor;
		}
		secondaryColor = primaryColor;
		
		int themeResID = DisplayUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (themeResID != 0)
			secondaryColor = DisplayUtils.blendColor(
				DisplayUtils.getThemeStyle(this, themeResID), primaryColor);
		
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(primaryColor);
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(primaryColor);
		
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(primaryColor);
	}
	
	/**
	 * Refuses, with a long toast, when storage is not mounted, there is no playlist, the index is
	 * invalid, the item is a live stream, or a ringtone is asked for on a device without
	 * telephony. Otherwise SetRingtoneService gets the item, the playlist folder and the tone
	 * type. Its outcome arrives as the broadcasts SetRingtoneReceiver listens for.
	 */
	private void setTone(int trackIndex, int toneType)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getToneTypeName(toneType)), Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		AudioItem currentItem = null;		
		if (playlist.isValidIndex(trackIndex))
			currentItem = playlist.getItem(trackIndex);
		if (currentItem == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG).show();
			return;
		}
		
		if (currentItem.playbackType.isLive())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
				getToneTypeName(toneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony() && toneType == RingtoneManager.TYPE_RINGTONE)
		{	
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
				Toast.LENGTH_LONG).show();
			return;
		}
		
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.SetRingtoneService.AUDIO_ITEM",
			currentItem);
		intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.SetRingtoneService.AUDIO_FOLDER",
			playlist.folder);
		intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.SetRingtoneService.RINGTONE_TYPE",
			toneType);
		
		startService(intent);
	}
	
	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}
	
	/**
	 * Proceeds only when the adapter has an item at the index and a service reference exists. The
	 * play intent is sent with startService so playback outlives the binding. When not bound, the
	 * same intent is used to bind, and the UI refresh is left to onServiceConnected.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null
			&& audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.resetPlayback(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
			intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.TRACK_INDEX", index);
			startService(intent);
			
			// Forces setTrackTitle to look the view up again.
			trackTitleView = null;
			if (!audioBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}
	
	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	private static String getEventName()
	{
		// Always "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Throws for any type other than the three RingtoneManager types. setTone only passes those.
	 */
	private String getToneTypeName(int toneType)
	{
		int stringResId;
		
		switch (toneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				stringResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + toneType);
		}
		
		return getString(stringResId);
	}
	
	/**
	 * statusText is recorded even when the view is missing, so the text is still saved and
	 * restored.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);		
	}
	
	private void expandPlaylist()
	{		
		// Publishes a playlist descriptor through setCurrentPlaylist: the name, AUTOMATIC expand
		// mode, the saved modes, and the class name as id. It then sends EXPAND with the resource
		// array ids, asking the manager to save after expanding. The result returns as
		// PLAYLIST_EXPANDED, which stops the indicator started here.
		Intent intent = new Intent(
			"com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628914.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio628914_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio628914/playlist_4";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = resolveShuffleMode();
		expander.repeatMode = resolveRepeatMode();
		expander.playlistId = getClass().getName();
		Audio628914_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio628914_track_files);
		intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio628914_track_titles);
		intent.putExtra(
			"com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio628914_track_descriptions);
		intent.putExtra(
			"com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio628914_track_types);
		intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.FILENAME",
			"Audio628914_playlist.json");
		intent.putExtra(
			"com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		
		startService(intent);
		startRefreshIndicator();
	}
	
	/**
	 * The adapter is created on the first call and only given the new playlist afterwards. The
	 * saved scroll position is reapplied, and then any pending auto-play is resolved against the
	 * service.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;
		
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio628914));			
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		restoreListPosition();
		if (playlist != null && audioService != null)
		{
			boolean matches;
			if (autoPlayIndex >= 0)
			{
				matches = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or is paused on a different
				// playlist. A paused track of this same playlist is not restarted. autoPlayIndex
				// is used once and reset either way.
				if (audioService.isStopped() || (audioService.isPaused() && !matches))
					playTrack(autoPlayIndex);
				autoPlayIndex = -1;
			}
			else
			{
				// Without an explicit index, nothing more happens unless pendingAutoPlay is set.
				// After either branch the request is cleared, whether or not a track started.
				if (!pendingAutoPlay)
					return;
				
				matches = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matches))
					playTrack(0);
			}
			pendingAutoPlay = false;
		}
	}
	
	private SharedPreferences getPlayerPreferences()
	{
		// A named preferences file for the shuffle and repeat modes, separate from the
		// per-activity preferences that hold the list position.
		return getSharedPreferences("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioActivity",
			MODE_PRIVATE);
	}
	
	private Playlist.RepeatMode resolveRepeatMode()
	{
		// A saved mode wins. Because loadSavedRepeatMode falls back to OFF when nothing is stored,
		// the playlist and service fallbacks apply only when the preferences object is null.
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		
		return mode;
	}
	
	private Playlist.ShuffleMode resolveShuffleMode()
	{
		// Mirrors resolveRepeatMode, with SEQUENTIAL as the stored default.
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return mode;
	}
	
	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		SharedPreferences prefs = getPlayerPreferences();
		// valueOf throws IllegalArgumentException if the stored string names no constant.
		return prefs != null
			? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
			: null;
	}
	
	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		SharedPreferences prefs = getPlayerPreferences();
		return prefs != null
			? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()))
			: null;
	}
	
	/**
	 * Scrolls to the index stored under listIndex, or to the top when nothing is stored.
	 */
	private void restoreListPosition()
	{   	
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}
	}
	
	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, together with the
	 * playlist's player state and current track. commit writes synchronously before onPause
	 * returns.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null)
				{
					ed.putInt("listIndex", index);
					
					// save the playlist state and current track
					if (playlist != null)
					{
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					ed.commit();
				}
			}
		}
	}
	
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	
	private boolean isPlayingThisPlaylist()
	{
		// False when either side is missing. This check gates the controls, the seek bar and every
		// service broadcast.
		return audioService != null && playlist != null
			&& playlist.isSameAs(audioService.getPlaylist());
	}
	
	private boolean canWriteSettings()
	{
		// Below API 23 there is no runtime grant for writing settings, so this is treated as
		// allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	
	/**
	 * Returns whether the device may have a radio/telephony component.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = 
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing manager is treated as possible telephony, so the ringtone option stays
		// available.
		return telephonyManager == null
			|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private void startBlinking()
	{
		if (blinkTask != null)
			blinkTask.start();
	}
	
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * With the menu item present, the action view is expanded and the flag cleared. Otherwise the
	 * flag is set, and onCreateOptionsMenu starts the indicator once the item exists.
	 */
	private void startRefreshIndicator()
	{
		boolean startProgress;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgress = false;
		}
		else
		{
			// the menu item isn't ready yet, start it when it is
			startProgress = true;
		}
		refreshInProgress = startProgress;
	}
	
	private void stopRefreshIndicator()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshInProgress = false;
	}
	
	private void refreshPlaybackUi()
	{
		// Looked up on every call because onStop clears the cached seek bar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		
		// When the service is missing or plays another list, the controls are reset to an idle
		// state and the list is redrawn so no row looks active.
		if (audioService == null || !isPlayingThisPlaylist())
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			
			stopBlinking();
			
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			
			return;
		}
		
		seekBar.setEnabled(true);
		
		if (audioService.hasTrack())
		{
			seekBar.setMax(audioService.getDuration());
			// The service title is written only when no title is shown or the shown one is the
			// no_track text, so a title set by a broadcast is kept.
			if (trackTitleView == null || statusText == null
				|| statusText.equals(getString(R.string.no_track)))
				setTrackTitle(audioService.getTrackTitle());
			
			int position = audioService.getPosition();
			if (position != -1)
			{
				seekBar.setProgress(position);
				setCurrentTime(TimeFormat.format(position));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			
			int duration = audioService.getDuration();
			if (duration != -1)
				setTotalTime(TimeFormat.format(duration));
			else
				setTotalTime("0:00");
			
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000L);
		}
		else
			seekBar.setProgress(0);
		
		// A drag by the user seeks the service only while it still plays this playlist. The time
		// label follows the thumb either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
		{
			@Override
			public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
			{
				if (fromUser && audioService != null)
				{
					if (isPlayingThisPlaylist())
						audioService.seekTo(progress);
					
					setCurrentTime(TimeFormat.format(progress));
				}
			}
			
			@Override
			public final void onStartTrackingTouch(SeekBar bar)
			{}
			
			@Override
			public final void onStopTrackingTouch(SeekBar bar)
			{}
		});
		
		updatePlayPauseButtons(audioService.isPlaying());
	}
	
	private void savePlaylist()
	{
		// The current playlist is published through setCurrentPlaylist before the SAVE intent,
		// which names the same JSON file that loadPlaylist reads.
		Intent intent = new Intent(
			"com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628914.PlaylistManager.action.SAVE",
			null, this, Audio628914_PlaylistManager.class);
		intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.FILENAME",
			"Audio628914_playlist.json");
		Audio628914_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}
	
	private void updateModeIcons()
	{
		updateShuffleIcon(resolveShuffleMode());
		updateRepeatIcon(resolveRepeatMode());
	}
	
	private void stopBlinking()
	{
		// Forces the time visible after stopping, so it is not left hidden in the middle of a
		// blink.
		if (blinkTask != null && currentTimeView != null)
		{
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public final void onTrackSelected(int index)
	{
		// A negative index from the adapter is ignored.
		if (index < 0)
			return;
		
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/** Called by the playlist item context menu. */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index)
	{
		// Each menu entry carries the action as its group id and the track index as its item id,
		// which is what onContextItemSelected decodes. The track info entry is offered only for a
		// real item, and the ringtone entry only on telephony devices.
		if (playlist == null || !playlist.isValidIndex(index))
			return;
		
		AudioItem audioItem = playlist.getItem(index);
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (ringtoneEnabled && hasTelephony())
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		
		if (notificationEnabled)
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		
		if (alarmEnabled)
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		
		if (shareEnabled)
			menu.add(4, index, 0, R.string.audio_context_menu_share);
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio628914_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() { return false; }
	
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	/**
	 * Back from the write-settings screen. If writing is now allowed, the stored request continues
	 * into the storage permission step. Otherwise it is dropped. super runs in every case.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					setToneWithPermission(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				case R.id.play:
				{				
					if (audioService != null)
					{
						// Unlike playTrack, this hands over the playlist without checking the
						// adapter and plays the playlist's current index, or 0 without a playlist.
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
						
						Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
						intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.PLAYER_TYPE", 0);
						startService(intent);
						
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.pause:
				{			
					if (audioService != null)
						startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
					break;
				}
				case R.id.stop:
				{				
					if (audioService != null)
						startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
					break;
				}
				case R.id.prev:
				{		
					// prev and next go to the service only while it plays this playlist. Otherwise
					// only the local cursor moves and the list is redrawn to show it.
					if (isPlayingThisPlaylist())
					{
						startService(new Intent(audioService.getPrevAction(), null,
							this, audioService.getClass()));
					}
					else if (playlist != null)
					{
						playlist.previous();
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.next:
				{		
					if (isPlayingThisPlaylist())
					{
						startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
					}
					else if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.indicator_shuffle:
				{
					if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
					else
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
					break;
				}
				case R.id.indicator_repeat:
				{
					// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a
					// toast for the new mode.
					switch (resolveRepeatMode())
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
				}
				default:
					break;
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track index and the group id the action, as set in
		// onCreateContextMenu. An id of -1 means no track, so the item goes to super.
		final int index = item.getItemId();
		
		// id is default -1, do nothing
		if (index == -1)
			return super.onContextItemSelected(item);
		
		int type = item.getGroupId();
		switch (type)
		{
			case 6:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
			}
			case 1:
			{
				if (ringtoneEnabled)
				{
					// When the app may not write system settings, that grant is asked for first.
					// onActivityResult then chains into the storage permission step with the same
					// code and index.
					if (canWriteSettings())
						setToneWithPermission(PERMISSION_REQUEST_RINGTONE, index);
					else
						setToneWithWriteSettings(PERMISSION_REQUEST_RINGTONE, index);
				}
				break;
			}
			case 2:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
						setToneWithPermission(PERMISSION_REQUEST_NOTIFICATION, index);
					else
						setToneWithWriteSettings(PERMISSION_REQUEST_NOTIFICATION, index);
				}
				break;
			}
			case 3:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
						setToneWithPermission(PERMISSION_REQUEST_ALARM, index);
					else
						setToneWithWriteSettings(PERMISSION_REQUEST_ALARM, index);
				}
				break;
			}
			case 4:
			{
				if (shareEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							String nowPlaying = formatNowPlaying(audioItem);
							if (nowPlaying.length() == 0)
								nowPlaying = getString(R.string.listening_to,
									AppInfo.getAppName(this, themeIndex));
							
							intent = new Intent(Intent.ACTION_SEND); 
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
						startActivity(intent);
				}
				break;
			}
			case 11:
			{
				// cache the item in the background and play it when ready
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.playbackType.isLive())
					{
						// Download-then-play. A play intent for this track and playlist is wrapped
						// in a PendingIntent, along with a nested PendingIntent that reloads the
						// playlist JSON. Each PendingIntent gets its own request code from
						// RequestCodes.next(). The connected cache service receives it directly.
						// Otherwise a DOWNLOAD intent carries it with AUTOPLAY set.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						
						Intent play = new Intent(
							"com.evtalia.ceramahUstadzDRFiranda.KajianIslam.audio.action.PLAY", null,
							this, AudioService.class);
						play.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.TRACK_INDEX",
							index);
						play.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
							play.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.PLAYLIST_ID",
								currentPlaylist.id);
						play.putExtra(
							"com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.PLAYLIST_MANAGER_PREFIX",
							Audio628914_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							play.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.TITLE", title);
						
						Intent loadIntent = Audio628914_PlaylistManager.createLoadIntent(this,
							"Audio628914_playlist.json");
						play.putExtra(
							"com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						
						PendingIntent pending = PendingIntent.getService(this, requestCode, play, 0);
						if (pending != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.enqueueDownload(audioItem.uri, false, true, pending);
							}
							else
							{
								Intent queue = new Intent(
									"com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								queue.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FROM_URI",
									audioItem.uri);
								queue.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.AUTOPLAY",
									true);
								queue.putExtra(
									"com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.AUTOPLAY_INTENT",
									pending);
								startService(queue);
							}
							
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12:
			{
				// start caching
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.playbackType.isLive())
					{
						// Plain download with no autoplay. It goes through an intent when the
						// cache service is not connected, or directly otherwise.
						if (audioCacheService == null)
						{
							Intent queue = new Intent(
								"com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							queue.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FROM_URI",
								audioItem.uri);
							queue.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.AUTOPLAY",
								false);
							startService(queue);
						}
						else
							audioCacheService.download(audioItem.uri);
					}
				}
				break;
			}
			case 13:
			{
				// stop caching
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;
			}
			case 14:
			case 15:
			{
				playTrack(index);
				
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16:
			{
				// pause
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isItemActionable(index))
				{
					audioService.trackIndex = 0;
					audioService.resetPlayback(false);
					startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
				}
				break;
			}
			case 17:
			{
				// stop
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isItemActionable(index))
				{
					audioService.trackIndex = 0;
					audioService.resetPlayback(false);
					startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
				}
				break;
			}
			case 18:
			{
				// rewind to the start
				if (audioService != null && playlist != null)
				{
					// The playback position is reset to 0 only for this playlist's actionable row.
					// In every case the stored cache progress is reset when the cache service is
					// connected, and the list is redrawn only if something changed.
					boolean updateAdapter = false;
					if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isItemActionable(index))
					{
						audioService.trackIndex = 0;
						audioService.resetPlayback(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
						updateAdapter = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(index), 0);
						updateAdapter = true;
					}
					
					if (updateAdapter)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 19:
			{
				// delete the cached file
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						// Without a connected cache service, the delete is sent as a DELETE intent
						// carrying the item's URI.
						if (audioCacheService == null)
						{
							Intent delete = new Intent(
								"com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							delete.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.FROM_URI",
								audioItem.uri);
							startService(delete);
						}
						else
							audioCacheService.deleteCachedFile(audioItem.uri);
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		
		// Reached for every handled group, even when a guard skipped the action, so the menu event
		// counts as consumed.
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio628914_activity_title);
		
		// find the music control Views and add listeners to them
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null)
		{
			// NO_ID leaves the inflated root with the id from its own layout. A failed inflate
			// hides the stub.
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(View.NO_ID);
			if (controls.inflate() == null)
				controls.setVisibility(View.GONE);
		}
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (themeIndex == -1)
			themeIndex = AppInfo.getThemeIndex(this);
		
		boolean restored;
		if (savedInstanceState != null)
		{
			// The activity counts as restored when the info dialog was showing or a metadata fetch
			// was pending. That choice decides the maximum playlist age below.
			restored = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restored;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				restored = true;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			
			// A refresh indicator that was pending or running is restarted once the menu is
			// created again.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restored = false;
		}
		
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		
		// prepare the list of possible tracks
		if (!Audio628914_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio628914_track_types, R.array.Audio628914_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// a restored activity loads the saved playlist regardless of its age
				loadPlaylist(!showingTrackInfo && !restored ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio628914/playlist_4";
				Playlist.PlaylistExpander trackExpander = expander.withResources(this,
					R.array.Audio628914_track_files, R.array.Audio628914_track_titles,
					R.array.Audio628914_track_descriptions, R.array.Audio628914_track_types);
				trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = resolveShuffleMode();
				trackExpander.repeatMode = resolveRepeatMode();
				trackExpander.playlistId = getClass().getName();
				playlist = trackExpander.build();
				
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
					R.array.Audio628914_track_types, R.array.Audio628914_track_files);
			}
			if (Audio628914_PlaylistManager.isExpanding(this))
				startRefreshIndicator();
		}
		
		// use device media volume controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display
			= ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		
		applyThemeColors(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
				// read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
					{
						@Override
						public final void onClick(DialogInterface di, int whichButton)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface di)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			case DIALOG_GET_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				
				// cancel the metadata task along with the dialog
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface di)
					{
						// Cancelling the progress dialog cancels the fetch, forgets the pending
						// item and removes the dialog, so the next request builds a fresh one.
						if (metadataTask != null)
						{		
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is forced into the toolbar with its icon. The refresh item is kept only
		// for expandable playlists and, when kept, starts any indicator that was requested
		// earlier.
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
				startRefreshIndicator();
		}
		else
		{
			refreshMenuItem = null;
			
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy()
	{
		// The fetch is cancelled and the service reference dropped. Unbinding has already happened
		// in onStop.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem)
	{
		boolean consumed;
		
		switch (menuItem.getItemId())
		{
			// This item only shows a no-current-track toast.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			}
			case R.id.refresh:
			{
				// The scroll position is saved before expanding, so refreshPlaylistView can return
				// to it when PLAYLIST_EXPANDED arrives.
				saveListPosition();
				expandPlaylist();
				
				getEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
			}
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
					break;
				}
				consumed = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
					break;
				}
				consumed = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
					break;
				}
				consumed = false;
				break;
			case R.id.share:
			{
				String nowPlaying = "";
				
				// The service's title is preferred (unless it is the no_track text), with its URI
				// appended when shareable. Otherwise formatNowPlaying describes the playlist's
				// current item. With nothing at all, the app name is shared.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track)))
						nowPlaying = getString(R.string.listening_to, title);
					
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isShareable())
					{
						if (nowPlaying.length() > 0)
							nowPlaying += " ";
						nowPlaying += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					nowPlaying = formatNowPlaying(playlist.getCurrentItem());
				}
				
				if (nowPlaying.length() == 0)
					nowPlaying = getString(R.string.listening_to,
						AppInfo.getAppName(this, themeIndex));
				
				Intent intent = new Intent(Intent.ACTION_SEND); 
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				consumed = true;
				break;
			}
			case R.id.shuffle_mode_off:
				// These return false, so super.onOptionsItemSelected also sees the selection after
				// the mode is applied.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				consumed = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				consumed = false;
				break;
			case R.id.stop:
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
				consumed = true;
				break;
			}
			default:
				consumed = false;
				break;
		}
		
		return consumed || super.onOptionsItemSelected(menuItem);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// save the scroll position
		saveListPosition();
		
		// A later onRetainCustomNonConfigurationInstance sets this again during a configuration
		// change.
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				TextView textView;
				View view;
				
				// Each optional section is a heading, a rule line and a text. All three are hidden
				// when the value is null or empty and shown with the text otherwise. The title
				// falls back to a no-title string.
				if (showingTrackInfo && trackInfoView != null)
				{		                
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						String titleText = trackInfoTitle;		            	
						if (titleText == null || titleText.length() <= 0)
							titleText = getString(R.string.track_has_no_title);
						textView.setText(titleText);
					}
					
					// if we don't have the artist info, hide the views
					view = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
					{
						if (view != null)
							view.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					else
					{
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					
					view = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
					{
						if (view != null)
							view.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					else
					{
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					
					view = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() <= 0)
					{
						if (view != null)
							view.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					else
					{
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					
					view = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
					{
						if (view != null)
							view.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					else
					{
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					
					view = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
					{
						if (view != null)
							view.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					else
					{
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							
							// restore the saved scroll position
							final ScrollView scrollView
								= (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after the dialog has laid out its
								// text. An earlier scroll would be clamped to the empty content.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;
			}
			case DIALOG_GET_TRACK_INFO:
			{
				final AudioItem audioItem = pendingTrackItem;
				// A missing item, for example after recreation without a fetch, posts the error
				// task instead of fetching.
				if (audioItem == null)
				{
					if (mainHandler != null)
					{
						mainHandler.post(new Audio628914TrackInfoErrorTask(this));
					}
					return;
				}
				
				// Live streams get HTML metadata unless the URL equals lastFailedUrl; then empty
				// metadata is shown straight away. Assets are read through an AssetFileDescriptor,
				// and any other item is read from its URL by FileMetadataTask.
				if (audioItem.playbackType.isLive())
				{
					if (isNewHtml(audioItem.uri))
					{		
						pendingTrackItem = audioItem;
						
						HtmlTrackInfoTask task = new HtmlTrackInfoTask(
							new Audio628914MetadataListener(this, audioItem));
						metadataTask = task;
						task.execute(new String[] {audioItem.uri});
						return;
					}
					
					showTrackInfo(audioItem, StreamMetadata.empty());
					return;
				}
				
				// For files and assets the callback below fills every field from the tag data on
				// the UI thread, then swaps the progress dialog for the info dialog.
				pendingTrackItem = audioItem;
				
				ResultCallback fileMetadataReceiver = new ResultCallback()
				{
					@Override
					public final void onResult(final TrackInfo info)
					{ final String title = info.title, album = info.album, artist = info.artist, year = info.year;
						metadataTask = null;
						pendingTrackItem = null;
						if (mainHandler != null)
						{
							mainHandler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(DIALOG_GET_TRACK_INFO);
									// An empty or missing tag title falls back to the item's own
									// title.
									trackInfoTitle = title != null && title.length() > 0
										? title : audioItem.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = audioItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				};
				
				if (audioItem.isAsset())
				{
					AssetMetadataTask task = new AssetMetadataTask(fileMetadataReceiver);
					metadataTask = task;
					try
					{
						String trackUri = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Assets are resolved against the playlist folder. Folder "audio" with uri
						// "a.mp3" opens "audio/a.mp3". A null or empty folder opens the uri as
						// given.
						String path = folder != null && !"".equals(folder)
							? folder + "/" + trackUri : trackUri;
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						// openFd failed, so there is nothing to read metadata from. The progress
						// dialog is dismissed with the failure toast instead of track info.
						e.printStackTrace();
						
						// if we can't get the track, we can't get the metadata
						metadataTask = null;
						pendingTrackItem = null;
						
						if (mainHandler != null)
						{
							mainHandler.post(new Audio628914TrackInfoErrorTask(this));
						}
						return;
					}
				}
				
				// Any item that is neither live nor an asset is read from its URI.
				FileMetadataTask task = new FileMetadataTask(fileMetadataReceiver);
				metadataTask = task;
				task.execute(new String[] {audioItem.uri});
				break;
			}
			default:
				break;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{		
		// Checks the submenu entry matching the resolved mode each time the menu opens, so it
		// follows taps on the toolbar icons too.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeSubMenu != null)
			{
				int id;
				if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					id = R.id.shuffle_mode_off;
				else
					id = R.id.shuffle_mode_on;
				
				MenuItem item = shuffleModeSubMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
			if (repeatModeSubMenu != null)
			{
				Playlist.RepeatMode resolvedRepeatMode = resolveRepeatMode();
				int id = R.id.repeat_mode_off;
				if (resolvedRepeatMode == Playlist.RepeatMode.ONE_TRACK)
					id = R.id.repeat_mode_single;
				else if (resolvedRepeatMode == Playlist.RepeatMode.ALL_TRACKS)
					id = R.id.repeat_mode_all;
				
				MenuItem item = repeatModeSubMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);		
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		switch (requestCode) 
		{
			case PERMISSION_REQUEST_RINGTONE:
			{
				// The permission request carried only the code, so the track comes from
				// pendingTrackIndex. The pending state is cleared afterwards, on denial as well.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case PERMISSION_REQUEST_NOTIFICATION:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case PERMISSION_REQUEST_ALARM:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		
		pendingRequestCode = -1;
		pendingTrackIndex = -1;		
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only an expandable playlist is refreshed on restart. An EXPANDED status expands again. A
		// SAVED status reloads the file if it is no more than a day old.
		if (playlistExpandable)
		{
			AdHelper.resume();
			
			PlaylistStatus status = Audio628914_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastFailedUrl);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				// The scroll offset is read from the live dialog at save time, so the restored
				// dialog reopens at the same place.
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
		
		// Stored as StartProgressWhenActionReady so the refresh indicator can be restarted after
		// recreation.
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		playerType = PodcastPreferences.getPlaybackType(this);
		
		// Binding uses the START action and player type 0. The flag is set before the call, so a
		// second onStart during a pending bind does not bind twice.
		if (!audioBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent(
				"com.evtalia.ceramahUstadzDRFiranda.KajianIslam.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		
		IntentFilter filter;
		// Each receiver is created and registered only while its field is null. onStop unregisters
		// it and clears the field, so registrations never pile up.
		if (audioReceiver == null)
		{	
			filter = new IntentFilter("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.STATE_CHANGED");
			filter.addAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.POSITION_CHANGED");
			filter.addAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.TRACK_CHANGED");
			filter.addAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		
		if (ringtoneReceiver == null)
		{		
			filter = new IntentFilter(
				"com.evtalia.ceramahUstadzDRFiranda.KajianIslam.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		
		if (playlistReceiver == null)
		{
			filter = new IntentFilter(
				"com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628914.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
				"com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
				"com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628914.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
				"com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628914.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
				"com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628914.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		
		refreshPlaybackUi();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// An expandable playlist is saved unless the manager is already saving it.
		if (playlistExpandable && !Audio628914_PlaylistManager.isSaving(this))
			savePlaylist();			
		
		// stop the caching task
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// A bind still pending is released too, so the next onStart binds again.
		if (audioBound || bindRequested)
		{
			unbindService(audioConnection);
			audioBound = false;
			bindRequested = false;
		}
		
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// The cached views are cleared so they are looked up again after the activity returns.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshIndicator();
	}
	
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int iconColor)
	{
		// A toolbar colour of -1 leaves the controls background untouched. The icon colour goes to
		// applyThemeColors, where -1 means use the theme accent.
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(this.toolbarColor);
		}
		applyThemeColors(iconColor);
	}
	
	@Override
	protected void onUserLeaveHint()
	{}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions and unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver 
	{     
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if (!"com.evtalia.ceramahUstadzDRFiranda.KajianIslam.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.evtalia.ceramahUstadzDRFiranda.KajianIslam.SetRingtoneService.ERROR".equals(action);
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean updateService = true;
			
			// On LOADED, the loaded playlist replaces the current one but keeps the resolved
			// shuffle and repeat modes. It is synced into the service, shown, saved back, and
			// pushed to the service when allowed, and the controls are refreshed.
			if ("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628914.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action))
			{
				// && binds tighter than ||, so the push is skipped when the service is missing or
				// holds a playlist not the same as the previous one. The check runs before
				// playlist is replaced, against the old list.
				if (audioService == null || audioService.getPlaylist() != null
					&& !audioService.getPlaylist().isSameAs(playlist))
					updateService = false;
				
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist loadedPlaylist = Audio628914_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					savePlaylist();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
						&& audioService.getPlayerState() == AudioService.PlayerState.Paused)
						startBlinking();
				}
				return;
			}
			if ("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
			{
				// With nothing saved to load, the playlist is expanded from the resource arrays
				// instead.
				expandPlaylist();
				return;
			}
			if ("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628914.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
			{
				// Same rule as for LOADED. The expanded list is installed but not saved here,
				// since the manager was asked to save after expanding, and the refresh indicator
				// is stopped.
				if (audioService == null || audioService.getPlaylist() != null
					&& !audioService.getPlaylist().isSameAs(playlist))
					updateService = false;
				
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist expandedPlaylist = Audio628914_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				stopRefreshIndicator();
				return;
			}
			if (!"com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628914.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)
				&& "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628914.PlaylistManager.broadcast.ERROR"
				.equals(action))
			{
				String status = intent.getStringExtra(
					"com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The status must name a PlaylistStatus constant, or valueOf throws. Only
					// ERROR_EXPANDING needs a reaction.
					switch (PlaylistStatus.valueOf(status))
					{
						case ERROR_EXPANDING:
							stopRefreshIndicator();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts about another playlist are ignored, so this list's controls reflect only
			// its own playback.
			if (!isPlayingThisPlaylist())
				return;
			
			if ("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra(
					"com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.STATE");
				intent.getIntExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlayerState constant, or valueOf throws. Preparing
				// shows the title with a zero position. Stopped clears progress and any real
				// title. Playing does a full refresh. Paused starts the blink. The list is redrawn
				// after every state change.
				switch (AudioService.PlayerState.valueOf(state))
				{
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getTrackTitle());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			if ("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra(
						"com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
				return;
			}
			if ("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra(
					"com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0)
				{
					// Text arriving after playback stopped is blanked while a real title is shown.
					// Empty or missing text shows no_track.
					if (audioService != null
						&& audioService.getPlayerState() == AudioService.PlayerState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				else
				{
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			if (!"com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.TRACK_CHANGED".equals(action)
				&& "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra(
					"com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}
	
	// brings the cache states of the playlist items up to date
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * The owning activity must be set before execute. doInBackground reads its playlist and
		 * services from the worker thread.
		 */
		Audio628914 activity;
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			boolean anyChanges = false;
			// Nothing is examined unless a playlist exists and the cache service is connected. The
			// result is then false.
			if (playlist != null && activity.audioCacheService != null)
			{
				boolean isWifi = NetworkState.isWifi();
				boolean connected = NetworkState.isConnected();
				
				// Flagged items lose the flag unless on Wi-Fi with the file present. Unflagged
				// downloaded items gain the flag in that case and drop to NONE otherwise. Queued
				// items download when connected. A PLAYING or STREAMING entry that is not the
				// service's current track becomes STOPPED.
				if (activity.audioService != null)
				{
					boolean matches = activity.playlist.isSameAs(
						activity.audioService.getPlaylist());
					AudioItem nowPlayingItem = matches
						? activity.audioService.getCurrentItem() : AudioItem.empty();
					int nTracks = activity.playlist.size();
					for (int position = 0; position < nTracks && !isCancelled(); position++)
					{
						AudioItem item = activity.playlist.getItem(position);
						if (item == null)
							continue;
						
						String uri = item.uri;
						boolean isPlayingTrack = item.isSameAs(nowPlayingItem);
						if (activity.audioCacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.flagged)
							{
								if (!(isWifi && activity.cacheFileExists(cacheItem.fileName)))
								{
									// the keepOffline flag needs to be cleared
									activity.audioCacheService.setItemFlag(uri, false);
									anyChanges = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (isWifi && activity.cacheFileExists(cacheItem.fileName))
									activity.audioCacheService.setItemFlag(uri, true);
								else
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
								anyChanges = true;
							}
							
							CacheItem.CacheState cacheState = cacheItem.state;
							if (connected && cacheState == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.playbackType.isLive())
									activity.audioCacheService.download(item.uri);
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING
								|| cacheState == CacheItem.CacheState.STREAMING)
								&& (!matches || !isPlayingTrack))
							{
								activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
								anyChanges = true;
							}
						}
						
						// The service's current track mirrors the player as STREAMING, PLAYING or
						// PAUSED. A stopped player leaves the entry alone and skips the change
						// flag.
						if (matches && isPlayingTrack)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.audioCacheService.setItemState(uri,
										CacheItem.CacheState.STREAMING);
								else
									activity.audioCacheService.setItemState(uri,
										CacheItem.CacheState.PLAYING);
							}
							else
							{
								if (!activity.audioService.isPaused())
									continue;
								activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
							}
							anyChanges = true;
						}
					}
				}
				else
				{
					// Without the audio service only the flag rules apply. An unchanged entry
					// continues before anyChanges is set.
					int nTracks = activity.playlist.size();
					for (int position = 0; position < nTracks && !isCancelled(); position++)
					{
						AudioItem item = activity.playlist.getItem(position);
						if (item == null)
							continue;
						
						String uri = item.uri;
						if (activity.audioCacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.flagged)
							{
								if (isWifi && activity.cacheFileExists(cacheItem.fileName))
									continue;
								activity.audioCacheService.setItemFlag(uri, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (isWifi && activity.cacheFileExists(cacheItem.fileName))
									activity.audioCacheService.setItemFlag(uri, true);
								else
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
							}
							anyChanges = true;
						}
					}
				}
			}
			
			return anyChanges;
		}
		
		@Override
		protected final void onCancelled()
		{}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean anyChanges = (Boolean) result;
			// The list is redrawn only for a completed run that changed at least one cache entry.
			if (!isCancelled() && anyChanges && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
