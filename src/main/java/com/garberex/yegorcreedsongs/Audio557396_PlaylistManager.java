/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * reports each outcome as a local broadcast, and records progress as a PlaylistStatus both in a
 * field and in private shared preferences. A load reads a Playlist through Playlist.PlaylistFile,
 * rejects it if it is older than the allowed age, and stores it as the static current playlist. An
 * expand takes that current playlist, adds tracks from four string-array resources with
 * Playlist.PlaylistExpander, replaces the current playlist and may then save it. A save writes the
 * current playlist to a file. Cancel intents are acted on in onStartCommand so they reach work
 * already running, and static helpers let other components read the last stored status.
 */
package com.garberex.yegorcreedsongs;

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

public class Audio557396_PlaylistManager extends IntentService 
{
	// action, broadcast, extra and preference names are built on the app's package name
	private static final String PACKAGE_NAME = Audio557396_PlaylistManager.class.getPackage().getName().concat(".");
	private static final String ACTION_PREFIX = 
			PACKAGE_NAME.concat("Audio557396.PlaylistManager.");
	private static final String ACTION_LOAD = ACTION_PREFIX.concat("action.LOAD");
	private static final String ACTION_SAVE = ACTION_PREFIX.concat("action.SAVE");
	private static final String ACTION_EXPAND = ACTION_PREFIX.concat("action.EXPAND");
	private static final String ACTION_CANCEL = ACTION_PREFIX.concat("action.CANCEL");
	
	private static final String BROADCAST_PREFIX = 
			ACTION_PREFIX.concat("broadcast.");
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX.concat("PLAYLIST_LOADED");
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX.concat("PLAYLIST_NOT_LOADED");
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX.concat("PLAYLIST_SAVED");
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX.concat("PLAYLIST_EXPANDED");
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX.concat("ERROR");
	
	private static final String EXTRA_PREFIX = PACKAGE_NAME.concat("PlaylistManager.extra.");
	private static final String EXTRA_FILENAME = EXTRA_PREFIX.concat("FILENAME");
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX.concat("FILES_RES_ID");
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX.concat("TITLES_RES_ID");
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX.concat("DESCRIPTIONS_RES_ID");
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX.concat("TRACK_TYPES_RES_ID");
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX.concat("SAVE_AFTER_EXPANDING");
	private static final String EXTRA_STATUS = EXTRA_PREFIX.concat("STATUS");
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX.concat("PLAYLIST_ID");
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX.concat("MAX_AGE_MILLISECS");
	
	private static final String PREFERENCES_NAME = PACKAGE_NAME.concat("Audio557396.PlaylistManager");
	private static final String PREFERENCE_STATUS = "STATUS";
	
	/**
	 * Age limit used when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * These volatile fields are written on the worker thread in onHandleIntent and read or changed
	 * on the main thread by onStartCommand and onDestroy, so a cancel is seen by the running job.
	 */
	private volatile boolean cancelRequested;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it outlives this service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist callers; each successful LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Status of the most recent step; setStatus also stores it in preferences so readStatus can
	 * see it from other components.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio557396_PlaylistManager() 
	{
		super("Audio557396_PlaylistManager");
	}
	
