/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose extras carry the filename, playlist id or
 * status name. The current playlist lives in a static field that a successful load or expansion
 * replaces and that save and expand read, so it survives across service instances. Each step's
 * status goes into an instance field, for the broadcasts, and into shared preferences, for static
 * queries from any context. A cancel is caught on the main thread in onStartCommand and reaches
 * the running task through the shared cancelled flag, store and expander.
 */
package com.quatalor.alhilal;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.quatalor.alhilal.Playlist.PlaylistExpander;
import com.quatalor.alhilal.Playlist.PlaylistExpander.ExpansionState;
import com.quatalor.alhilal.Playlist.PlaylistStore;
import com.quatalor.alhilal.Playlist.PlaylistStore.StorageState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {

	/**
	 * Names the shared preferences file and, with the dot getPrefix appends, starts every action
	 * and broadcast name.
	 */
	private static final String PREFS_NAME = "com.quatalor.alhilal.Audioplayer_1601127422_df24a70e7f.PlaylistManager";
	public static String getPrefix() { return PREFS_NAME + "."; }
	
	/**
	 * 86,400,000 ms. This is the maximum age used when a load intent carries no max-age extra.
	 */
	public static final long DAY_IN_MILLISECS = 24 * 60 * 60 * 1000;

    // Actions handled by this service
    static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    
    /**
     * Each broadcast is sent with CATEGORY_DEFAULT, so a receiver's filter must add that category
     * as well as the action to match.
     */
    public static final String BROADCAST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    public static final String EXTRA_PARAM_FILENAME = "com.quatalor.alhilal.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PARAM_MAX_AGE = "com.quatalor.alhilal.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PARAM_FILES_RES_ID = "com.quatalor.alhilal.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_PARAM_TITLES_RES_ID = "com.quatalor.alhilal.PlaylistManager.extra.TITLES_RES_ID";	
    public static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = "com.quatalor.alhilal.PlaylistManager.extra.DESCRIPTIONS_RES_ID";	
    public static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.quatalor.alhilal.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
    public static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.quatalor.alhilal.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PARAM_PLAYLIST_ID = "com.quatalor.alhilal.PlaylistManager.extra.PLAYLIST_ID";	
    /**
     * Carries a PlaylistStatus name in the not-loaded and error broadcasts.
     */
    public static final String EXTRA_PARAM_STATUS = "com.quatalor.alhilal.PlaylistManager.extra.STATUS";	

    // Key of the persisted status in the shared preferences
    private static final String PREF_STATUS = "STATUS";
    
    /**
     * Static, so the playlist outlives each service instance and is shared with every caller of
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist; 

    static Intent createLoadIntent(Context baseContext, String playlistFilename) {
		Intent loadIntent = new Intent(
        		ACTION_LOAD,
        		null,
        		baseContext,
        		PlaylistManager.class);
  		loadIntent.putExtra(EXTRA_PARAM_FILENAME, playlistFilename);
  		// A max age of 0 turns off the staleness check in loadPlaylist, so any stored playlist is
  		// reported FRESH.
  		loadIntent.putExtra(EXTRA_PARAM_MAX_AGE, 0L);
  		return loadIntent;
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * These read the status stored in shared preferences, so they reflect the last status any
     * instance set, even after its task has ended: after a failed load it is ERROR_LOADING and
     * every query here is false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus state = readStatus(context);
    	if (state == PlaylistStatus.LOADING
    		|| state == PlaylistStatus.EXPANDING) {
    		return true;
    	}
    	return false;
    }

    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus state = readStatus(context);
    	if (state == PlaylistStatus.EXPANDING) {
    		return true;
    	}
    	return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus state = readStatus(context);
    	if (state == PlaylistStatus.SAVING
    		|| state == PlaylistStatus.EXPANDING) {
    		return true;
    	}
    	return false;
    }

    
    /**
     * Volatile because these fields are written on the worker thread and read in onStartCommand
     * and onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set in onCreate, which runs before any start request, so every broadcast has a manager to
     * send through.
     */
    private LocalBroadcastManager localBroadcastManager;

	/**
	 * Set only by a cancel and never cleared, so every later load or expansion this instance
	 * handles ends as cancelled; saves do not check it.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced by each load and save, so a cancel or onDestroy on the main thread reaches the
	 * store in use.
	 */
	private volatile PlaylistStore store;

	/**
	 * Set by each expansion and kept afterwards, so it may refer to a finished expander.
	 */
	private volatile PlaylistExpander expander;
    
    public PlaylistManager() {
        super("PlaylistManager");
    }

	@Override
	public void onCreate() {
    	super.onCreate();
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only a load in the store and a pending or running
		// expansion are cancelled when the service goes away.
		if (status != PlaylistStatus.SAVING
			&& store != null
			&& (store.state == StorageState.LOADING
				|| store.state == StorageState.SAVING)) {
			store.state = StorageState.CANCELLED;
		}
		if (expander != null
			&& (expander.state == ExpansionState.PENDING
				|| expander.state == ExpansionState.RUNNING)) {
			// cancel rather than a direct write, so the change is synchronized with the expander's
			// own advance.
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
        // The intent may be null when the service is restarted after its process went away.
        if (workIntent == null) {
        	return;
        }

        // Gets data from the incoming Intent
        final String action = workIntent.getAction();
        // Performs the requested task
        if (ACTION_LOAD.equals(action)) {
        	// Stored first, so isLoadingOrExpanding is true while the file is read.
        	setStatus(PlaylistStatus.LOADING);
            final String filename = workIntent.getStringExtra(EXTRA_PARAM_FILENAME);
        	// If this extra is absent, playlists stored more than one day ago are reported STALE.
        	final long maxAge = workIntent.getLongExtra(EXTRA_PARAM_MAX_AGE, DAY_IN_MILLISECS);
            Playlist playlist = null;
        	// A null or empty filename ends in an ERROR_LOADING broadcast, carrying the filename
        	// when it is non-null, and no load is tried.
        	if (filename != null && ! "".equals(filename)) {
        		playlist = loadPlaylist(filename, maxAge);
        	}
        	else {
        		setStatus(PlaylistStatus.ERROR_LOADING);
         		broadcastError(filename, null);
       		return;
        	}
        	// This is checked after loading returns. A cancel that arrived during the load is
        	// therefore reported as CANCELLED_LOADING, even if the load itself completed.
        	if (cancelled
        		|| (store != null && store.isCancelled())
        		|| (expander != null && expander.isCancelled())) {
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
         		broadcastError(filename, null);
         		return;
        	}
            // A non-null playlist means the load was FRESH, and broadcastPlaylistLoaded also makes
            // it current.
            if (playlist != null) {
            	broadcastPlaylistLoaded(filename, playlist);
        	}
        	else {
        		// The status says why nothing was returned, for example STALE, NOT_FOUND or
        		// ERROR_LOADING.
        		broadcastPlaylistNotLoaded(filename, status);
        	}
        }
        else if (ACTION_EXPAND.equals(action)) {
        	// Stored first, so isExpanding and both combined queries stay true until the expansion
        	// sets its outcome.
        	setStatus(PlaylistStatus.EXPANDING);
        	Playlist playlist = null;
        	// The expansion builds on the current playlist, keeping its id, title and metadata;
        	// without one there is nothing to expand.
        	final Playlist retainedPlaylist = getCurrentPlaylist();
        	if (retainedPlaylist == null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
             		broadcastError(null, null);
           		return;
        	}
        	// Each id defaults to 0 when absent. All four must name string arrays, since
        	// getStringArray throws Resources.NotFoundException for an unknown id.
        	final int filesResId = workIntent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
        	final int titlesResId = workIntent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
        	final int descriptionsResId = workIntent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
        	final int typesResId = workIntent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
        	// Used only for the save after expanding.
        	final String filename = workIntent.getStringExtra(EXTRA_PARAM_FILENAME);
        	// A null filename passes this test, so a save is attempted and ends in ERROR_SAVING.
        	// An empty filename skips the save.
        	boolean saveAfterExpanding = ! "".equals(filename) && workIntent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
            // A cancel that reached this instance earlier ends the expansion before any array is
            // read.
            if (cancelled) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, retainedPlaylist.id);
        		return;
            }
            else {
                Resources resources = getResources();
                if (resources != null) {
                	// Assigned before the arrays are read, so a cancel arriving from now on
                	// reaches the expander and stops addTracks between tracks.
                	this.expander = new PlaylistExpander(retainedPlaylist.id, retainedPlaylist.title);
                	String[] files = resources.getStringArray(filesResId);
                	String[] titles = resources.getStringArray(titlesResId);
                	String[] descriptions = resources.getStringArray(descriptionsResId);
                	String[] types = resources.getStringArray(typesResId);
                	// Metadata is copied from the retained playlist. Only the tracks come from
                	// the resource arrays.
                	this.expander.description = retainedPlaylist.description;
                	this.expander.image = retainedPlaylist.image;
                	this.expander.author = retainedPlaylist.author;
                	this.expander.category = retainedPlaylist.category;
                	// The built playlist holds only the arrays' tracks; the retained playlist's
                	// own tracks are not kept.
                	playlist = this.expander.addTracks(files, titles, descriptions, types).build();
                }
            }
       		// A cancel during addTracks leaves a partial playlist, which is dropped here and never
       		// made current.
       		if (expander != null && expander.isCancelled()) {
      			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
             		broadcastError(null, retainedPlaylist.id);
     			return;
        		}
            // playlist stays null only when getResources returned null.
            if (playlist != null) {
            	setStatus(PlaylistStatus.EXPANDED);
            	// This receives the playlist as it was before expanding. The expanded one becomes
            	// current inside broadcastPlaylistExpanded.
            	AudioService.playlistExpanded(retainedPlaylist);
            	broadcastPlaylistExpanded(playlist);
            	if (saveAfterExpanding) {
            		// savePlaylist sets its own status and sends its own broadcast. It runs after
            		// BROADCAST_EXPANDED has already been sent.
            		savePlaylist(playlist, filename);
            		return;
   		}
        	}
        	else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
             	broadcastError(null, retainedPlaylist.id);
        	}
        }
        else if (ACTION_SAVE.equals(action)) {
        	// savePlaylist sets SAVING again and then SAVED or ERROR_SAVING; with no current
        	// playlist it reports ERROR_SAVING.
        	setStatus(PlaylistStatus.SAVING);
            final String playlistFilename = workIntent.getStringExtra(EXTRA_PARAM_FILENAME);
            savePlaylist(getCurrentPlaylist(), playlistFilename);
        }
        else if (ACTION_CANCEL.equals(action)) {
        	// Nothing to do
        }
	}
    
	/**
	 * This runs on the main thread as each start request arrives, while onHandleIntent handles
	 * intents one at a time on the worker thread. A cancel is caught here so it reaches the task
	 * already running. The cancel intent is still queued and then ignored in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
	        // Performs the requested task
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	        	if (store != null) {
	        		// A running load still reads and parses its file, but loadPlaylist then
	        		// returns null.
	        		store.state = StorageState.CANCELLED;
	        	}
	        	if (expander != null) {
	        		expander.cancel();	        		
	        	}
	    		// stopSelf without a start id stops the service, which then runs onDestroy.
	    		stopSelf();
	        }
		}
		// super hands the intent to the worker queue, cancel included; without this call
		// onHandleIntent would never receive it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The current playlist is set before sending, so receivers that call getCurrentPlaylist see
	 * the loaded one. A null playlist sends nothing.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
    		Intent loadedIntent = new Intent();
    		loadedIntent.setAction(BROADCAST_LOADED);
    		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	setCurrentPlaylist(playlist);
    		loadedIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
    		loadedIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
    		localBroadcastManager.sendBroadcast(loadedIntent);
		}
	}

	/**
	 * The status field is never null, since it starts as UNKNOWN and setStatus is only ever given
	 * constants.
	 */
	private void broadcastPlaylistNotLoaded(String filename, PlaylistStatus status) {
		Intent notLoadedIntent = new Intent();
		notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notLoadedIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
		notLoadedIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
		localBroadcastManager.sendBroadcast(notLoadedIntent);
	}

	/**
	 * Makes the expanded playlist current before sending; the broadcast carries only the playlist
	 * id, not a filename.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
    		Intent expandedIntent = new Intent();
    		expandedIntent.setAction(BROADCAST_EXPANDED);
    		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	setCurrentPlaylist(playlist);
    		expandedIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
    		localBroadcastManager.sendBroadcast(expandedIntent);
		}
	}

	/**
	 * Sent only after store.save returned; carries the filename but no playlist id.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
		localBroadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * This carries the name of the status set just before the call. It adds whichever of filename
	 * and playlist id is non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
		if (filename != null)
        	errorIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
		if (playlistId != null)
        	errorIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		// A fresh store per load, held in the field so a cancel can mark it; its state then
		// decides whether this returns anything.
		store = new PlaylistStore();
	    		try {
	    			// The time is taken before loading, so the age includes the time spent reading
	    			// the file.
	    			final long now = System.currentTimeMillis();
				store.load(this, filename);
		            // A cancelled or failed load returns null without setting a new status.
		            if (! store.isCancelled()
		    	            && store.state != StorageState.FAILED) {
					// Age in ms since the save stamped the file; the check below applies only when
					// maxAge is positive.
					final long age = now - store.timestamp;
			            // A negative age means the timestamp lies in the future, and it is treated
			            // as stale. Example: with maxAge 86,400,000 and a timestamp 25 hours old,
			            // age is 90,000,000, so the playlist is STALE.
			            if (maxAge > 0 && (age < 0L || age > maxAge)) {
			    		setStatus(PlaylistStatus.STALE);
                    			}
					else {
						// Builds from store.loaded, which the successful load just set.
						Playlist playlist = new Playlist(store, this);
			            		setStatus(PlaylistStatus.FRESH);
			                	// The audio side gets only FRESH playlists; a STALE one reaches
			                	// neither it nor the current playlist.
			                	AudioService.playlistLoaded(playlist);
		                	return playlist;
		                }
		           }
			}
			catch (FileNotFoundException e) {
		    		// This catch must precede the IOException one, since FileNotFoundException is
		    		// its subclass and the order decides which status is set.
		    		setStatus(PlaylistStatus.NOT_FOUND);
	    		}
	    		catch (IOException e) {
	    			e.printStackTrace();
		    		setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
		// Null for STALE, NOT_FOUND, ERROR_LOADING and a cancelled load, which leaves the status
		// at LOADING for the caller to replace.
		return null;
	}

	/**
	 * Shared by ACTION_SAVE and the save after expanding; it reports through its own status and
	 * broadcast.
	 */
	private void savePlaylist(
			Playlist playlist, 
			String filename) {
    		// A null playlist (for ACTION_SAVE, no current playlist) or a null or empty filename
    		// is reported as ERROR_SAVING.
    		if (playlist == null || filename == null || "".equals(filename)) {
    			setStatus(PlaylistStatus.ERROR_SAVING);
              	broadcastError(filename, null);
    			return;
    		}
        	setStatus(PlaylistStatus.SAVING);
    		// Held in the field so cancel and onDestroy can see it; store.save never checks its
    		// state, so a save still runs to the end.
    		store = new PlaylistStore(playlist);
    		try {
			store.save(this, filename);
	    		// SAVED is stored before the broadcast, so a receiver reading the status sees it.
	    		setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
		     	broadcastError(filename, null);
	   		return;
		}
	}

	/**
	 * Status is kept in the field for this instance's broadcasts and in shared preferences for the
	 * static queries, which have no reference to the service. Call this before broadcastError,
	 * which sends the current status name.
	 */
	private void setStatus(PlaylistStatus state) {
		status = state;
		putStatus(PREF_STATUS, state);
	}

    private void putStatus(final String prefName, PlaylistStatus state) {
        // The same file name readStatus opens, so both sides meet on one preferences file.
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
        	SharedPreferences.Editor editor = preferences.edit();
        	if (editor != null) {
                editor.putString(prefName, state.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows.
                editor.commit();
        	}
        }
    }

    /**
     * Works with any ContextWrapper, such as the Application, and reads the status last committed
     * by any instance.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus state = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			// The stored name must match a PlaylistStatus constant, because valueOf throws
			// IllegalArgumentException for any other string. A missing key yields UNKNOWN.
			state = PlaylistStatus.valueOf(
					preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
		return state;
    }
}
