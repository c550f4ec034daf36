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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio557395_PlaylistManager extends IntentService {
	/**
	 * Static, so the loaded or expanded playlist outlives this service instance and is shared by
	 * every caller in the process. Written on the worker thread and read through
	 * getCurrentPlaylist without synchronization.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onDestroy reads it on the main thread while
	 * onHandleIntent writes it on the worker thread. setStatus mirrors each value into
	 * SharedPreferences for getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile fileLoader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set by onStartCommand on the main thread and read on the worker thread. Nothing here resets
	 * it to false, so once set it stays set for the rest of this instance's life.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager localBroadcastManager; 

	/**
	 * Creates an intent that, when started as a service, loads the playlist with file named fileName; 
	 * The resulting Playlist object is saved internally by Audio557395_PlaylistManager and can be
	 * retrieved by using {@link Audio557395_PlaylistManager#getCurrentPlaylist}.
	 * 
	 * If successful, broadcasts PLAYLIST_LOADED. The playlist is loaded whatever the age of its file.
	 *
	 * @param context the current context
	 * @param fileName the name of the local file to load
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.garberex.yegorcreedsongs.Audio557395.PlaylistManager.action.LOAD", null, context, Audio557395_PlaylistManager.class);
		intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.FILENAME", fileName);
		// A cutoff of 0 turns off the age check in loadPlaylist, which tests only when the cutoff
		// is above 0. Without this extra, onHandleIntent falls back to 86400000 ms.
		intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);		
		return intent;
	}


	/**
	 * Loads a local playlist saved in a file and sets status to 
	 * {@link PlaylistStatus#FRESH}, {@link PlaylistStatus#STALE}, {@link PlaylistStatus#NOT_FOUND} or 
	 * {@link PlaylistStatus#ERROR_LOADING}.
	 * @return the loaded playlist or null 
	 */
	private Playlist loadPlaylist(String playlistFileName, long millisecsCutoff) {
		Playlist playlist = null;
		PlaylistStatus errorStatus = null;
		fileLoader = new Playlist.PlaylistFile();
		if (fileLoader != null) {
			try {
				// The time is read before load, so time spent loading the file does not count
				// toward its age.
				long currentTimeMillis = System.currentTimeMillis();
				fileLoader.load(this, playlistFileName);
				// Returns null. A failure is an error; after a cancel the status stays whatever
				// the caller set (LOADING from onHandleIntent).
				if (fileLoader.isCancelled() || fileLoader.isFailed()) {
					if (fileLoader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				long ageMillis = currentTimeMillis - fileLoader.lastModified;

				// A negative age (file timestamp later than now) is also treated as stale.
				// Example: cutoff 86400000 with a file written 25 hours ago gives an age of
				// 90000000, so STALE and no playlist.
				if (millisecsCutoff > 0 && (ageMillis < 0 || ageMillis > millisecsCutoff)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = fileLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}				
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			} 
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}
		return playlist;
	}
	/**
	 * Gets the current status of Audio557395_PlaylistManager.
	 * 
	 * @return one of the possible status levels listed in {@link PlaylistStatus}.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.garberex.yegorcreedsongs.Audio557395.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null  && preferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}


	/**
	 * Returns the common prefix used for Audio557395_PlaylistManager intent actions.
	 * 
	 * @return the common prefix used for Audio557395_PlaylistManager intent actions.
	 */
	public static String getActionPrefix() {
		return "com.garberex.yegorcreedsongs.Audio557395.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}


	/**
	 * Saves the given playlist to a local file with name playlistFileName.
	 * If successful, broadcasts PLAYLIST_SAVED, if not, broadcasts ERROR and
	 * sets status to {@link PlaylistStatus#ERROR_SAVING}.
	 * 
	 * @param playlist the playlist to save
	 * @param playlistFileName the name of the local file to which to save the playlist
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		// Null or empty name, or no playlist: reports ERROR_SAVING without touching any file.
		if (playlist == null || playlistFileName == null || "".equals(playlistFileName)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
			return;
		}
		// SAVING also keeps onDestroy from cancelling fileLoader while this save runs.
		setStatus(PlaylistStatus.SAVING);		
		fileLoader = new Playlist.PlaylistFile(playlist);
		if (fileLoader == null) {
			//Unfortunately, there's nothing we can do anyway
			return;
		}

		try {
			fileLoader.save(this, playlistFileName);

			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction("com.garberex.yegorcreedsongs.Audio557395.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.FILENAME", playlistFileName);
			localBroadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		} 
	}

	/**
	 * Sets the current status of Audio557395_PlaylistManager.
	 * 
	 * @param newStatus the new status of Audio557395_PlaylistManager.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences("com.garberex.yegorcreedsongs.Audio557395.PlaylistManager", Context.MODE_PRIVATE);

		if (preferences == null) {
			return;
		}
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) {
			return;
		}
		editor.putString("STATUS", newStatus.name());
		// commit writes synchronously, so getStatus called from another thread sees the new value
		// once this returns.
		editor.commit();
	}	


	/**
	 * Broadcasts an ERROR intent with current status description, file name
	 * and playlist id.
	 *  
	 * @param playlistFileName the local file name of the playlist being loaded or saved, null if expanding
	 * @param playlistId the Id of the playlist being expanded, null 
	 * if loading or saving
	 */
	private void broadcastError(String playlistFileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.garberex.yegorcreedsongs.Audio557395.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers set the status before calling this method.
		intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.STATUS", status.name());
		if (playlistFileName != null) {
			intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.FILENAME", playlistFileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}		


	/**
	 * Gets the current playlist.
	 * 
	 * @return the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Returns true if the PlaylistManager is currently expanding the current playlist.
	 * 
	 * @return true if the PlaylistManager is currently expanding the current playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}


	/**
	 * Returns true if the PlaylistManager is currently loading or expanding the current playlist.
	 * 
	 * @return true if the PlaylistManager is currently loading or expanding the current playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING
				);
	}


	/**
	 * Returns true if the PlaylistManager is currently saving or expanding the current playlist.
	 * 
	 * @return true if the PlaylistManager is currently saving or expanding the current playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING
				);
	}

	/**
	 * Creates the IntentService, naming its worker thread.
	 */
	public Audio557395_PlaylistManager() {
		super("Audio557395_PlaylistManager");
	}


	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);		
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued. Cancellation
		// therefore reaches the running load or expansion at once instead of waiting behind it.
		// The CANCEL intent is still passed on to the queue below.
		if (intent != null && "com.garberex.yegorcreedsongs.Audio557395.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (fileLoader != null) {
				fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();			
		}
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public void onDestroy() {

		// A save in progress is not cancelled on destroy; a pending or running load is.
		if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isLoading() || fileLoader.isSaving())) {
			fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	/**
	 * Handles the load, expand, save and cancel actions.
	 * load		broadcasts PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 * expand	broadcasts PLAYLIST_EXPANDED and, if asked to, saves the expanded playlist afterwards.
	 * save		broadcasts PLAYLIST_SAVED.
	 * cancel	is already handled by onStartCommand.
	 * Failures and cancellations broadcast ERROR with the status in its extras.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.garberex.yegorcreedsongs.Audio557395.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFileName = intent.getStringExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.FILENAME");
				// When the extra is absent, files older than 24 hours (86400000 ms) are reported
				// STALE.
				long millisecsCutoff = intent.getLongExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}

				Playlist playlist = loadPlaylist(playlistFileName, millisecsCutoff);
				// Checked after loading because a cancel can arrive on the main thread while the
				// load runs.
				if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}
				Intent broadcastIntent;
				if (playlist != null) {
					broadcastIntent = new Intent();
					broadcastIntent.setAction("com.garberex.yegorcreedsongs.Audio557395.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only on a load that succeeded and was not
					// cancelled.
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.FILENAME", playlistFileName);
					broadcastIntent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				} else {
					broadcastIntent = new Intent();
					broadcastIntent.setAction("com.garberex.yegorcreedsongs.Audio557395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.FILENAME", playlistFileName);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}

			} else if ("com.garberex.yegorcreedsongs.Audio557395.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// resource ids of the files, titles, descriptions and track types arrays
				int[] expandedResourceIds = {0,0,0,0};
				Playlist playlist = null;
				// Local copy of the static field, so the rest of this branch works on one playlist
				// even if setCurrentPlaylist is called meanwhile.
				Playlist basePlaylist = Audio557395_PlaylistManager.currentPlaylist;
				String playlistId = null;
				if (basePlaylist != null) {
					playlistId = basePlaylist.id;
					expandedResourceIds[0] = intent.getIntExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.FILES_RES_ID", 0);			
					expandedResourceIds[1] =  intent.getIntExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.TITLES_RES_ID", 0);		
					expandedResourceIds[2] = intent.getIntExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);		
					expandedResourceIds[3] = intent.getIntExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String fileName = intent.getStringExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.FILENAME");
					// An empty name disables saving. A null name passes this test, but
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = !"".equals(fileName) &&	intent.getBooleanExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
							if (expander != null) {
								String[] resourceArrays[] = {
										resources.getStringArray(expandedResourceIds[0]),
										resources.getStringArray(expandedResourceIds[1]),
										resources.getStringArray(expandedResourceIds[2]),
										resources.getStringArray(expandedResourceIds[3])
								};
								expander.files = basePlaylist.files;
								expander.titles = basePlaylist.titles;
								expander.descriptions = basePlaylist.descriptions;
								expander.trackTypes = basePlaylist.trackTypes;

								// The four arrays are used in parallel, in the order files,
								// titles, descriptions, track types.
								playlist = expander.addTracks(resourceArrays[0], resourceArrays[1], resourceArrays[2], resourceArrays[3]).build();
							}
						}					
					}
					if (expander != null) {
						if (expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
							return;
						}			
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist; the static field is replaced with it just
						// below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.garberex.yegorcreedsongs.Audio557395.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio557395_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfter) {
							// savePlaylist replaces EXPANDED with SAVED or ERROR_SAVING.
							savePlaylist(playlist, fileName);
						}
						return;
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}				
			} else if ("com.garberex.yegorcreedsongs.Audio557395.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the static current playlist. If none is loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.FILENAME"));
			} else if ("com.garberex.yegorcreedsongs.Audio557395.PlaylistManager.action.CANCEL".equals(action)) {
				//by the time this point in execution is reached it has already been cancelled by onStartCommand
			}
		}
	}

	
}
