/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread and reports each outcome through local broadcasts. Each step sets a PlaylistStatus that
 * is held in a volatile field and also committed to private SharedPreferences, so the static
 * helpers such as getStatus and isLoading can read progress from any context. A successful load or
 * expansion replaces the static current playlist, which later save and expand requests read.
 * Cancel requests are handled in onStartCommand on the main thread, so they flag the service and
 * any active loader or expander while a request is still running.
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

public class Audio628891_PlaylistManager extends IntentService {
	private static final String PLAYLIST_MANAGER_PREFIX = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628891.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.";

	public static final String PLAYLIST_LOADED_ACTION = PLAYLIST_MANAGER_PREFIX+"broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_ACTION = PLAYLIST_MANAGER_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_ACTION = PLAYLIST_MANAGER_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_ACTION = PLAYLIST_MANAGER_PREFIX+"broadcast.PLAYLIST_SAVED";
	public static final String ERROR_ACTION = PLAYLIST_MANAGER_PREFIX+"broadcast.ERROR";

	private static final String LOAD_ACTION = PLAYLIST_MANAGER_PREFIX+"action.LOAD";
	private static final String SAVE_ACTION = PLAYLIST_MANAGER_PREFIX+"action.SAVE";
	private static final String CANCEL_ACTION = PLAYLIST_MANAGER_PREFIX+"action.CANCEL";

	static final String FILENAME_EXTRA = EXTRA_PREFIX+"extra.FILENAME";
	static final String STATUS_EXTRA = EXTRA_PREFIX+"extra.STATUS";
	static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX+"extra.PLAYLIST_ID";
	private static final String MAX_AGE_EXTRA = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";

	// Default to 1 day
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	/**
	 * The preferences file name is the prefix with its trailing dot removed, so
	 * "...PlaylistManager." becomes "...PlaylistManager".
	 */
	private static final String PREFS_NAME = PLAYLIST_MANAGER_PREFIX.substring(0, PLAYLIST_MANAGER_PREFIX.length()-1);
	private static final String PREFS_STATUS_KEY = "STATUS";

	private static final String EXPAND_ACTION = PLAYLIST_MANAGER_PREFIX+"action.EXPAND";

