/*
 * Runs playlist work on a background worker thread, one queued intent at a time. LOAD reads a
 * playlist file and checks its age, EXPAND builds a new playlist from the loaded one plus four
 * string-array resources, and SAVE writes the loaded playlist to a file. Each step records a
 * PlaylistStatus both in a field and in a private SharedPreferences file, so other components can
 * poll progress through readStatus and the is* helpers. Outcomes go out as local broadcasts
 * carrying the filename, the playlist id or the status. The static loadedPlaylist links the
 * actions: a successful LOAD or EXPAND stores its result there, and EXPAND and SAVE read from it,
 * so a LOAD must succeed before either can do anything.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio628882_PlaylistManager extends IntentService {
	
	/**
	 * Action and broadcast names are built by appending to this prefix; the EXTRA_ keys and
	 * PREFS_FILE are spelled out separately and are not derived from it.
	 */
	public static final String ACTION_PREFIX
		= "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628882.PlaylistManager.";

	public static final String ACTION_LOAD 
		= ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND 
		= ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE 
		= ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL 
		= ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED 
		= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED 
		= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED 
		= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED 
		= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR 
		= ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME
		= "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID
		= "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS
		= "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID
		= "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID
		= "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID
		= "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID
		= "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING
		= "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS
		= "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String PREFS_FILE = 
		"com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628882.PlaylistManager";

	/**
	 * Key under which setStatus stores the PlaylistStatus name in PREFS_FILE.
	 */
	public static final String PREF_STATUS = "STATUS";
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Last status set by this instance; broadcastError and newPlaylistNotLoadedBroadcast send its
	 * name, so setStatus must run before they do. These fields are volatile because onStartCommand
	 * and onDestroy read or change them on the main thread while onHandleIntent works on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by an ACTION_CANCEL intent and never reset, so any LOAD or EXPAND handled later by
	 * the same instance also reports cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Shared by all instances of the service: written when LOAD or EXPAND succeeds, inside the
	 * broadcast builders, or through setLoadedPlaylist, and read as the input of EXPAND and SAVE.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * The string names the IntentService worker thread.
	 */
	public Audio628882_PlaylistManager() {
	    super("Audio628882_PlaylistManager");
	}

	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				ACTION_LOAD, null, context, Audio628882_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // zero disables the age check
		return intent;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Falls back to UNKNOWN when no status has been stored yet; a stored name must match a
	 * PlaylistStatus constant for valueOf to succeed.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(
					prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * EXPANDING counts both here and in isSaving, so both helpers return true during an expand.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every result broadcast goes through it and stays
		// within the app's process.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is not marked cancelled, so a save in progress is
		// left to finish; a started or running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override                         
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
		    String action = intent.getAction();
		    // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		    // effect while onHandleIntent is still busy with an earlier intent. The CANCEL intent
		    // is still passed to super and later reaches onHandleIntent, where it matches no
		    // branch; stopSelf leads to onDestroy, which repeats the cancellation.
		    if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
		    }
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
		    Intent broadcast; // reusable broadcast intent
		    String action = intent.getAction();
		    Playlist p = null; 
		    String filename;
		    if (ACTION_LOAD.equals(action)) {
		    	setStatus(PlaylistStatus.LOADING);
		    	filename = intent.getStringExtra(EXTRA_FILENAME);
		    	// An absent extra defaults to one day; newLoadIntent passes 0 instead.
		    	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
		    			DateUtils.DAY_IN_MILLIS);
		    	// A null or empty filename fails before any file access; with a null name the
		    	// error broadcast carries no filename extra.
		    	if (filename == null || "".equals(filename)) {
			    	setStatus(PlaylistStatus.ERROR_LOADING);
			    	broadcastError(filename, null);
		    		return;
		    	}
		    	p = loadPlaylist(filename, maxAgeMillisecs);
		    	// check for cancellation
				if (cancelled || 
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
			    	broadcastError(filename, null);
			    	return;
				}
				// A null result is reported as not loaded, with EXTRA_STATUS holding whatever
				// loadPlaylist set, such as NOT_FOUND or STALE; in this branch the error broadcast
				// is used only for an empty filename or a cancellation.
				if (p != null) {
					broadcast = newPlaylistLoadedBroadcast(p, filename);
					broadcaster.sendBroadcast(broadcast);
				}
				else {
					broadcast = newPlaylistNotLoadedBroadcast(filename);
					broadcaster.sendBroadcast(broadcast);
				}
		    }
		    else if (ACTION_EXPAND.equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
		    	// EXPAND works on the playlist from a previous LOAD or EXPAND and fails at once if
		    	// there is none.
		    	p = loadedPlaylist;
		    	if (p == null) {
	    	    	setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, null);
			    	return;
		    	}
		    	// Keeps the pre-expansion playlist, because p is replaced by the built result
		    	// while AudioService.onPlaylistExpanded is given this original.
		    	Playlist original = p;
		    	String playlistId = p.id;
		    	// Each resource id defaults to 0 when its extra is missing; the four arrays are
		    	// fetched together and passed to expand in this order.
		    	int filesResId = intent.getIntExtra(
		    			EXTRA_FILES_RES_ID, 0);
		    	int titlesResId = intent.getIntExtra(
		    			EXTRA_TITLES_RES_ID, 0);
		    	int descriptionsResId = intent.getIntExtra(
		    			EXTRA_DESCRIPTIONS_RES_ID, 0);
		    	int trackTypesResId = intent.getIntExtra(
		    			EXTRA_TRACK_TYPES_RES_ID, 0);
		    	filename = intent.getStringExtra(
		    			EXTRA_FILENAME);
		    	// The extra is read whenever the filename is not the empty string, including when
		    	// it is null; savePlaylist then reports a null filename as ERROR_SAVING.
		    	boolean saveAfterExpanding = false;
		    	if (!"".equals(filename))
			    	saveAfterExpanding = intent
			    			.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// check for cancellation before expanding
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    	broadcastError(null, playlistId);
			    	return;
				}
				else if (p != null) {
					Resources r = getResources();
					if (r != null) {
						expander = new Playlist.PlaylistExpander(
							p.id, p.title);
						if (expander != null) {
							String[] filesArray = r.getStringArray(filesResId);
							String[] titlesArray = r.getStringArray(titlesResId);
							String[] descriptionsArray = r.getStringArray(descriptionsResId);
							String[] trackTypesArray = r.getStringArray(trackTypesResId);
							expander.description = p.description;
							expander.category = p.category;
							expander.author = p.author;
							expander.language = p.language;
							// The expander's name comes from the playlist's folder field.
							expander.name = p.folder;
							p = expander.expand(
								filesArray, 
								titlesArray, 
								descriptionsArray, 
								trackTypesArray
							).build();
						}
						else p = null;
					}
					else p = null;
				}
				// check cancellation before setting status so status doesn't overwrite "cancelled"
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (p != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(original);
					broadcast = newPlaylistExpandedBroadcast(p);
					broadcaster.sendBroadcast(broadcast);
					// savePlaylist moves the status on to SAVING and then to SAVED or
					// ERROR_SAVING, and sends its own broadcast after the EXPANDED broadcast has
					// already gone out.
					if (saveAfterExpanding) savePlaylist(p, filename);
				}
				else {
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
		    }
		    else if (ACTION_SAVE.equals(action)) {
		    	// SAVE writes whatever loadedPlaylist holds; if it is null, savePlaylist reports
		    	// ERROR_SAVING.
		    	setStatus(PlaylistStatus.SAVING);
		    	p = loadedPlaylist;
		    	filename = intent.getStringExtra(EXTRA_FILENAME);
		    	savePlaylist(p, filename);
		    }
		}
	}

	/**
	 * Keeps the field and the stored preference in step; commit writes synchronously, so the new
	 * value is stored before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(String pref, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(pref, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Calls load first and reads the playlist only when it passes the age check. now is taken
	 * before load, so time spent loading does not count toward the age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader  = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null without changing the status;
				// onHandleIntent checks for cancellation itself.
				if (loader.isCancelled() || loader.hasFailed()) return null;
				long lastMod = loader.timestamp;
				// Example: with the default maximum of 86,400,000 ms, a timestamp 90,000,000 ms
				// before now gives diffms 90,000,000, which is over the limit, so the status
				// becomes STALE and null is returned. A timestamp later than now gives a negative
				// diffms and is also treated as stale.
				long diffms = now - lastMod;
				if (maxAgeMillisecs > 0 && 
						(diffms < 0 || diffms > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				else {
					// On success the status becomes FRESH and AudioService is notified before the
					// playlist goes back for the LOADED broadcast.
					Playlist p = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(p);
					return p;
				}
			} 
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Writes through a new loader wrapping the playlist, and replacing the loader field lets
	 * onDestroy see that a save is in progress. SAVED and its broadcast follow only when save
	 * returns normally; an IOException falls through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
    	Playlist p = playlist;
    	if (p == null || filename == null || "".equals(filename)) {
	    	setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, null);
    		return;
    	}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(p);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}

	/**
	 * The current status name is what tells receivers which failure occurred, so every caller sets
	 * the status first; the filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastError = new Intent();
		broadcastError.setAction(BROADCAST_ERROR);
		broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastError.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastError.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) 
			broadcastError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastError);
	}
	
	/**
	 * Also publishes p as loadedPlaylist, which EXPAND reads as well as SAVE.
	 */
	private Intent newPlaylistLoadedBroadcast(Playlist p, String filename) {
    	Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		loadedPlaylist = p;  // set in case asked to SAVE
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_PLAYLIST_ID, p.id);
    	return i;
	}

	private Intent newPlaylistNotLoadedBroadcast(String filename) {
    	Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
    	i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);
    	return i;
	}

	private Intent newPlaylistExpandedBroadcast(Playlist p) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_EXPANDED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Replaces loadedPlaylist with the expanded playlist, so a later SAVE or EXPAND works on
		// the expanded result.
		loadedPlaylist = p;
		i.putExtra(EXTRA_PLAYLIST_ID, p.id);
    	return i;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}
}
