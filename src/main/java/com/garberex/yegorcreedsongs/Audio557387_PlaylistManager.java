/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND adds tracks from string-array resources to the loaded playlist, and SAVE writes the
 * loaded playlist to a file. Results reach the app through local broadcasts and calls into
 * AudioService. The current step is kept both in a volatile field and in private
 * SharedPreferences, so other components can poll it through readStatus. The last loaded or
 * expanded playlist lives in a static field, so EXPAND and SAVE need a successful LOAD earlier in
 * the same process. CANCEL is acted on in onStartCommand, on the main thread, by flagging the
 * running file task and expander.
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

public class Audio557387_PlaylistManager extends IntentService {
    /**
     * Returns the leading part shared by every ACTION_ constant and every broadcast action sent
     * here; the EXTRA_ keys use a different prefix without the Audio557387 part.
     */
    public static String getActionPrefix() {
        return "com.garberex.yegorcreedsongs.Audio557387.PlaylistManager.";
    }

    public static final String ACTION_LOAD =
            "com.garberex.yegorcreedsongs.Audio557387.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.garberex.yegorcreedsongs.Audio557387.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL =
            "com.garberex.yegorcreedsongs.Audio557387.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE =
            "com.garberex.yegorcreedsongs.Audio557387.PlaylistManager.action.SAVE";

    /**
     * Fallback age limit for LOAD when the intent has no max-age extra: 1000 * 60 * 60 * 24 =
     * 86,400,000 ms, one day, which fits in int before it is widened to long.
     */
    private static final long DEFAULT_MAX_FILE_AGE = (1000 * 60 * 60 * 24);

    public static final String EXTRA_PLAYLIST_ID =
            "com.garberex.yegorcreedsongs.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME =
            "com.garberex.yegorcreedsongs.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            "com.garberex.yegorcreedsongs.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.garberex.yegorcreedsongs.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.garberex.yegorcreedsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.garberex.yegorcreedsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.garberex.yegorcreedsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.garberex.yegorcreedsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Carries the PlaylistStatus name on ERROR and PLAYLIST_NOT_LOADED broadcasts.
     */
    public static final String EXTRA_STATUS =
            "com.garberex.yegorcreedsongs.PlaylistManager.extra.STATUS";

    /**
     * Set in onCreate, which runs before any intent is handled; every broadcast in this class goes
     * through it, so broadcasts stay inside the app process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class clears it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it,
     * so setStatus must run before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The file task and expander of the current job, kept in fields so onStartCommand and
     * onDestroy can cancel them from another thread.
     */
    private volatile Playlist.PlaylistFile fileTask;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Shared across service instances for the life of the process; LOAD and EXPAND replace it,
     * EXPAND and SAVE read it, and setLoadedPlaylist lets other code install one directly.
     */
    private static Playlist loadedPlaylist;

    public Audio557387_PlaylistManager() {
        super("Audio557387_PlaylistManager");
    }

