package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An {@link IntentService} subclass that loads, expands and saves playlists
 * on a worker thread and reports the results through local broadcasts.</p>
 */
public class Audio628925_PlaylistManager extends IntentService {
    // Constants
    private static final String PKG = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.Audio628925.PlaylistManager";
    // Prefix of the intent extras
    private static final String EXTRA_PKG = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.PlaylistManager";
    
    // Intent actions
    private static final String ACTION_LOAD = PKG + ".action.LOAD";
    private static final String ACTION_CANCEL = PKG + ".action.CANCEL";
    private static final String ACTION_EXPAND = PKG + ".action.EXPAND";
    private static final String ACTION_SAVE = PKG + ".action.SAVE";

    // Intent extras
    private static final String EXTRA_FILENAME = EXTRA_PKG + ".extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PKG + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PKG + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PKG + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PKG + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PKG + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PKG + ".extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PKG + ".extra.STATUS";
    /** Time-based caching */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PKG + ".extra.MAX_AGE_MILLISECS";
    /**
     * Used only when a LOAD intent carries no max-age extra: 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L; // one day

    // Broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED = PKG + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PKG + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PKG + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PKG + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = PKG + ".broadcast.ERROR";

    /** Object state managed by the service */
    // Object state: status of the current operation, also stored in shared preferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The local broadcast manager used by this instance
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	// PlaylistLoader: set during loading or saving of a play list
    private volatile Playlist.PlaylistLoader loader;
	// PlaylistExpander: set during expanding a play list
	private volatile Playlist.PlaylistExpander expander;
    // Track cancellation
    private volatile boolean cancelled;
	// The current playlist, shared among service instances
	private static Playlist loadedPlaylist;
	
    /**
     * Creates an intent that makes this service load the given playlist file
     * without an age limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio628925_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check in loadPlaylist, so a file of any age is accepted. Without
        // this extra the one-day default applies.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // No age limit
        return intent;
    }

    public Audio628925_PlaylistManager() {
        super("Audio628925_PlaylistManager");
    }

	/**
	 * Retrieve the current playlist from file.
	 * @param filename The filename containing the playlist to load.
	 * @param maxAgeMillis The maximum age of the playlist, or 0 for no limit.
	 */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	// Stays null when the file is missing, too old or unreadable, or when the loader reports
    	// cancelled or failed. The saved status then tells which case it was.
    	Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
                // Taken before the file is read, so the age is measured from when the request
                // started.
                final long currentTime = System.currentTimeMillis();
    			loader.load(this, filename);
                // A loader that reports cancelled or failed yields no playlist. onHandleIntent
                // also reports a cancelled loader as a cancelled load.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long loadedAge = currentTime - loader.timestamp; 
                    // Example: a timestamp one hour before currentTime gives loadedAge 3,600,000,
                    // which passes the one-day default. A negative age is STALE unless
                    // maxAgeMillis is 0 or less.
                    if (maxAgeMillis <= 0L || (loadedAge >= 0L && loadedAge <= maxAgeMillis)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
							      // Pass the loaded playlist to AudioService
							      AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // playlist stays null, so onHandleIntent broadcasts NOT_LOADED carrying
                        // STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
    		} catch (FileNotFoundException e) {
    			// Kept apart from ERROR_LOADING so NOT_LOADED receivers can tell a missing file
    			// from a read failure.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
    }

	/**
	 * Read the last-saved PlaylistStatus.
	 * @param context The context to access the shared preferences to read the status,
	 * typically the calling activity.
	 * @return The status as a PlaylistStatus object.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returns UNKNOWN when no status has been saved yet. valueOf throws
		// IllegalArgumentException if the stored text is not a PlaylistStatus name.
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		// Same file and key that saveStatus writes, so callers outside the service read the status
		// it last stored.
		SharedPreferences sp = context.getSharedPreferences(PKG, MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
        return PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
		}
		return newStatus;
	}

	/**
	 * Ends with a dot so callers can append a suffix directly.
	 */
	public static String getPackagePrefix() { return PKG + "."; }

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips saving and ends in ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the ERROR_SAVING report below. That report is reached on an
				// IOException or invalid input.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Keeps the field and the stored value in step. broadcastError reads the field, so the status
	 * must be set before an error is broadcast.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		// Playlist saved by service, notify receivers
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Save a PlaylistStatus variable to shared preferences.
	 * @param key The shared preferences key with which to store the status.
	 * @param status The status value to store.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PKG, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right afterwards sees the
				// new value.
				ed.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		// Report the current error status
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so callers set the error status first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
      // Cancel a pending load or save unless a save is in progress
      if (status != PlaylistStatus.SAVING) {
          if (loader != null && (loader.isLoading() || loader.isSaving())) {
              loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
          }
      }

