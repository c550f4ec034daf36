package com.garberex.yegorcreedsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each intent in turn on one worker thread. The latest status is persisted in shared
 * preferences so the static isLoadingOrExpanding, isSavingOrExpanding and isExpanding checks can
 * read it from any context.
 */
public class Audio557391_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX =
		"com.garberex.yegorcreedsongs.Audio557391.PlaylistManager.";
	/** Name of the shared preferences where the status is stored */
	private static final String PREFS_NAME = "com.garberex.yegorcreedsongs.Audio557391.PlaylistManager";
	/** Action to load a playlist from a file */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/** Action to expand the currently loaded playlist */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/** Action to save the currently loaded playlist to a file */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/** Action to cancel currently in-progress load and expand operations */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/** The currently loaded playlist */
	private static Playlist currentPlaylist = null;
	/** The broadcaster sending messages to receivers */
	private LocalBroadcastManager broadcaster = null;
	/** Extra filename key; provide the filename from which to load a playlist or the filename to which to save a playlist */  
	public static final String EXTRA_FILENAME = "com.garberex.yegorcreedsongs.PlaylistManager.extra.FILENAME";
	/** Extra maximum age key; provide the maximum age of a loaded playlist */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.garberex.yegorcreedsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Longest duration in which a playlist is considered fresh, 1000 x 60 x 60 x 24 = 1 day */
	public static final long DEFAULT_PLAYLIST_FRESHNESS_MILLISECS = 1000 * 60 * 60 * 24;
	/** Extra resource key for identifying the resource array of audio files */
	public static final String EXTRA_FILES_RES_ID = "com.garberex.yegorcreedsongs.PlaylistManager.extra.FILES_RES_ID";
	/** Extra resource key for identifying the resource array of track titles */
	public static final String EXTRA_TITLES_RES_ID = "com.garberex.yegorcreedsongs.PlaylistManager.extra.TITLES_RES_ID";
	/** Extra resource key for identifying the resource array of track descriptions */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garberex.yegorcreedsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Extra resource key for identifying the resource array of track types */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.garberex.yegorcreedsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Extra boolean flag key to indicate whether to save the loaded playlist after expanding */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garberex.yegorcreedsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** Status extra */
	public static final String EXTRA_STATUS = "com.garberex.yegorcreedsongs.PlaylistManager.extra.STATUS";
	/** Identifier extra */
	public static final String EXTRA_PLAYLIST_ID = "com.garberex.yegorcreedsongs.PlaylistManager.extra.PLAYLIST_ID";
	/** Playlist loaded broadcast intent action */
	public static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/** Playlist not loaded broadcast intent action */
	public static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/** Playlist saved broadcast intent action */
	public static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/** Playlist expanded broadcast intent action */
	public static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/** Error broadcast intent action */
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/** Preference key where status is stored */
	private static final String PREF_STATUS = "STATUS";
	/** Status of latest action */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** In-progress playlist file being loaded or saved */
	private volatile Playlist.PlaylistFile loader = null;
	/** In-progress expander */
	private volatile Playlist.PlaylistExpander expander = null;
	/** Cancelled flag */
	private volatile boolean cancelled = false;
	
	/**
	 * The name given to super is the name of the worker thread.
	 */
	public Audio557391_PlaylistManager() {
		super("Audio557391_PlaylistManager");
	}
	
	/** Creates an intent to load the playlist from the given filename. */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent load = new Intent(Audio557391_PlaylistManager.ACTION_LOAD, null,
			context, Audio557391_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, so a saved playlist of any
		// age is accepted.
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return load;
	}

	/** Load the playlist from the given filename. */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		// Kept in a field so onStartCommand and onDestroy can mark it cancelled while the worker
		// thread is still loading.
		this.loader = new Playlist.PlaylistFile();
		if (this.loader != null) {
			try {
				// Taken before loading so that time spent reading the file does not count toward
				// the playlist's age.
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				// If loading was cancelled or failed then leave; a failure is an
				// error, and the cancelled status is handled by the caller.
				if (this.loader.isCancelled() || this.loader.isFailed()) {
					if (this.loader.isFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				final long age = now - this.loader.lastModified;
				// A negative age means the saved timestamp is in the future, and it is treated as
				// stale. Example: with maxAge 86,400,000 and a file saved 25 hours ago, age is
				// 90,000,000, so the status is STALE and null is returned.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					this.setStatus(PlaylistStatus.STALE);
				} else {
					playlist = this.loader.readPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException catch because FileNotFoundException
				// is a subclass of it.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/** Get the playlist manager status from storage. */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
			final String name =	sharedPrefs.getString(PREF_STATUS,
				PlaylistStatus.UNKNOWN.name());
			// Stored names must match PlaylistStatus constants. valueOf throws
			// IllegalArgumentException for an unknown name.
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}
	
	/** Retrieve the action prefix */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/** Set the current playlist */
	static void setCurrentPlaylist(final Playlist playlist) {
		Audio557391_PlaylistManager.currentPlaylist = playlist;
	}
	
	/** Save playlist to the specified filename. */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Starts as true so that a null playlist, a null or empty filename, or an IOException all
		// end in ERROR_SAVING plus an error broadcast.
		boolean failed = true;
		if (playlist != null && filename != null) {
			if (!"".equals(filename)) {
				this.setStatus(PlaylistStatus.SAVING);
				this.loader = new Playlist.PlaylistFile(playlist);
				if (this.loader == null) {
					return;
				}
				try {
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					failed = false;
					// Broadcast the saved playlist
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					this.broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (failed) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/** Set the playlist manager status */
	private void setStatus(final PlaylistStatus status) {
		// The field is set first because broadcastError reads this.status. commit() writes
		// synchronously, so readStatus sees the new value once this returns.
		this.status = status;
		// Store the status
		final SharedPreferences sharedPrefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/** Broadcast an error */
	private void broadcastError(final String filename, final String identifier) {
		final Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (identifier != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, identifier);
		}
		this.broadcaster.sendBroadcast(error);
	}
	
	/** Retrieve the current playlist */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** Is the playlist manager expanding a playlist? */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/** Is the playlist manager loading or expanding a playlist? */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts here as well as in isSavingOrExpanding.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/** Is the playlist manager saving or expanding a playlist? */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
    @Override
    public void onCreate() {
       super.onCreate();
       // Broadcasts are sent locally within the app
       this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled when the service is destroyed.
		if (this.status != PlaylistStatus.SAVING &&
		  this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
			this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent. createLoadIntent always passes 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_FRESHNESS_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = this.loadPlaylist(filename, maxAge);
					// Checked before the null-playlist test so that a cancelled load reports
					// CANCELLED_LOADING instead of NOT_LOADED.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
						(this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						// Broadcast the loaded playlist
						if (playlist != null) {
							Intent loaded = new Intent();
							loaded.setAction(BROADCAST_LOADED);
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getCurrentPlaylist get
							// the new playlist.
							Audio557391_PlaylistManager.currentPlaylist = playlist;
							loaded.putExtra(EXTRA_FILENAME, filename);
							loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcaster.sendBroadcast(loaded);
						}
					} else {
						// Broadcast playlist not loaded
						Intent notLoaded = new Intent();
						notLoaded.setAction(BROADCAST_NOT_LOADED);
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						notLoaded.putExtra(EXTRA_STATUS, this.status.name());
						notLoaded.putExtra(EXTRA_FILENAME, filename);
						this.broadcaster.sendBroadcast(notLoaded);
					}
				} else {
					// Reached when the filename is null or empty.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// A snapshot of the static field. Expansion and all error reports use this
				// snapshot even if the field changes.
				final Playlist previousPlaylist = Audio557391_PlaylistManager.currentPlaylist;
				boolean failed = true;
				if (previousPlaylist != null) {
					final String identifier = previousPlaylist.id;
					// All four resource ids must be supplied. getStringArray throws
					// Resources.NotFoundException for the default id 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename is not equal to "", so the flag is still honoured, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfter = !"".equals(filename) ? 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, previousPlaylist.id);
						return;
					} else if (previousPlaylist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(previousPlaylist.id,
								previousPlaylist.name);
							if (this.expander != null) {
								final String[] newFiles = resources.getStringArray(filesResId);
								final String[] newTitles = resources.getStringArray(titlesResId);
								final String[] newDescriptions = resources.getStringArray(descriptionsResId);
								final String[] newTrackTypes = resources.getStringArray(trackTypesResId);
								// The expander is seeded with the previous playlist's arrays
								// before the new resource arrays are passed to addTracks.
								this.expander.files = previousPlaylist.files;
								this.expander.titles = previousPlaylist.titles;
								this.expander.descriptions = previousPlaylist.descriptions;
								this.expander.trackTypes = previousPlaylist.trackTypes;
								// Expand the playlist
								playlist = this.expander.addTracks(newFiles, newTitles, newDescriptions, newTrackTypes).build();
							}
						}
					}
					// Checked before the success test, and returns early, so a cancelled expansion
					// skips the ERROR_EXPANDING block below.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, identifier);
						return;
					}
					if (playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						failed = false;
						// Broadcast the expanded playlist
						if (playlist != null) {
							Intent expanded = new Intent();
							expanded.setAction(BROADCAST_EXPANDED);
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting and before saving, so receivers and a
							// later ACTION_SAVE see the expanded playlist.
							Audio557391_PlaylistManager.currentPlaylist = playlist;
							expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcaster.sendBroadcast(expanded);
						}
						if (saveAfter) {
							// A save failure here reports ERROR_SAVING on its own and does not
							// mark the expansion as failed.
							this.savePlaylist(playlist, filename);
						}
					}
				}
				if (failed) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					// previousPlaylist is null when no playlist had been loaded.
					this.broadcastError(null, previousPlaylist != null ?
						previousPlaylist.id : null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Audio557391_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread, so cancellation takes effect while the
				// worker thread is busy. The flag is never cleared, so it holds for the rest of
				// this service instance.
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		// super queues the intent for onHandleIntent, including ACTION_CANCEL, which does nothing
		// there.
		return super.onStartCommand(intent, flags, startId);
	}	
}