    // Static factory method for "Load".
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audio557387_PlaylistManager.class
                );
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so an intent built here loads
        // the file however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Updates the field and persists the enum name under STATUS with commit, which writes
     * synchronously, so a readStatus call after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs =
                getSharedPreferences("com.garberex.yegorcreedsongs.Audio557387.PlaylistManager",
                        MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString( "STATUS", status.name() );
                editor.commit();
            }
        }
    }

    /**
     * Is the playlist manager loading or expanding a playlist?
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the persisted status, so any component with a Context can ask, not only this
        // service.
        PlaylistStatus status = readStatus(context);
        return  status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return  status == PlaylistStatus.EXPANDING;
    }

    /**
     * An EXPAND with saving on passes through both of these states in turn.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return  status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the status persisted by setStatus from any instance; returns UNKNOWN when nothing has
     * been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                context.getSharedPreferences("com.garberex.yegorcreedsongs.Audio557387.PlaylistManager",
                        MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
                    );
        }
        return status;
    }

    /**
     * One ERROR action covers every failure kind; receivers tell them apart by the EXTRA_STATUS
     * value, so the status must be set first. A null filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.garberex.yegorcreedsongs.Audio557387.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Lets other code replace the playlist that EXPAND and SAVE act on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
            return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy () {
        // Signal any running tasks to stop.
        if (status != PlaylistStatus.SAVING) {
            // While status is SAVING, the file task is left alone, so a save under way is not
            // marked cancelled when the service is destroyed; a load is.
            if (fileTask != null) {
                if (fileTask.isLoading() || fileTask.isSaving()) {
                    fileTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
            }
        }
        // The expander is cancelled regardless of status, whether it is running or still pending.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread because onHandleIntent takes intents one
            // at a time and would only reach it after the current job. The intent is still passed
            // to super below, so it is queued, and onHandleIntent then ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileTask != null) {
                    fileTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels the tasks again if they are still
                // active.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on stale, missing, unreadable, cancelled or failed files, with the status set
     * to match (a cancel leaves it to the caller).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        fileTask = new Playlist.PlaylistFile();
        Playlist result = null;
        if (fileTask != null) {
            try {
                // The time is taken before the load, so a slow load does not add to the measured
                // age.
                long timeNowMillis = System.currentTimeMillis();
                fileTask.load(this, filename);
                if (!fileTask.isCancelled() && !fileTask.isFailed()) {
                    // Example with maxAgeMillis 86,400,000: a file modified 25 hours ago gives
                    // 90,000,000 and is STALE; a lastModified later than now gives a negative
                    // delta, which is also STALE.
                    long deltaMillis = timeNowMillis - fileTask.lastModified;
                    if (maxAgeMillis > 0) {
                        // Only check a positive maxAgeMillis.
                        if (deltaMillis < 0 || deltaMillis > maxAgeMillis) {
                            // Too old or invalid...
                            setStatus(PlaylistStatus.STALE);
                            return result;
                        }
                    }
                    // FRESH means read and within the age limit; AudioService is told of the
                    // playlist here, before onHandleIntent checks for a cancel.
                    result = fileTask.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(result);
                } else if (fileTask.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (final FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Both an EXPAND with saving on and a null filename, and a SAVE with no loaded playlist,
        // end up in this branch.
        if (playlist == null ||
                filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // The new PlaylistFile replaces any load task in the field, so a CANCEL arriving now
        // reaches this save.
        fileTask = new Playlist.PlaylistFile(playlist);
        if (fileTask != null) {
            try {
                fileTask.save(this, filename);
                // SAVED is set before the broadcast, so a receiver that calls readStatus sees it.
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("com.garberex.yegorcreedsongs.Audio557387.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);

                // Send the status update broadcast...
                broadcastManager.sendBroadcast(intent);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            // A null intent is ignored without touching the status.
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole job.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxFileAgeMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                            DEFAULT_MAX_FILE_AGE);
            // An absent or empty filename fails with ERROR_LOADING before any file access.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist =
                    loadPlaylist(filename, maxFileAgeMillis);

            // Any of three signals counts as a cancel, including a cancelled expander left over
            // from an earlier EXPAND on this instance.
            if (cancelled ||
                    (fileTask != null && fileTask.isCancelled()) ||
                    (expander != null && expander.isCancelled())
                    ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.garberex.yegorcreedsongs.Audio557387.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before the broadcast, so receivers can call
                    // getLoadedPlaylist right away.
                    loadedPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    // Send the status update broadcast...
                    broadcastManager.sendBroadcast(loadedIntent);
                }
                return;
            }
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.garberex.yegorcreedsongs.Audio557387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Status here is STALE, NOT_FOUND or ERROR_LOADING.
            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

            // Send the status update broadcast...
            broadcastManager.sendBroadcast(notLoadedIntent);

        } else if (ACTION_EXPAND.equals(action)) {
            // EXPAND works on whatever LOAD or an earlier EXPAND stored in the static field, not
            // on a file.
            setStatus(PlaylistStatus.EXPANDING);

            final Playlist playlist = loadedPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;

            // All four IDs must be given: an absent extra reads as 0, which getStringArray cannot
            // resolve.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Example: a filename of "" turns saving off; a null filename still gives true when
            // the extra is set, and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding =
                    (!"".equals(filename))
                    &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else {
                expandedPlaylist =
                        expandPlaylist(
                                playlist,
                                playlistId,
                                filesResId,
                                titlesResId,
                                descriptionsResId,
                                trackTypesResId,
                                filename,
                                saveAfterExpanding
                                );
            }
            // The expander was assigned in expandPlaylist, so this catches a CANCEL that arrived
            // while tracks were being added.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                // Order: EXPANDED status, then AudioService, then the static playlist swap and
                // broadcast, then the optional save, which moves the status on to SAVING and then
                // SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.garberex.yegorcreedsongs.Audio557387.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = expandedPlaylist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                    // Send the status update broadcast...
                    broadcastManager.sendBroadcast(expandedIntent);
                }

                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVE writes the static playlist, so it needs an earlier LOAD or EXPAND; with none,
            // savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            final Playlist playlist = loadedPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Builds a new playlist with the same id and name as the given one, holding its tracks plus
     * those from the four resource arrays; returns null when the playlist or the resources are
     * null.
     */
    private Playlist expandPlaylist(
            final Playlist playlist,
            final String playlistId,
            final int filesResId,
            final int titlesResId,
            final int descriptionsResId,
            final int trackTypesResId,
            final String filename,
            final boolean saveAfterExpanding
    ) {
        Playlist result = null;
        if (playlist != null) {
            final Resources res = getResources();
            if (res != null) {
                // Stored in the field before work starts, so onStartCommand and onDestroy can
                // cancel it partway through.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                if (expander != null) {
                    final String[] filenamesArray =
                            res.getStringArray(filesResId);
                    final String[] titlesArray = res.getStringArray(titlesResId);
                    final String[] descriptionsArray =
                            res.getStringArray(descriptionsResId);
                    final String[] trackTypesArray =
                            res.getStringArray(trackTypesResId);

                    // The expander starts from the loaded playlist's track arrays, and the tracks
                    // from the resource arrays are added to them.
                    expander.files = playlist.files;
                    expander.titles = playlist.titles;
                    expander.descriptions = playlist.descriptions;
                    expander.trackTypes = playlist.trackTypes;

                    result =
                            expander.addTracks(
                                    filenamesArray,
                                    titlesArray,
                                    descriptionsArray,
                                    trackTypesArray
                            ).build();
                }
            }
        }
        return result;
    }
}