      if (expander != null && (expander.isRunning() || expander.isStarted())) {
          expander.cancel();
      }
			super.onDestroy();
	}

	/**
     * Handles the queued LOAD, EXPAND and SAVE requests on the worker thread.
     * @see IntentService
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	            // Saved before the file is read, so isLoadingOrExpanding reports true for the
	            // whole load.
	            setStatus(PlaylistStatus.LOADING);
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // A missing extra falls back to one day, while createLoadIntent always sets 0.
	            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
	        	if (filename != null && !"".equals(filename)) {
	        		final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancel request, a cancelled loader or a cancelled expander overrides
                // whatever loadPlaylist returned, even a built playlist.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist == null) {
                    	// Playlist not found, too old or not loadable
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Pass the status of the playlist that's not loaded to the receivers
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                	  	broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
		        		if (playlist != null) {
		                	// Playlist load succeeded, notify receivers
                	  		Intent broadcastIntent = new Intent();
                	  		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                	  		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
												// Stored before the broadcast, so receivers calling
												// getLoadedPlaylist see the new playlist.
												loadedPlaylist = playlist;
                	  		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                	  		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                	  		broadcastManager.sendBroadcast(broadcastIntent);
		        		}
                    }
                }
	        		// Returning here skips the ERROR_LOADING report below, which is reached only
	        		// for a null or empty filename.
	        		return;
	        	}
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        	broadcastError(filename, null);
	    	} else if (ACTION_CANCEL.equals(action)) {
        		// Cancellation is handled in onStartCommand
	        } else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	// Read once into a local, so this request keeps working on one playlist even if
	        	// setLoadedPlaylist replaces the field.
	        	final Playlist currentPlaylist = loadedPlaylist;
	        	if (currentPlaylist != null) {
	        		final String playlistId = currentPlaylist.id;
	            	// An absent extra gives 0, and getStringArray(0) throws
	            	// Resources.NotFoundException, so all four ids must be supplied.
	            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	boolean saveAfterExpanding = false;
	            	// A null filename also passes this check. Saving is then attempted with a null
	            	// name, and savePlaylist reports ERROR_SAVING.
	            	if (!"".equals(filename)) {
	            		saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	}
	            	Playlist expandedPlaylist = null;
	            	// A cancel received before expansion starts skips the work entirely.
	            	if (cancelled) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, currentPlaylist.id);
	                    return;
	            	} else if (currentPlaylist != null) {
	            		Resources resources = getResources();
	                	if (resources != null) {
		                	expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
		                	if (expander != null) {
			                	String[] filenames = resources.getStringArray(filesResId);
			            		String[] titles = resources.getStringArray(titlesResId);
			            		String[] descriptions = resources.getStringArray(descriptionsResId);
			            		String[] trackTypes = resources.getStringArray(trackTypesResId);
			            		expander.name = currentPlaylist.folder;
			            		expander.category = currentPlaylist.category;
			            		expander.subfolder = currentPlaylist.subfolder;
			            		expander.baseUrl = currentPlaylist.baseUrl;
				            	expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
		                	}
	                	}
	            	}
                // Checked even when a playlist was built: a cancel during expansion throws the
                // result away.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
	    			if (expandedPlaylist != null) {
	    				setStatus(PlaylistStatus.EXPANDED);
	    				// Pass the original playlist to AudioService
	    				AudioService.onPlaylistExpanded(currentPlaylist);
	    				if (expandedPlaylist != null) {
		                	Intent broadcastIntent = new Intent();
		                	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                	// Notify receivers
											loadedPlaylist = expandedPlaylist;
		                	// loadedPlaylist was replaced just above, so getLoadedPlaylist gives
		                	// receivers the expanded playlist.
		                	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		                	broadcastManager.sendBroadcast(broadcastIntent);
	    				}
	            	    // Optionally save the expanded playlist under the given filename
	            	    if (saveAfterExpanding) {
	            	    	// Runs after the EXPANDED broadcast, so the status moves on to SAVING
	            	    	// and then SAVED or ERROR_SAVING.
	            	    	savePlaylist(expandedPlaylist, filename);
	            	    }
	    			} else {
			        	setStatus(PlaylistStatus.ERROR_EXPANDING);
			        	broadcastError(null, playlistId);
	    			}
	    		} else {
		        	// No playlist is loaded, so there is no id to report.
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, null);
	    		}
        	} else if (ACTION_SAVE.equals(action)) {
        		// Stored here too, so SAVING is recorded even when savePlaylist rejects its input.
        		setStatus(PlaylistStatus.SAVING);
        		savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	        }
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	        // Runs on the main thread before the intent is queued, so a cancel reaches a request
	        // that onHandleIntent is still working on. The queued CANCEL intent itself does
	        // nothing.
	        if (ACTION_CANCEL.equals(intent.getAction())) {
	            // Volatile because the worker thread reads it after loading and before expanding.
	            cancelled = true;
	            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            if (expander != null) expander.cancel(); 
	            stopSelf();
	        }
		}
	    return super.onStartCommand(intent, flags, startId); 
	}

}
