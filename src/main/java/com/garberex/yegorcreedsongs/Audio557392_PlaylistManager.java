/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load stores its result in the static
 * loadedPlaylist just before PLAYLIST_LOADED is sent. An expand reads that playlist, adds tracks
 * from string-array resources, replaces it, and may then save it. A save writes whatever
 * loadedPlaylist currently holds. Each step records a PlaylistStatus in the status field and in
 * private shared preferences, so getStatus and the is... helpers can read progress from any
 * context. ACTION_CANCEL is acted on in onStartCommand on the main thread, through volatile fields
 * the worker checks.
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

public class Audio557392_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with this prefix, and getStatus and setStatus derive
     * the preferences file name from it, so changing it also moves where the status is stored.
     */
    public static String getActionPrefix() {
        return "com.garberex.yegorcreedsongs.Audio557392.PlaylistManager.";
    }
    /**
     * Actions handled by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand instead.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /**
     * Broadcast actions sent only through LocalBroadcastManager, so only receivers registered in
     * the same process get them.
     */
    public static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * Extra keys do not share the action prefix, so receivers must read them through these
     * constants.
     */
    public static final String EXTRA_STATUS = "com.garberex.yegorcreedsongs.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.garberex.yegorcreedsongs.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.garberex.yegorcreedsongs.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.garberex.yegorcreedsongs.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.garberex.yegorcreedsongs.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garberex.yegorcreedsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.garberex.yegorcreedsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read as a boolean defaulting to false, and ignored when EXTRA_FILENAME is the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garberex.yegorcreedsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Read as a long defaulting to one day; zero or a negative value turns the age check in
     * loadPlaylist off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.garberex.yegorcreedsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Key inside the preferences file that holds the name of a PlaylistStatus constant.
     */
    private static final String SHARED_PREFS_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance; it is written just before a loaded or expanded
     * broadcast, and read by the expand and save branches.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Passes a max age of 0L, so loadPlaylist skips the age check and reads the file however old
     * it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio557392_PlaylistManager.class);
        intent.putExtra(Audio557392_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio557392_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * These helpers read the persisted status, so they reflect the last value any run wrote, even
     * after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored string is not a constant name, which cannot happen while only setStatus writes
     * it.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // The preferences file name is the action prefix without its trailing dot:
        // "com.garberex.yegorcreedsongs.Audio557392.PlaylistManager". setStatus must use the same
        // name.
        SharedPreferences settings = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (settings != null && settings.contains(SHARED_PREFS_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(settings.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Set in onCreate and used by every broadcast method.
     */
    private LocalBroadcastManager localBroadcastManager;

    // used to cancel
    volatile private Playlist.PlaylistFile playlistFile;
    volatile private Playlist.PlaylistExpander playlistExpander;
    /**
     * Never reset in this class, so once a cancel arrives it stays true for the rest of this
     * service instance.
     */
    volatile private boolean cancelled;
    /**
     * In-memory copy of the last setStatus value; onDestroy reads it, and it becomes EXTRA_STATUS
     * in not-loaded and error broadcasts.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio557392_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio557392_PlaylistManager");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a cancel takes effect at once even while the worker is
        // busy with a load or expand.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                stopSelf();
            }
        }
        // Cancel intents are still passed to super, which queues them like any other intent;
        // onHandleIntent does nothing with them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a running load is cancelled, a running save is left to finish
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        // The expander is cancelled whatever the status is, unlike the file above.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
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
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // one day by default
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename goes straight to ERROR_LOADING; an empty string is
                // still placed in the error broadcast, but null is not.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // A cancel seen through any of the three flags overrides the result, so a read
                    // that set FRESH is still reported as CANCELLED_LOADING. Otherwise a null
                    // result reports the status loadPlaylist left: for a file older than the max
                    // age, PLAYLIST_NOT_LOADED carries STALE.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // No filename
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works only on a playlist published by an earlier load or expand.
                Playlist unexpanded = Audio557392_PlaylistManager.getLoadedPlaylist();
                String playlistId = null;
                if (unexpanded != null) {
                    playlistId = unexpanded.id;
                    // Absent resource ids default to 0.
                    final int filesResId = intent.getIntExtra(Audio557392_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Audio557392_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Audio557392_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Audio557392_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Audio557392_PlaylistManager.EXTRA_FILENAME);
                    // Only the empty string disables saving here; a null filename passes this
                    // check and then ends as ERROR_SAVING inside savePlaylist.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio557392_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;
                    // A cancel that arrived before this point ends the request before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.id);
                        return;
                    } else if (unexpanded != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before addTracks runs, so a
                            // cancel from onStartCommand or onDestroy can reach it during the
                            // call.
                            playlistExpander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
                            if (playlistExpander != null) {
                                String[] filePaths = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // start from the unexpanded playlist's track arrays
                                playlistExpander.files = unexpanded.files;
                                playlistExpander.titles = unexpanded.titles;
                                playlistExpander.descriptions = unexpanded.descriptions;
                                playlistExpander.trackTypes = unexpanded.trackTypes;

                                expanded = playlistExpander.addTracks(filePaths, titles, descriptions, trackTypes).build();
                            }

                        }
                    }
                    // Cancellation is checked first, so a cancel during addTracks or build reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        // EXPANDED is stored before AudioService is told and before the broadcast
                        // replaces loadedPlaylist; an optional save then moves the status on to
                        // SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        broadcastPlaylistExpanded(expanded);
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No loaded playlist, so the error carries neither a filename nor a playlist
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before savePlaylist starts, so an onDestroy during the save leaves
                // the file alone.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(Audio557392_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(Audio557392_PlaylistManager.getLoadedPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the file loads and is fresh enough; otherwise it returns null
     * with the status set to NOT_FOUND, STALE or ERROR_LOADING, or left unchanged on a cancel. The
     * new file object goes into playlistFile before load, so a cancel can mark its state.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null) return result;

        try {
            // respect maxAgeMillisecs
            long now = System.currentTimeMillis();
            playlistFile.load(this, filename);

            if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                // A failure is an error. Otherwise the status is left unchanged here, and
                // onHandleIntent decides what to report.
                if (playlistFile.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return result;
            }

            long age = now - playlistFile.lastModified;

            // With the default one-day limit of 86,400,000 ms, a file modified 2 hours ago has an
            // age of 7,200,000 and is read as FRESH, while one modified 25 hours ago is STALE. A
            // negative age, from a lastModified in the future, is also STALE unless the check is
            // off.
            if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                result = playlistFile.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist before the PLAYLIST_LOADED broadcast that
                // onHandleIntent sends afterwards.
                AudioService.onPlaylistLoaded(result);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException x) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException x) {
            x.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * On success it sets SAVED and sends PLAYLIST_SAVED. A null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing playlistFile lets a cancel from onStartCommand mark the file being saved.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) return;
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // This return keeps a successful save from reaching the error lines below.
                return;
            } catch (IOException x) {
                x.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first for onDestroy and the broadcasts; commit writes synchronously, so
     * the stored value is in place before the next broadcast goes out.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFS_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // loadedPlaylist is published before sending, so a receiver that calls
            // getLoadedPlaylist gets this playlist; the intent itself carries only the filename
            // and id.
            Audio557392_PlaylistManager.setLoadedPlaylist(playlist);
            intent.putExtra(Audio557392_PlaylistManager.EXTRA_FILENAME, filename);
            intent.putExtra(Audio557392_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the loaded one before receivers hear of it.
            Audio557392_PlaylistManager.setLoadedPlaylist(playlist);
            intent.putExtra(Audio557392_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio557392_PlaylistManager.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status loadPlaylist left, such as STALE or NOT_FOUND.
        intent.putExtra(Audio557392_PlaylistManager.EXTRA_STATUS, status.name());
        intent.putExtra(Audio557392_PlaylistManager.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio557392_PlaylistManager.EXTRA_STATUS, status.name());
        // Filename and id are added only when non-null, so receivers must check that they are
        // present.
        if (filename != null) intent.putExtra(Audio557392_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(Audio557392_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }
}
