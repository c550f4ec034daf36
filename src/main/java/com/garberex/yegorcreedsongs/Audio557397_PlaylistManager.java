/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a field
 * and in private shared preferences, so other components can poll progress through the static
 * status helpers, while error broadcasts copy the field. A load reads a PlaylistFile, rejects it
 * as stale if too old, and stores it as the static current playlist; an expand appends
 * string-array resources to that current playlist and may then save it; a save writes the current
 * playlist to a file. Cancel requests are handled in onStartCommand on the main thread, where they
 * flag the live loader and expander, and the worker checks those flags once a load or expand
 * returns.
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

/**
 * {@link IntentService} that loads, expands and saves playlists on a worker thread
 * and reports the results through local broadcasts.
 */
public class Audio557397_PlaylistManager extends IntentService {

    /**
     * Request actions. All four, and the broadcast names below, begin with the text returned by
     * getActionPrefix.
     */
    public static final String ACTION_LOAD =
            "com.garberex.yegorcreedsongs.Audio557397.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND =
            "com.garberex.yegorcreedsongs.Audio557397.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE =
            "com.garberex.yegorcreedsongs.Audio557397.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL =
            "com.garberex.yegorcreedsongs.Audio557397.PlaylistManager.action.CANCEL";

    /**
     * Names of the broadcasts sent through the LocalBroadcastManager, each with CATEGORY_DEFAULT
     * added.
     */
    static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            "com.garberex.yegorcreedsongs.Audio557397.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            "com.garberex.yegorcreedsongs.Audio557397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            "com.garberex.yegorcreedsongs.Audio557397.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            "com.garberex.yegorcreedsongs.Audio557397.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.garberex.yegorcreedsongs.Audio557397.PlaylistManager.broadcast.ERROR";

    /**
     * Intent extra keys. Unlike the actions, these keys do not begin with getActionPrefix.
     */
    static final String EXTRA_FILENAME =
            "com.garberex.yegorcreedsongs.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.garberex.yegorcreedsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID =
            "com.garberex.yegorcreedsongs.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS =
            "com.garberex.yegorcreedsongs.PlaylistManager.extra.STATUS";

    /**
     * Resource ids of the four string arrays appended during an expand; each defaults to 0 when
     * absent.
     */
    static final String EXTRA_FILES_RES_ID =
            "com.garberex.yegorcreedsongs.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.garberex.yegorcreedsongs.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.garberex.yegorcreedsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.garberex.yegorcreedsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.garberex.yegorcreedsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Key under which setStatus persists the status name and getStatus reads it back.
     */
    static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Written on the worker thread and read from the main thread in onDestroy, hence volatile; it
     * always holds the last value passed to setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The PlaylistFile of the most recent load or save; onStartCommand and onDestroy reach it from
     * the main thread to mark it cancelled.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request. Nothing here clears it, so a later load or expand handled by
     * the same service instance also ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives this service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; it is replaced after each successful load or
     * expand.
     */
    private static Playlist currentPlaylist;

