/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts whose actions start with ACTION_PREFIX. Load,
 * expand and save each record their progress as a PlaylistStatus, both in a volatile field and in
 * private SharedPreferences, so the static helpers can query progress from any component without a
 * service instance. A successful load or expand replaces the static current playlist, which later
 * expand and save requests read as their input. Cancel requests are handled in onStartCommand on
 * the main thread, which flags the active PlaylistFile or PlaylistExpander so the worker thread
 * sees it and broadcasts a cancelled status.
 */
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

public class Audio557388_PlaylistManager extends IntentService {

    /**
     * Holds the last value passed to setStatus; broadcastError and onDestroy read it, so it must
     * be written before those run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The file operation and expander of the current or most recent request, kept so
     * onStartCommand and onDestroy on the main thread can cancel them while the worker thread uses
     * them; volatile for visibility across those threads, and replaced per request but never
     * cleared.
     */
    private volatile Playlist.PlaylistFile fileIo;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and never reset in this class, so any later load or expand handled
     * by the same service instance also ends as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio557388_PlaylistManager() {
        super(Audio557388_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 disables the freshness check, because loadPlaylist accepts any file age when
     * maxAge <= 0; an intent without this extra would instead get the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio557388_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * These helpers read the persisted status rather than the field, so they report whatever
     * setStatus last committed, even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Yields UNKNOWN when the key is absent; Enum.valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Static and shared by all instances and callers; onHandleIntent also assigns it after a
     * successful load or expand.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to run to completion, while a pending load or any running
        // expansion is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((fileIo != null) &&
                    (fileIo.isLoading() || fileIo.isSaving())) {
                fileIo.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if ((expander != null) &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so an empty or null name
                // moves through LOADING to ERROR_LOADING and broadcasts an error without a
                // filename extra.
                setStatus(PlaylistStatus.LOADING);
                String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, MAX_AGE_DEFAULT_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist =
                            loadPlaylist(filename, maxAge);
                    // The expander checked here is whatever the last expand request left, since
                    // loading never creates one.
                    if (!cancelled &&
                            (fileIo == null || !fileIo.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        // The broadcast carries the status loadPlaylist() left behind: NOT_FOUND,
                        // STALE or ERROR_LOADING.
                        if (playlist == null) {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(
                                    getActionPrefix() + ACTION_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        } else {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(
                                    getActionPrefix() + ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist inputPlaylist =
                        Audio557388_PlaylistManager.getCurrentPlaylist();
                if (inputPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist playlist = null;
                String playlistId = inputPlaylist.id;
                // A missing extra gives id 0, and Resources.getStringArray throws
                // NotFoundException for that id, so callers must supply all four array ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving also needs the extra set to true; savePlaylist rejects a null filename
                // separately, ending in ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylist.id);
                    return;
                } else if (inputPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(
                                inputPlaylist.id,
                                inputPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expander starts from the current playlist's arrays, and
                            // addTracks combines them with the four resource arrays before build
                            // produces the new playlist.
                            expander.files = inputPlaylist.files;
                            expander.titles = inputPlaylist.titles;
                            expander.descriptions = inputPlaylist.descriptions;
                            expander.trackTypes = inputPlaylist.trackTypes;
                            playlist = expander.addTracks(
                                    files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked first, so a cancelled expander reports
                // CANCELLED_EXPANDING even if build returned a playlist.
                if ((expander != null) &&
                        expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, which becomes current just
                    // below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(
                                getActionPrefix() + ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving runs after the expanded broadcast, so the status moves from EXPANDED
                    // to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // If no current playlist exists or the filename is missing or empty, savePlaylist
                // records ERROR_SAVING and broadcasts an error.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        Audio557388_PlaylistManager.getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is done in onStartCommand(); nothing left to do here.
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so cancellation reaches an operation
     * the worker thread is still running; the CANCEL intent is still passed to super and queued,
     * which is why onHandleIntent has an empty branch for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileIo != null) {
                fileIo.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only with status FRESH; otherwise it returns null with STALE, NOT_FOUND,
     * ERROR_LOADING, or LOADING left unchanged when the load was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        fileIo = new Playlist.PlaylistFile();
        if (fileIo != null) {
            try {
                // Age is measured from the moment the load began, before load() spends any time.
                long startTime = System.currentTimeMillis();
                fileIo.load(this, filename);
                if (!fileIo.isCancelled() && !fileIo.isFailed()) {
                    long age = startTime - fileIo.lastModified;
                    // With maxAge 86400000 and a file modified two hours before startTime, age is
                    // 7200000 and within range, so FRESH; two days gives 172800000 and STALE. A
                    // negative age, from a modification time later than startTime, is STALE unless
                    // maxAge <= 0.
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        playlist = fileIo.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileIo.isFailed()) {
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
     * Success returns early after the saved broadcast; every other path, including a null
     * playlist, an empty filename or an IOException, falls through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
                filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileIo = new Playlist.PlaylistFile(playlist);
            if (fileIo != null) {
                try {
                    fileIo.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(
                            getActionPrefix() + ACTION_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);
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
     * The field is updated first, and commit() writes synchronously, so the stored status is
     * already readable through readStatus by the time a following broadcast reaches receivers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which operation failed and why; the
     * filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(
                getActionPrefix() + ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    // The intent extras, actions and SharedPreferences names/keys used by the Playlist Manager.
    private static final String EXTRA_FILENAME =
            "com.garberex.yegorcreedsongs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.garberex.yegorcreedsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.garberex.yegorcreedsongs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.garberex.yegorcreedsongs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.garberex.yegorcreedsongs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.garberex.yegorcreedsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.garberex.yegorcreedsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.garberex.yegorcreedsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.garberex.yegorcreedsongs.PlaylistManager.extra.STATUS";
    /**
     * Request actions are built from this prefix at class load, and broadcast actions append their
     * suffixes to getActionPrefix() at send time, so receivers must register for the full prefixed
     * string.
     */
    private static final String ACTION_PREFIX =
            "com.garberex.yegorcreedsongs.Audio557388.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Broadcast suffixes only; on their own they match no sent action.
     */
    private static final String ACTION_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "broadcast.ERROR";
    private static final String PREFS_NAME =
            "com.garberex.yegorcreedsongs.Audio557388.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    // One day.
    private static final long MAX_AGE_DEFAULT_MILLISECS = 86400000L;

    /**
     * Written from the worker thread and from setCurrentPlaylist without synchronization or
     * volatile.
     */
    private static Playlist currentPlaylist;
}
