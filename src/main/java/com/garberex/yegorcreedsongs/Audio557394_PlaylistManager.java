/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picked by intent action, and reports each outcome as a local broadcast carrying the filename,
 * playlist id or status name. The latest loaded or expanded playlist sits in a static field that
 * later expand and save requests start from, so those need a prior load or setCurrentPlaylist.
 * Each status change is also stored in private shared preferences, so other components can query
 * progress through the static helpers. Cancel requests are caught on the main thread in
 * onStartCommand, which flags the running file or expander and stops the service.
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

import com.garberex.yegorcreedsongs.Playlist.PlaylistExpander;
import com.garberex.yegorcreedsongs.Playlist.PlaylistFile;
import com.garberex.yegorcreedsongs.Playlist.PlaylistFile.FileState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio557394_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = getPrefix()+"action.LOAD";
	private static final String ACTION_SAVE = getPrefix()+"action.SAVE";
	private static final String ACTION_EXPAND = getPrefix()+"action.EXPAND";
	private static final String ACTION_CANCEL = getPrefix()+"action.CANCEL";
	
	public static final String EXTRA_FILENAME = "com.garberex.yegorcreedsongs.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.garberex.yegorcreedsongs.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.garberex.yegorcreedsongs.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garberex.yegorcreedsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.garberex.yegorcreedsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garberex.yegorcreedsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.garberex.yegorcreedsongs.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.garberex.yegorcreedsongs.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.garberex.yegorcreedsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix()+"broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix()+"broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix()+"broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getPrefix()+"broadcast.ERROR";
	
	/**
	 * Static so it outlives each service instance, because an IntentService stops itself once its
	 * queue is empty; written by loads, expansions and setCurrentPlaylist, and read as the source
	 * for expand and save.
	 */
	private static Playlist sharedPlaylist = null;
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * reads these fields on the worker thread.
	 */
	private volatile boolean cancelled = false;
	
	private volatile PlaylistFile playlistFile = null;
	private volatile PlaylistExpander playlistExpander = null;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio557394_PlaylistManager() {
		super("Audio557394_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, which loadPlaylist treats as no age limit, so the file is read
	 * however old it is; an intent without this extra would get a one-day limit instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio557394_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getPrefix() {
		return "com.garberex.yegorcreedsongs.Audio557394.PlaylistManager.";
	}

	/**
	 * Returns the read playlist only when the file loaded and is young enough; otherwise it
	 * returns null with the reason left in status. A cancelled load leaves status at LOADING for
	 * the caller to resolve.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				// The age is measured from this moment, taken before the load starts.
				long nowMillisecs = System.currentTimeMillis();
				playlistFile.load(this, filename);
				long ageMillisecs = nowMillisecs - playlistFile.lastModified;
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					// Example: with maxAgeMillisecs of one day, a file modified two hours ago is
					// read as FRESH, while one modified two days ago is STALE and null is
					// returned; a lastModified later than now gives a negative age, which is STALE
					// too unless maxAgeMillisecs is 0 or less.
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Sets SAVED and broadcasts the filename on success; a null playlist, a null or empty
	 * filename, or an IOException all end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Keeps the status in the field, which broadcastError and the not-loaded broadcast read, and
	 * in shared preferences; commit writes it before returning.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.garberex.yegorcreedsongs.Audio557394.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Falls back to UNKNOWN when nothing has been stored yet; reading the stored value lets code
	 * outside the service see the last status any instance wrote.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.garberex.yegorcreedsongs.Audio557394.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Sends the current status field's name, so callers must set the error status before calling
	 * this.
	 */
	private void broadcastError(String filename, String sourcePlaylistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (sourcePlaylistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, sourcePlaylistId);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish instead of having its file marked cancelled, while
		// loads are cancelled and a running or pending expansion is stopped.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && ( playlistFile.isLoading() || playlistFile.isSaving() )) {
				playlistFile.state = FileState.CANCELLED;
			}
		}
		if (playlistExpander != null && ( playlistExpander.isRunning() || playlistExpander.isPending() )) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, loads accept files up to one day old.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) { 
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked before the result so a load stopped by a cancel request reports
					// CANCELLED_LOADING, even though loadPlaylist left status at LOADING.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
				    	if (playlist != null) {
				        	Intent broadcast = new Intent();
				    		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    		// Becomes the source for later expand and save requests.
				    		sharedPlaylist = playlist;
				    		broadcast.putExtra(EXTRA_FILENAME, filename);
				    		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				            localBroadcastManager.sendBroadcast(broadcast);
				        }
					}
					else {
			        	Intent broadcast = new Intent();
			    		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    		// Holds the reason set by loadPlaylist.
			    		broadcast.putExtra(EXTRA_STATUS, status.name());
			    		broadcast.putExtra(EXTRA_FILENAME, filename);
			            localBroadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Captured once; the expansion and the ids in its broadcasts all use this
				// snapshot.
				Playlist sourcePlaylist = sharedPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
				}
				else {
					String sourcePlaylistId = sourcePlaylist.id;
					Playlist expandedPlaylist = null;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving also needs the extra set to true and a filename other than the empty
					// string; a null filename still passes this check, and savePlaylist then
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = ( !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) );
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);					
						return;
					}
					else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expander starts from the source playlist's lists; the
								// resource arrays are handed to addTracks.
								playlistExpander.files = sourcePlaylist.files;
								playlistExpander.titles = sourcePlaylist.titles;
								playlistExpander.descriptions = sourcePlaylist.descriptions;
								playlistExpander.trackTypes = sourcePlaylist.trackTypes;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during addTracks or build wins over any playlist
					// produced.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);					
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
				    	if (expandedPlaylist != null) {
				        	Intent broadcast = new Intent();
				    		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    		// The expanded playlist replaces the shared one before the broadcast
				    		// is sent, so a receiver calling getCurrentPlaylist gets the new list.
				    		sharedPlaylist = expandedPlaylist;
				    		broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				            localBroadcastManager.sendBroadcast(broadcast);
				        }

						// The save's SAVED or ERROR_SAVING status replaces EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);					
					}
				}
			}
		    else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is shared right now, which is null until a load, an
				// expansion or setCurrentPlaylist has run.
				Playlist sourcePlaylist = sharedPlaylist;
		    	String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	savePlaylist(sourcePlaylist, filename);
		    }
	        else if (ACTION_CANCEL.equals(action)) {
	        	// cancellation is handled in onStartCommand
	        }
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent reaches the worker queue, so a cancel takes
		// effect while an earlier request is still being handled; the intent still goes to super,
		// which queues it, and the queued copy does nothing.
		if (intent != null) {
			final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = FileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
	        	// Stopping leads to onDestroy, which checks the file and expander again.
	        	stopSelf();
	        }
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