    public Audio557397_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio557397_PlaylistManager");
    }

    /**
     * Creates an intent that loads the playlist from the given file without any age limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD, null, context, Audio557397_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An age of 0 turns the staleness check off, unlike a load intent without this extra,
        // which gets a one-day limit in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * @param filename the file the playlist is loaded from.
     * @param maxAgeMillisecond playlists older than this are not loaded; 0 or less disables the check.
     * @return the loaded play list, or null if loading fails.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecond) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        PlaylistStatus errorStatus;

        if (loader != null) {
            try {
                // This is the current time, taken before loading. A file whose recorded time is
                // later than this gives a negative age and counts as stale.
                long now = System.currentTimeMillis();

                // Loading blocks the worker thread. A cancel request from the main thread can flip
                // the loader's state while this call runs, which the checks below then see.
                loader.load(this, filename);

                // A cancelled load returns null without changing the status, so the caller's
                // LOADING status stays in place. A failed one is an error.
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.lastModified;
                    // Example: with the one-day default of 86,400,000 ms and a file modified two
                    // days ago, age is 172,800,000, so the status becomes STALE and null is
                    // returned, which the caller reports as PLAYLIST_NOT_LOADED with status STALE.
                    if (maxAgeMillisecond > 0 && (age < 0L || age > maxAgeMillisecond)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the new playlist before onHandleIntent
                        // stores it as current and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return null;
    }

    /**
     * Reads the persisted status so that components outside this service can see it. With no
     * stored value it returns UNKNOWN; a stored name that matches no PlaylistStatus constant makes
     * Enum.valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.garberex.yegorcreedsongs.Audio557397.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            String name = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    /**
     * Shared start of every action and broadcast name above, which lets a receiver match them all
     * by prefix.
     */
    public static String getActionPrefix() {
        return "com.garberex.yegorcreedsongs.Audio557397.PlaylistManager.";
    }

    /**
     * Lets other code replace the playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves only when the playlist is non-null and the filename is non-empty. If either check
     * fails, or the write throws IOException, it falls through to ERROR_SAVING and an error
     * broadcast carrying the filename; on success it sends PLAYLIST_SAVED and returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(Audio557397_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(
                            Audio557397_PlaylistManager.EXTRA_FILENAME,
                            filename);
                    broadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and persists the name with commit, which writes synchronously, so a
     * getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.garberex.yegorcreedsongs.Audio557397.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Copies the current status field into EXTRA_STATUS, so callers must call setStatus first;
     * every caller here sets an ERROR_ or CANCELLED_ status just before calling it.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio557397_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                Audio557397_PlaylistManager.EXTRA_STATUS,
                status.name());
        if (filename != null) {
            intent.putExtra(
                    Audio557397_PlaylistManager.EXTRA_FILENAME,
                    filename);
        }
        if (playlistId != null) {
            intent.putExtra(
                    Audio557397_PlaylistManager.EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a load or expand request is under way, judged by the persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts here as well as in isSavingOrExpanding, because an expand request
        // may end with a save.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The broadcast manager must exist before any intent is handled, because every request path
     * ends by broadcasting.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still reading or writing is marked cancelled, unless the status is
        // SAVING, so an active save is not cut short.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }

        if (expander != null) {
            // Only an expander that has not finished is cancelled, so one that already built its
            // playlist keeps its result.
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles load, expand and save requests on the worker thread.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Requests run in arrival order on the worker thread, so a save queued after a load sees
        // the playlist that load stored. ACTION_CANCEL reaches here too but matches no branch.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any check, so isLoadingOrExpanding reports true even
                // for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A missing extra means a one-day maximum age; createLoadIntent always sends 0
                // instead.
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked before the result, so a flag raised during the load
                    // wins even if a playlist was read.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent intentOut;
                        if (playlist != null) {
                            intentOut = new Intent();
                            intentOut.setAction(
                                    Audio557397_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
                            intentOut.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is made current before the broadcast so that receivers
                            // calling getCurrentPlaylist get this playlist.
                            currentPlaylist = playlist;
                            intentOut.putExtra(
                                    Audio557397_PlaylistManager.EXTRA_FILENAME,
                                    filename);
                            intentOut.putExtra(
                                    Audio557397_PlaylistManager.EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(intentOut);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without cancellation, such as
                        // STALE, NOT_FOUND or ERROR_LOADING; the status it set is passed on in
                        // EXTRA_STATUS.
                        Intent intentOut = new Intent();
                        intentOut.setAction(
                                Audio557397_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        intentOut.addCategory(Intent.CATEGORY_DEFAULT);
                        intentOut.putExtra(
                                Audio557397_PlaylistManager.EXTRA_STATUS,
                                status.name());
                        intentOut.putExtra(
                                Audio557397_PlaylistManager.EXTRA_FILENAME,
                                filename);
                        broadcastManager.sendBroadcast(intentOut);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The expand works on whatever playlist is current when the request is handled,
                // not when it was sent.
                final Playlist basePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String basePlaylistId = null;

                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    basePlaylistId = basePlaylist.id;

                    int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);

                    int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);

                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);

                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename =
                            intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes the empty check, so a null filename with the flag set
                    // still reaches savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The expander starts from the base playlist's existing tracks,
                                // and addTracks appends the resource arrays after them.
                                expander.files = basePlaylist.files;
                                expander.titles = basePlaylist.titles;
                                expander.descriptions = basePlaylist.descriptions;
                                expander.trackTypes = basePlaylist.trackTypes;

                                expandedPlaylist = expander.addTracks(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes
                                ).build();
                            }
                        }
                    }

                    // A cancel that arrives during addTracks or build is reported as
                    // CANCELLED_EXPANDING even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (expandedPlaylist != null) {
                        Intent broadcast;

                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            broadcast = new Intent();
                            broadcast.setAction(
                                    Audio557397_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with a load, the expanded playlist becomes current before its
                            // broadcast, so a following save request writes the expanded version.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(
                                    Audio557397_PlaylistManager.EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding) {
                            // Saving after the expand leaves the status as SAVED or ERROR_SAVING
                            // instead of EXPANDED.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only when its checks pass; otherwise it goes
                // straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(getCurrentPlaylist(), filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service once the queue drains; the cancel intent itself is
                // still queued by the super call below.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