	private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX+"extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX+"extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because the worker thread writes it through setStatus while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader _loader;
	private volatile Playlist.PlaylistExpander _expander;
	/**
	 * Set by a cancel request and never reset, so every later load or expand handled by this
	 * service instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared by every instance of the service and by callers of the static
	 * accessors for as long as the process lives.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Audio628891_PlaylistManager() {
		super("Audio628891_PlaylistManager");
	}

	/**
	 * Creates an intent that loads a playlist from a local file when sent as a start command to this class's
	 * IntentService. The user is notified either of the success or failure via a local broadcast.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(LOAD_ACTION,
								   null, context, Audio628891_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// read.
		intent.putExtra(MAX_AGE_EXTRA, 0L); // always load

		return intent;
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist result = null;
		// The loader is published in _loader before loading starts so that onStartCommand and
		// onDestroy can cancel it mid-load.
		Playlist.PlaylistLoader loader = _loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long loadTimeStart = System.currentTimeMillis();
				loader.load(this, fileName);

				if (loader.isCancelled() || loader.hasFailed())
					return result; // Cancelled or failed, nothing to return

				// Age is the load start time minus the loader's timestamp; with a one-day limit of
				// 86400000 ms and a timestamp 90000000 ms earlier, the age exceeds the limit, so
				// the status becomes STALE and null is returned.
				long loadTimeElapsed = loadTimeStart - loader.timestamp;

				// A negative age, where the timestamp is later than the load start, is also
				// treated as stale.
				if (maxAgeMilliSecs > 0 && (loadTimeElapsed < 0 || loadTimeElapsed > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// Only a fresh playlist is read and handed to AudioService; stale, cancelled
					// or failed loads return null.
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Reads the persisted status, so it works even when the service is not running, and gives
	 * UNKNOWN if no status was ever written. valueOf throws if the stored text is not a constant
	 * name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS_KEY)) {
				result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	public static String getPrefix() {
		return PLAYLIST_MANAGER_PREFIX;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		// EXPANDING counts as loading here and as saving in isSaving, because an expansion may end
		// with a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Retrieve the currently loaded playlist that the user is listening to. This could be null if nothing was loaded
	 * or the process was killed by the operating system since it was loaded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(FILENAME_EXTRA);
				long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, DEFAULT_MAX_AGE_MILLISECS);

				// A missing or empty file name fails at once with ERROR_LOADING and no loader is
				// created.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist p = loadPlaylist(fileName, maxAge);

					// Cancellation is checked only after loadPlaylist returns, from either the
					// service flag or the loader's or expander's own state.
					if (!(cancelled || (_loader != null && _loader.isCancelled()) || (_expander != null && _expander.isCancelled())))
						if (p == null) {
							Intent result = new Intent();
							result.setAction(PLAYLIST_NOT_LOADED_ACTION);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// The status name tells receivers why nothing loaded, such as STALE or
							// NOT_FOUND, or LOADING when the loader failed without throwing.
							result.putExtra(STATUS_EXTRA, status.name());
							result.putExtra(FILENAME_EXTRA, fileName);
							broadcastManager.sendBroadcast(result);
						} else	 {
							Intent result = new Intent();
							result.setAction(PLAYLIST_LOADED_ACTION);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is set before the broadcast so receivers that
							// call getCurrentPlaylist see the new one.
							setCurrentPlaylist(p);
							result.putExtra(FILENAME_EXTRA, fileName);
							result.putExtra(PLAYLIST_ID_EXTRA, p.id);
							broadcastManager.sendBroadcast(result);
						}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a loaded current playlist; without one the request ends with
				// ERROR_EXPANDING and an error broadcast carrying no ids.
				Playlist existingPlaylist = getCurrentPlaylist();
				String existingPlaylistId = null;

				if (existingPlaylist != null) {
					existingPlaylistId = existingPlaylist.id;
					// An absent resource id reads as 0, which getStringArray rejects by throwing
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0),
							titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0),
							descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0),
							trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					String fileName = intent.getStringExtra(FILENAME_EXTRA);
					// Saving happens only when the extra requests it and the name is not empty; a
					// null name passes this check, but savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(fileName) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					Playlist p = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylist.id);
						return;
					} else if (existingPlaylist != null) {
						Resources res = getResources();

						if (res != null) {
							// The expander takes the existing id and title, and the lines below
							// copy the remaining playlist fields so the expanded playlist keeps
							// them.
							_expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);

							if (_expander != null) {
								String[] files = res.getStringArray(filesResId),
										 titles = res.getStringArray(titlesResId),
										 descriptions = res.getStringArray(descriptionsResId),
										 trackTypes = res.getStringArray(trackTypesResId);

								_expander.description = existingPlaylist.description;
								_expander.link = existingPlaylist.link;
								_expander.author = existingPlaylist.author;
								_expander.artwork = existingPlaylist.artwork;
								_expander.name = existingPlaylist.folder;
								p = _expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked before the null result, so a cancelled expansion
					// reports CANCELLED_EXPANDING even if it built a playlist.
					if (_expander != null && _expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylistId);
					} else if (p == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, existingPlaylistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the playlist from before expansion; the current
						// playlist is replaced with the expanded one only afterwards.
						AudioService.onPlaylistExpanded(existingPlaylist);

						Intent result = new Intent();
						result.setAction(PLAYLIST_EXPANDED_ACTION);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(p);
						result.putExtra(PLAYLIST_ID_EXTRA, p.id);
						broadcastManager.sendBroadcast(result);

						// The save runs after the expanded broadcast, moving the status from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (save)
							savePlaylist(p, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(FILENAME_EXTRA);
				Playlist existingPlaylist = getCurrentPlaylist();
				// Saves whatever playlist is current; if none is loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(existingPlaylist, fileName);
			} else if (CANCEL_ACTION.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent result = new Intent();
		result.setAction(ERROR_ACTION);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The status field at the time of the call names the reason for the error.
		result.putExtra(STATUS_EXTRA, status.name());

		if (fileName != null)
			result.putExtra(FILENAME_EXTRA, fileName);

		if (playlistId != null)
			result.putExtra(PLAYLIST_ID_EXTRA, playlistId);

		broadcastManager.sendBroadcast(result);
	}

	/**
	 * Updates both the field and the preferences so in-process code and the static helpers see the
	 * same status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREFS_STATUS_KEY, status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Saves the playlist into the given file. A failure may leave a partially-saved playlist behind.
	 */
	private void savePlaylist(Playlist p, String fileName) {
		if (p == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// _loader is replaced by a saving loader so that a cancel request or onDestroy acts on
			// the save in progress.
			_loader = new Playlist.PlaylistLoader(p);

			if (_loader != null)
				try {
					_loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
		}
	}

	private void broadcastSaved(String fileName) {
		Intent result = new Intent();
		result.setAction(PLAYLIST_SAVED_ACTION);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(FILENAME_EXTRA, fileName);
		broadcastManager.sendBroadcast(result);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so a cancel reaches a request already running,
		// whereas onHandleIntent would see it only after the current work ends.
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			cancelled = true;

			Playlist.PlaylistLoader loader = _loader;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			Playlist.PlaylistExpander expander = _expander;
			if (expander != null) {
				expander.cancel();
			}

			// The cancel intent is still passed to the superclass and queued; onHandleIntent
			// ignores it.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left running so the save can complete after the service is
		// destroyed.
		if (status != PlaylistStatus.SAVING) { // Leave the loader alone while saving
			final Playlist.PlaylistLoader loader = _loader;

			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		final Playlist.PlaylistExpander expander = _expander;

		// The expander is cancelled only while it is started or running.
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
}
