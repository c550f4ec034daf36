/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in the
 * status field and in private SharedPreferences, so other components can poll progress through the
 * static readStatus helpers without binding to the service. The loaded or expanded playlist is
 * kept in the static currentPlaylist, so expand and save work on whatever the last successful
 * load, expand or setCurrentPlaylist call left there, and expand fails if nothing was loaded
 * first. Cancel requests skip the queue in onStartCommand and flag the running loader or expander.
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

public class Audio557389_PlaylistManager
extends IntentService {

    private static final String prefix = "com.garberex.yegorcreedsongs.Audio557389.PlaylistManager";
	private LocalBroadcastManager broadcastManager;
	private static final String action_load = prefix + ".action.LOAD";
	private static final String action_cancel = prefix + ".action.CANCEL";
	private static final String action_expand = prefix + ".action.EXPAND";
	private static final String action_save = prefix + ".action.SAVE";
	private static final String prefkey_status = "STATUS";
	private static final String extra_filename = "com.garberex.yegorcreedsongs.PlaylistManager.extra.FILENAME";
	private static final String extra_files_resid = "com.garberex.yegorcreedsongs.PlaylistManager.extra.FILES_RES_ID";
	private static final String extra_titles_resid = "com.garberex.yegorcreedsongs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String extra_descriptions_resid = "com.garberex.yegorcreedsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String extra_track_types_resid = "com.garberex.yegorcreedsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String extra_save_after_expanding = "com.garberex.yegorcreedsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String extra_status = "com.garberex.yegorcreedsongs.PlaylistManager.extra.STATUS";
	private static final String extra_max_age = "com.garberex.yegorcreedsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String broadcast_playlist_loaded = prefix + ".broadcast.PLAYLIST_LOADED";
	static final String broadcast_playlist_not_loaded = prefix + ".broadcast.PLAYLIST_NOT_LOADED";
	static final String broadcast_playlist_expanded = prefix + ".broadcast.PLAYLIST_EXPANDED";
	private static final String broadcast_playlist_saved = prefix + ".broadcast.PLAYLIST_SAVED";
	static final String broadcast_error = prefix + ".broadcast.ERROR";
	private static final String extra_id = "com.garberex.yegorcreedsongs.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives this service instance between requests; it is null until a
	 * load succeeds or setCurrentPlaylist is called.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set by loadPlaylist and savePlaylist on the worker thread and marked cancelled from
	 * onStartCommand or onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never cleared, so later loads and expands run by this same
	 * instance finish with a cancelled status once they reach their cancel check.
	 */
	private volatile boolean cancelled;

	public Audio557389_PlaylistManager() {
		super("Audio557389_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, which turns off the staleness check, so the file is accepted however
	 * old it is; intents built without this extra fall back to one day in onHandleIntent.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(action_load, null, context, Audio557389_PlaylistManager.class);
		intent.putExtra(extra_filename, filename);
		intent.putExtra(extra_max_age, 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is too old, or throws. Status is set to
	 * FRESH, STALE, NOT_FOUND or ERROR_LOADING, but stays LOADING on cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader == null) {
			return null;
		}
		try {
			// The clock is read before load, so age is measured from when loading started; e.g.
			// with maxAgeMillis of one day (86,400,000) and a file written two hours earlier,
			// elapsed is 7,200,000 and the playlist is FRESH, while a lastModified in the future
			// gives a negative elapsed and STALE.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.isFailed()) {
				long elapsed = now - loader.lastModified;
				// a non-positive max age disables the staleness check
				if (maxAgeMillis <= 0 || (elapsed >= 0 && elapsed <= maxAgeMillis)) {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told here, on the worker thread, before onHandleIntent
					// checks for cancellation and stores the playlist in currentPlaylist.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Works from any ContextWrapper, such as an activity, because the status lives in the
	 * preferences file named after prefix rather than in a service instance. With nothing stored
	 * it reports UNKNOWN; a stored name that is not a PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(prefix, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(prefkey_status)) {
			String name = prefs.getString(prefkey_status, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}

	/**
	 * Adds a trailing dot so callers can append a suffix directly.
	 */
	public static String getPrefix() {
		return prefix + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio557389_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast
	 * before any file is touched; a successful save gives SAVED and a saved broadcast carrying the
	 * filename, and an IOException gives ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistFile(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(broadcast_playlist_saved);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(extra_filename, filename);
			broadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is written before the preferences, so broadcastError, which reads the field,
	 * already reports the new value; commit() blocks until the value is written.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(prefix, Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString(prefkey_status, status.name());
		editor.commit();
	}

	/**
	 * Carries the current status name so a receiver can tell which step failed; the filename and
	 * playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(broadcast_error);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(extra_status, status.name());
		if (filename != null) {
			broadcast.putExtra(extra_filename, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(extra_id, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, so they reflect the last setStatus of any service
	 * instance, including one that has since stopped.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every result and error path sends
		// through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not marked CANCELLED while status is SAVING; a running load and the
		// expander are still cancelled.
		if (     status != PlaylistStatus.SAVING
		      && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (expander     != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (action_load.equals(action)) {
			// Set before the filename is checked, so isLoadingOrExpanding reports true from the
			// moment this request starts.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(extra_filename);
			// Without the extra a one-day maximum age applies; buildLoadIntent always supplies 0.
			long maxAgeMillis = intent.getLongExtra(extra_max_age, DateUtils.DAY_IN_MILLIS);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation from any source overrides the status loadPlaylist set, even when a
            // playlist was read, so the result is dropped and receivers get an error broadcast
            // with CANCELLED_LOADING.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// A null result here means STALE, NOT_FOUND or ERROR_LOADING, and that status is
			// forwarded so receivers can tell them apart.
			if (playlist == null) {
				Intent broadcast = new Intent();
				broadcast.setAction(broadcast_playlist_not_loaded);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(extra_status, status.name());
				broadcast.putExtra(extra_filename, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}

            if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(broadcast_playlist_loaded);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Assigned before the broadcast is sent so receivers calling getCurrentPlaylist
                // get the new playlist.
                currentPlaylist = playlist;
                broadcast.putExtra(extra_filename, filename);
                broadcast.putExtra(extra_id, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
            }

            return;
		} else if (action_expand.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding needs a playlist from an earlier load, expand or setCurrentPlaylist;
			// without one the request fails with ERROR_EXPANDING and an error broadcast carrying
			// no id.
			Playlist basePlaylist = currentPlaylist;
            if (basePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String id = basePlaylist.id;
			int filesResId = intent.getIntExtra(extra_files_resid, 0);
			int titlesResId = intent.getIntExtra(extra_titles_resid, 0);
			int descriptionsResId = intent.getIntExtra(extra_descriptions_resid, 0);
			int trackTypesResId = intent.getIntExtra(extra_track_types_resid, 0);
			String filename = intent.getStringExtra(extra_filename);
			// Saving follows only when the flag is set and the filename is not empty; a missing
			// filename with the flag set still reaches savePlaylist, which rejects null with
			// ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(extra_save_after_expanding, false);

            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
                return;
            } else if (basePlaylist == null) {
                // basePlaylist was checked above, expandedPlaylist stays null
			} else {
				Resources res = getResources();
				if (res != null) {
					// The expander keeps the base id and name, starts from the base playlist's own
					// track arrays and then gets the tracks from the four string-array resources
					// added.
					expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.files = basePlaylist.files;
						expander.titles = basePlaylist.titles;
						expander.descriptions = basePlaylist.descriptions;
						expander.trackTypes = basePlaylist.trackTypes;
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}

			}
            // A cancel arriving on the main thread while the build ran is caught here, so the
            // expanded result is dropped and currentPlaylist keeps the base playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }

            if (expandedPlaylist != null) {
                // AudioService gets the expanded playlist before currentPlaylist is replaced and
                // the expanded broadcast goes out.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
                return;
            }

            if (expandedPlaylist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(broadcast_playlist_expanded);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expandedPlaylist;
                broadcast.putExtra(extra_id, expandedPlaylist.id);
                broadcastManager.sendBroadcast(broadcast);
            }

            if (saveAfterExpanding) {
                // savePlaylist then moves the status from EXPANDED to SAVING and on to SAVED or
                // ERROR_SAVING, sending its own broadcast.
                savePlaylist(expandedPlaylist, filename);
            }

            return;
		} else if (action_save.equals(action)) {
			// savePlaylist sets SAVING again after its checks; a null currentPlaylist or missing
			// filename ends as ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(extra_filename);
			savePlaylist(playlist, filename);
		} else if (action_cancel.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && action_cancel.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