	/**
	 * The max age of 0 turns off the staleness test in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio557396_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Active file work is marked CANCELLED when the service is destroyed, except while the
		// status is SAVING, which leaves a save in progress to run.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED; 
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
    protected void onHandleIntent(Intent intent) 
	{		
		if (intent == null) return;
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) 
		{
			// Each exit path below overwrites this LOADING status with the outcome.
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra gives the one-day default; createLoadIntent passes 0 instead.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			
			// Checked after loadPlaylist because a cancel from onStartCommand may arrive mid-load;
			// any playlist read is then dropped and the current playlist is left unchanged.
			if (cancelRequested || 
					(playlistFile != null && playlistFile.isCancelled()) || 
					(expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
				
			if (playlist != null)
			{
				if (playlist != null)
				{
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Replaced before the broadcast so receivers calling getCurrentPlaylist get
					// the new playlist.
					Audio557396_PlaylistManager.currentPlaylist = playlist;
					
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(loadedIntent);						
				}
			}
			else
			{
				// Reached when loadPlaylist returned null without a cancel, for example STALE,
				// NOT_FOUND or ERROR_LOADING; the status name in the extra tells receivers which.
				final Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(notLoadedIntent);
			}
		} 
		else if (ACTION_EXPAND.equals(action)) 
		{			
			setStatus(PlaylistStatus.EXPANDING);
			
			// Expanding works on an already loaded playlist; without one, no resources are read.
			final Playlist playlist = getCurrentPlaylist();
			
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String playlistId = playlist.id;
			// Each resource id defaults to 0 when its extra is missing.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Needs both the flag and a filename other than empty; a null filename passes this
			// test, and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			Playlist expandedPlaylist = null;
			
			// A cancel that arrived before this job started skips the expansion entirely.
			if (cancelRequested)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else 
			{
				Resources res = getResources();
				if (res != null)
				{
					// Stored in the field so onStartCommand and onDestroy can cancel it while
					// addTracks or build runs.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null)
					{
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);
						
						// The expanded playlist keeps the track arrays of the playlist it was built
						// from.
						expander.files = playlist.files;
						expander.titles = playlist.titles;
						expander.descriptions = playlist.descriptions;
						expander.trackTypes = playlist.trackTypes;
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// Checked before anything is published, so a cancelled expansion leaves the current
			// playlist as it was.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expandedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told before the broadcast and before currentPlaylist is
				// replaced.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				if (expandedPlaylist != null)
				{
					final Intent broadcastExpandedIntent = new Intent();
					broadcastExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
										
					Audio557396_PlaylistManager.currentPlaylist = expandedPlaylist;
					
					broadcastExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, 
							expandedPlaylist.id);
					
					broadcaster.sendBroadcast(broadcastExpandedIntent);
				}
				
				// Runs on the same worker thread after the EXPANDED broadcast, moving the status
				// on to SAVING and then SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
					savePlaylist(expandedPlaylist, filename);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		} 
		else if (ACTION_SAVE.equals(action)) 
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current; with none loaded or expanded, savePlaylist
			// reports ERROR_SAVING.
			final Playlist currentPlaylist = getCurrentPlaylist();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// cancelling is handled in onStartCommand
		}
    }
	
	/**
	 * Returns the playlist only when the file loaded, was not cancelled and is fresh; every other
	 * outcome returns null, with the status set to say why except on a cancel.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		// Kept in the field so a cancel on the main thread can mark it while load runs.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile == null)
			return playlist;
			
		try {
			// Taken before load so the age is measured from the start of the request.
			final long now = System.currentTimeMillis();
			playlistFile.load(this, filename);
			// A failure is an error; a cancel returns without changing the status the caller set.
			if (playlistFile.isFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (playlistFile.isCancelled() || playlistFile.isFailed())				
				return null;
			
			final long playlistAge = now - playlistFile.lastModified;
			
			// With the one-day default of 86,400,000 ms, a file changed 30 hours ago has age
			// 108,000,000 and is STALE; a negative age, from a modification time in the future, is
			// also STALE, and a max age of 0 or less skips this test.
			if (maxAgeMillisecs > 0L && (playlistAge < 0L || playlistAge > maxAgeMillisecs))
			{
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			playlist = playlistFile.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is notified only for a fresh playlist.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Writes playlist to filename and broadcasts PLAYLIST_SAVED; a null playlist, a null or empty
	 * filename, or an IOException falls through to ERROR_SAVING and an error broadcast carrying
	 * the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (!(playlist == null || filename == null || "".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onStartCommand can mark it cancelled; onDestroy leaves it alone
			// while the status is SAVING.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null)
				return;
				
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(savedIntent);	
				// Returning here skips the error status and broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field is set first, then commit writes the preference synchronously, so the stored value
	 * is in place before the broadcast that usually follows.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, ContextWrapper.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREFERENCE_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Every error broadcast carries the current status name, so receivers learn the cause from
	 * EXTRA_STATUS; filename and playlist id are added only when not null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent errorIntent = new Intent();
		
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			
		broadcaster.sendBroadcast(errorIntent);
	}
	
	/**
	 * Gives UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
				
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, ContextWrapper.MODE_PRIVATE);
		
		if (preferences != null && preferences.contains(PREFERENCE_STATUS))
			status = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	/**
	 * True only for LOADING or EXPANDING; finished, cancelled and error states all give false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		switch (readStatus(context))
		{
			case LOADING:
			case EXPANDING:
				return true;
			default:
				return false;
		}
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
		
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		switch (readStatus(context))
		{
			case EXPANDING:
			case SAVING:
				return true;
			default:
				return false;
		}
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets other components set the playlist that EXPAND and SAVE will use without running a load.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio557396_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
	 * cancel reaches the job already running; the cancel intent is still queued and does nothing
	 * there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
    {
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				// Nothing in this class clears the flag, so it stays set for the rest of this
				// service instance.
				cancelRequested = true;

				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;

				if (expander != null)
					expander.cancel();
				
				// Stopping the service leads to onDestroy, which cancels any loading file or
				// expander work still active.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
