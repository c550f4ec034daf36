/*
 * Shows a playlist of audio tracks with transport controls, a seek bar and per-track context
 * actions, while playback runs in AudioService and cache bookkeeping in AudioCacheService.
 * onCreate either builds the playlist from four parallel resource arrays or asks
 * Audio557397_PlaylistManager to load a saved copy; results come back as local broadcasts to
 * PlaylistManagerReceiver, which installs the list, refreshes the adapter and hands it to the
 * service. onStart binds the audio service and registers the receivers, and onStop may save the
 * playlist, then unbinds and unregisters, so the two must stay paired. The service connection
 * reconciles the service's playlist with this one and may start a requested track, after which
 * AudioServiceReceiver keeps the title, times, seek bar and buttons in step with the player.
 * Shuffle and repeat modes persist in a preferences file, and setting a ringtone runs through a
 * write-settings screen, a storage permission request and SetRingtoneService.
 */
package com.garberex.yegorcreedsongs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio557397 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set at the start of onCreate. onStart and onStop register and unregister all three receivers
     * through it, so it must exist before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Palette colour reported by onToolbarSwatchReady and painted behind the music controls; it is
     * left unchanged when the palette reports -1.
     */
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether a real title is showing. It is saved and restored with the instance state, so
     * the title survives recreation.
     */
    private String statusText;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers one only when the field is null, and onStop unregisters it and sets the field
     * back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * When set, track 0 is played as soon as both the service and the playlist are present, and
     * the flag is then cleared. Both onServiceConnected and refreshAdapter consume it, whichever
     * gets there first.
     */
    private boolean pendingAutoPlay;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the options menu keeps its refresh item. It is set when the playlist is expandable
     * and is carried across recreation in the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. It selects the
     * load-and-save path through the playlist manager in onCreate, onStop and onRestart, instead
     * of building the list straight from resources.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog (id 2) is meant to be on screen. Its OK button and its
     * cancel clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text. It is saved with the instance state and reapplied
     * after layout in onPrepareDialog; each new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what dialog 2 displays. showTrackInfo or the file metadata
     * listener writes them before showDialog(2), and they are saved across recreation so the
     * dialog can be rebuilt with the same text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched. The context menu sets it before showDialog(3),
     * onPrepareDialog(3) reads it to start the lookup, and a non-null value in the saved state
     * tells onCreate that a lookup was cut off.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared as soon as a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Stream URL whose last lookup failed with ERROR_NOT_STATUS or ERROR_REQUEST; isNewHtml
     * refuses to fetch that URL again. volatile makes a write from any thread visible to later
     * reads.
     */
    volatile String lastBadHtml;
    /**
     * Refresh item from the options menu, or null before the menu exists or when the menu has no
     * refresh action. The refresh spinner is attached to it as an action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh spinner made before the menu existed, so
     * onCreateOptionsMenu can replay it; saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * This screen's playlist. After onServiceConnected or syncServicePlaylist it may be the very
     * instance the service plays, so changes to its index or modes can reach the service as well.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. The connection
     * arrives asynchronously after bindService, which is why most methods check it for null first.
     */
    private AudioService audioService;
    private CacheLoader cacheLoader;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and dropped in onStop so no pass keeps running while the screen is stopped.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The view fields are found lazily on first use. onStop drops seekBar and trackTitleView, so
     * both are looked up again after the next start.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * pendingRequestCode and pendingTrackIndex are -1 when no ringtone request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so a new message replaces the text of the one on screen rather
     * than queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting colours until applyThemeColors replaces them: colorLight tints active controls and
     * indicators, colorDark tints indicators in their off state.
     */
    private int colorLight = 0xDFFFFFFF;
    private int colorDark = 0xDFFFFFFF;
    /**
     * The app label id is looked up only once, in onCreate; -1 means not yet.
     */
    int appLabelId = -1;
    /**
     * serviceBinding is set just before bindService and serviceBound once the connection arrives,
     * so onStart and playTrack do not bind twice. onStop unbinds when either is set and clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * These flags gate both the context menu entries built in onCreateTrackContextMenu and their
     * handling in onContextItemSelected, so a disabled action is neither offered nor carried out.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean allowShareMenu = true;
    /**
     * Visibility the blinker applies on its next run; it flips each time the blink runnable runs.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the thread that constructs the activity. showTrackInfo and the asset error path
     * post their dialog and toast work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation, read once in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is read only
     * on a fresh start, so recreation with saved state does not replay it, and it is set back to
     * -1 after one use.
     */
    private int autoPlayTrack = -1;

    /**
     * Keeps track of the connection to the audio service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder; the service instance is read from its
            // serviceReference, so audioService can still be null here, which the checks below
            // allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The UI is refreshed as soon as the service is known, before any playlist
            // reconciliation happens.
            updatePlaybackUi();

            // Reconnecting while the service is paused on this playlist restarts the blinking time
            // label.
            if (audioService != null && isPlayingPlaylist() &&
                audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, takes this playlist, positioned at
                // index 0 and without auto start.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit AutoPlayTrack from the launching intent wins over
                // pendingAutoPlay. Both are cleared after one use, so a rebind does not start
                // playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Indicators are redrawn from the stored preferences, which is where getShuffleMode
            // and getRepeatMode look first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Keeps track of the connection to the Audio Cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Same pattern as the playback connection: the service instance comes from the
            // ServiceBinder's serviceReference.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The data file is set before the background load of this screen's cache file is
            // started.
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadInBackground("Audio557397_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheLoader is dropped together with the bound flag.
            cacheLoader = null;
        }
    };

    /**
     * Makes the current time blink while playback is paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each run flips the time label between visible and invisible; nothing happens before
            // the label has been looked up. stopBlinking forces it back to visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Applies a shuffle mode to this playlist and to the service's list, shuffling when the mode
     * is SHUFFLE, then redraws the indicator, stores the mode name under PLAYLIST_MODE and shows
     * the optional toast. A null or empty toastMessage shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's list is reshuffled only when isSameOrder says it differs from ours. A
        // list that is shared with playlist (see onServiceConnected) has just been shuffled above
        // and is not reordered a second time.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.isSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // The stored name is what getShuffleMode reads back, so the menu and the indicator follow
        // the preference rather than the playlist field.
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the change before returning, so the mode is stored by the time the
                // toast appears.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same shape as setShuffleMode for repeat: the service is told directly, the playlist field
     * set, the indicator redrawn and the mode name stored under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Picks the icon and tint for the repeat indicator: OFF shows the plain repeat icon in
     * colorDark, ONE_TRACK the repeat-one icon in colorLight, and ALL_TRACKS the plain icon in
     * colorLight. Nothing happens when the layout has no indicator.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int indicatorColor;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorColor = colorDark;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorColor = colorLight;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorColor = colorLight;
                    break;

                default:
                    repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(colorDark, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and tints it colorDark; SHUFFLE keeps the current
     * drawable and tints it colorLight, so the tint alone marks the mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int indicatorColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorColor = colorDark;
                    break;

                case SHUFFLE:
                    indicatorColor = colorLight;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(colorDark, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(indicatorColor,
                android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned; from API
     * 23 Settings.System.canWrite reports whether the user has allowed it.
     */
    private boolean canWriteSettings() {
        boolean result;

        /*
         * Only needed for Marshmallow and up.
         */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            result = true;
        } else {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Maps a RingtoneManager type to its display label for toasts. Only TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }


    /**
     * This class receives broadcasts from the AudioService and updates the UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored entirely while the service is playing a different playlist,
            // so this screen's controls never show another list's progress.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.garberex.yegorcreedsongs.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateName =
                    intent.getStringExtra("com.garberex.yegorcreedsongs.extra.STATE");
                intent.getIntExtra("com.garberex.yegorcreedsongs.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlayerState constant name; valueOf throws for an
                // unknown name or for null.
                switch (AudioService.PlayerState.valueOf(playerStateName)) {
                    // Preparing shows the now-playing text, switches to the pause button and
                    // resets the seek bar and the time label to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // The seek bar may have been dropped by onStop, so it is looked up again
                    // before being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // After a stop a real title is blanked, while a title already showing
                        // no_track is kept.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Paused keeps the play button showing and starts the time label blinking;
                    // Playing refreshes the full playback UI and stops the blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                }
                // Rows are redrawn after every state change so per-row play state stays current.
                // recyclerView is set in onCreate, before any receiver is registered in onStart.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garberex.yegorcreedsongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra feeds both the seek bar and the time label, in the same
                    // unit that updatePlaybackUi uses for getPosition and getDuration.
                    int position = intent.getIntExtra("com.garberex.yegorcreedsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.garberex.yegorcreedsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.garberex.yegorcreedsongs.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to no_track. A non-empty one becomes an empty string
                // while the service is stopped and a real title is showing, so a stopped player
                // keeps a blank title line.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                           audioService.getState() == AudioService.PlayerState.Stopped &&
                           statusText != null &&
                           !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.garberex.yegorcreedsongs.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.garberex.yegorcreedsongs.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the title line; without one the title
                // is left as it was.
                String errorMessage =
                    intent.getStringExtra("com.garberex.yegorcreedsongs.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.garberex.yegorcreedsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.garberex.yegorcreedsongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles the cache state of the playlist's items with the files on disk and, when the
     * audio service is bound, with the player, on a background thread. doInBackground returns
     * whether anything changed, and onPostExecute redraws the list only then. The activity field
     * must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Read from the background thread for the playlist and for both services.
         */
        Audio557397 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;

            Playlist playlist = activity.playlist;
            // Without a playlist or a bound cache service there is nothing to check, and false is
            // returned.
            if (playlist == null || activity.audioCacheService == null) {
                return new Boolean(changed);
            }

            // Both settings are read once per pass, not once per item.
            boolean cachingEnabled = CacheSettings.isCachingEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null) {
                // A match with the service's list decides whether the service's current item means
                // anything here; otherwise an empty placeholder item is used, and isCurrent is
                // only acted on together with isCurrentPlaylist.
                boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                AudioItem current = isCurrentPlaylist
                    ? activity.audioService.getCurrentItem()
                    : AudioItem.empty();

                int playlistSize = activity.playlist.size();
                // Cancellation is checked before each item, so cancel(true) from onStop ends the
                // pass between items.
                for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String uri = item.uri;
                    boolean isCurrent = item.matches(current);

                    // If this item is in the local cache, make sure its
                    // state is consistent with the stored file.
                    if (activity.audioCacheService.isInCache(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                        // A pinned item stays pinned only while caching is enabled and its named
                        // file exists. Example: with caching disabled fileExists stays false, so
                        // every pinned item found in the cache is unpinned and changed becomes
                        // true.
                        if (cacheItem.pinned) {
                            boolean fileExists = false;

                            if (cachingEnabled && activity.audioCacheService != null &&
                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                fileExists = file.exists();
                            }

                            if (!fileExists) {
                                activity.audioCacheService.setPinned(uri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = false;

                            if (cachingEnabled && activity.audioCacheService != null &&
                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                fileExists = file.exists();
                            }

                            if (fileExists) {
                                activity.audioCacheService.setPinned(uri, true);
                            } else {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        // state comes from the CacheItem fetched before the updates above.
                        CacheItem.CacheState state = cacheItem.state;

                        // With auto-download on, a QUEUED item starts downloading, except live
                        // streams and items that are not downloadable.
                        if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                activity.audioCacheService.download(item.uri);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING ||
                                   state == CacheItem.CacheState.STREAMING) {
                            // A PLAYING or STREAMING mark is stale unless the item is the
                            // service's current item on this same playlist, and is then turned to
                            // STOPPED.
                            if (!isCurrentPlaylist || !isCurrent) {
                                activity.audioCacheService.setState(uri,
                                    CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // If this item is currently playing, make sure its
                    // state is consistent with the player state.
                    if (isCurrentPlaylist && isCurrent) {
                        // The current item mirrors the player: playing and streaming gives
                        // STREAMING, playing from a file PLAYING, paused PAUSED; any other player
                        // state skips the item without marking a change.
                        CacheItem.CacheState state;
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                state = CacheItem.CacheState.STREAMING;
                            } else {
                                state = CacheItem.CacheState.PLAYING;
                            }
                        } else if (activity.audioService.isPaused()) {
                            state = CacheItem.CacheState.PAUSED;
                        } else {
                            continue;
                        }
                        activity.audioCacheService.setState(uri, state);
                        changed = true;
                    }
                }
            } else {
                // Without the audio service only the file checks run, and no playing state is
                // touched.
                int playlistSize = activity.playlist.size();
                for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String uri = item.uri;
                    if (activity.audioCacheService.isInCache(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                        if (cacheItem.pinned) {
                            boolean fileExists = false;

                            if (cachingEnabled && activity.audioCacheService != null &&
                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                fileExists = file.exists();
                            }

                            // A pinned item whose file exists needs no update and is skipped, so
                            // changed stays as it was.
                            if (fileExists) {
                                continue;
                            }
                            activity.audioCacheService.setPinned(uri, false);
                        } else {
                            // Unpinned items that are not DOWNLOADED are skipped; changed is set
                            // for every item that reaches the end of this block.
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            boolean fileExists = false;

                            if (cachingEnabled && activity.audioCacheService != null &&
                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                fileExists = file.exists();
                            }

                            if (fileExists) {
                                activity.audioCacheService.setPinned(uri, true);
                            } else {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }

            // AsyncTask is used raw, so the flag is boxed as an Object and cast back in
            // onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            // A cancelled task, an unchanged pass or a missing list leaves the rows as they are.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Creates the PlaylistAdapter the first time and otherwise swaps its playlist, scrolls to the
     * row saved by savePlaybackState, and, when the service is bound, carries out a pending
     * auto-play. A missing recycler view stops it before any of that.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio557397));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // listIndex lives in the activity's own preferences from getPreferences, a different file
        // from getPrefs, which holds the modes.
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int index = pref.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            // Auto-play only starts a track when the service is stopped, or paused on another
            // playlist; a service playing, or paused on this playlist, is left alone. Either way
            // the request is spent: autoPlayTrack goes back to -1 and pendingAutoPlay to false.
            if (this.autoPlayTrack >= 0) {
                boolean playingThis = this.playlist.matches(this.audioService.getPlaylist());

                if (this.audioService.isStopped() ||
                    (this.audioService.isPaused() && !playingThis)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.pendingAutoPlay) {
                boolean playingThis = this.playlist.matches(this.audioService.getPlaylist());

                if (this.audioService.isStopped() ||
                    (this.audioService.isPaused() && !playingThis)) {
                    playTrack(0);
                }
            } else {
                // With neither request pending there is nothing to clear.
                return;
            }

            this.pendingAutoPlay = false;
        }
    }

    /**
     * Null or empty messages are ignored; the single toast is created once with empty text and
     * then reused.
     */
    private void showToast(String s) {
        if (s == null || s.length() == 0) {
            return;
        }

        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (this.toast != null) {
            this.toast.setText(s);
            this.toast.show();
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false,
     * which hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * NO_POSITION (no row fully visible) is stored as 0, so refreshAdapter always scrolls to a
     * valid row.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // The playlist's player state name and current index are stored next to
                        // the scroll row.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Selects index in this playlist, looks the item up through the adapter, then hands the
     * playlist to the service and sends its play action with TRACK_INDEX through startService.
     * Nothing is sent when the adapter has no item at index or the service is not bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set before the early return, so the selection moves even when nothing
            // can be played.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
            ? adapter.getItem(index)
            : null;

        if (item == null || this.audioService == null) {
            return;
        }

        this.audioService.setPlaylist(playlist);
        this.audioService.startIndex = 0;
        this.audioService.setAutoStart(false);
        String action = this.audioService.getPlayAction();
        Intent intent = new Intent(action, null, this, this.audioService.getClass());
        intent.putExtra("com.garberex.yegorcreedsongs.extra.TRACK_INDEX", index);
        // A started service keeps running after this screen unbinds in onStop, so playback
        // outlives the binding.
        startService(intent);
        // Dropping the cached title view makes the next setTrackTitle look it up again.
        trackTitleView = null;

        // If no connection exists yet, the same intent is used to bind, and the UI is refreshed
        // when the connection arrives; otherwise it is refreshed now.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    /**
     * Brings the seek bar, times, title and play and pause buttons in line with the service. The
     * controls are live only when the service is playing this playlist; otherwise they are reset
     * to zero, the title shows no_track and blinking stops.
     */
    void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (this.audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, no
                    // status text exists or no_track is showing, so a title already set by a
                    // broadcast is kept.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means none is known and is shown as 0:00; the same rule
                    // applies to the duration below.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime((duration != -1)
                        ? TimeFormatter.format(duration)
                        : "0:00");

                    // While playing, progressUpdater starts a once-a-second refresh that reposts
                    // itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on each call. Only user drags move playback, and only
                // while this playlist is playing; the time label follows the drag whenever the
                // service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean isFromUser) {
                        if (isFromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(position);
                                }
                                setCurrentTime(TimeFormatter.format(position));
                            }
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // The list is redrawn so the rows match the reset controls.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service's list matches this
     * one, as judged by Playlist.matches.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist());
    }

    /**
     * Exactly one of the two buttons is visible. The pause button shows only when playing is true
     * and the service is on this playlist; example: the service playing another list leaves the
     * play button showing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingPlaylist = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(ImageButton.GONE);
            } else {
                playButton.setVisibility(ImageButton.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(ImageButton.VISIBLE);
            } else {
                pauseButton.setVisibility(ImageButton.GONE);
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static holder before the SAVE request is
     * started, so it is in place when the request is handled; completion arrives as a
     * PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garberex.yegorcreedsongs.Audio557397.PlaylistManager.action.SAVE", null, this,
                                   Audio557397_PlaylistManager.class);
        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.FILENAME",
                        "Audio557397_playlist.json");
        Audio557397_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved playlist file, passing the largest acceptable age in
     * milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.garberex.yegorcreedsongs.Audio557397.PlaylistManager.action.LOAD",
                                   null, this, Audio557397_PlaylistManager.class);
        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.FILENAME",
                        "Audio557397_playlist.json");
        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds an unexpanded playlist carrying the stored shuffle and repeat modes, hands it to the
     * manager, and requests expansion from the four parallel track arrays with a save afterwards.
     * The spinner shown at the end is hidden by PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.garberex.yegorcreedsongs.Audio557397.PlaylistManager.action.EXPAND",
                                   null, getApplicationContext(),
                                   Audio557397_PlaylistManager.class);

        Playlist.PlaylistExpander builder =
            new Playlist.PlaylistExpander(this);
        builder.name = "Audio557397/playlist_1000116_683406_557397";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist unexpanded = builder.build();

        Audio557397_PlaylistManager.setCurrentPlaylist(unexpanded);
        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio557397_track_files);
        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio557397_track_titles);
        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio557397_track_descriptions);
        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio557397_track_types);
        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.FILENAME", "Audio557397_playlist.json");
        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * The context menu item was selected.
     *
     * @param item   The menu item.
     * @return true if this item was handled, false otherwise.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position and the group id the action, as added in
        // onCreateTrackContextMenu; groups 11 to 19 are handled here as well.
        int position = item.getItemId();
        // Items without a position go to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            default:
                return super.onContextItemSelected(item);

            // The item is stored and progress dialog 3 shown; onPrepareDialog(3) starts the actual
            // lookup for it.
            case 6: // Track info
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.trackType.isLiveStream();
                        this.pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;

            // Groups 14 and 15 both play the row.
            case 14: // Play
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing; otherwise they break out to the final return.
            case 16: // Pause
                if (this.audioService != null &&
                    this.playlist != null &&
                    this.playlist.matches(this.audioService.getPlaylist()) &&
                    this.playlist.isCurrentIndex(position)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    String action = this.audioService.getPauseAction();
                    Intent intent = new Intent(action, null, this, this.audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 17: // Stop
                if (this.audioService != null &&
                    this.playlist != null &&
                    this.playlist.matches(this.audioService.getPlaylist()) &&
                    this.playlist.isCurrentIndex(position)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    String action = this.audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, this.audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // When the row is playing, playback seeks to 0; in both cases the cache service's
            // stored progress for its URI is reset to 0 and the rows redrawn. With no cache
            // service and a row that is not playing, nothing changes.
            case 18: // Reset track
                if (this.audioService != null && this.playlist != null) {
                    boolean playingThis =
                        this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                    boolean refreshRequired;

                    if (playingThis) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getItemUri(position), 0);
                        }
                        refreshRequired = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getItemUri(position), 0);
                        refreshRequired = true;
                    } else {
                        refreshRequired = false;
                    }

                    if (refreshRequired) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletion goes straight to the bound cache service, or as a DELETE intent to
            // AudioCacheService when it is not bound.
            case 19: // Delete the track from the cache.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        } else {
                            Intent intent = new Intent("com.garberex.yegorcreedsongs.AudioCache.action.DELETE", null,
                                                       getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garberex.yegorcreedsongs.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;

            case 11: // Download and play
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    // Download actions accept only downloadable items that are not live streams.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        int requestCode = IdGenerator.next();

                        Playlist playlist = this.playlist;
                        String title = audioItem.title;

                        // This play intent is what the downloader fires afterwards; it carries the
                        // track index, player type, playlist id, the manager's action prefix, the
                        // title when present and a pending load intent.
                        Intent intent = new Intent("com.garberex.yegorcreedsongs.audio.action.PLAY", null,
                                                   this, AudioService.class);
                        intent.putExtra("com.garberex.yegorcreedsongs.extra.TRACK_INDEX", position);
                        intent.putExtra("com.garberex.yegorcreedsongs.extra.PLAYER_TYPE", 0);

                        // Connect playlist ID with Intent
                        if (playlist != null) {
                            intent.putExtra(
                                "com.garberex.yegorcreedsongs.extra.PLAYLIST_ID", playlist.id);
                        }

                        // Get the prefix of the playlist manager
                        String prefix = Audio557397_PlaylistManager.getActionPrefix();
                        intent.putExtra("com.garberex.yegorcreedsongs.extra.PLAYLIST_MANAGER_PREFIX",
                                        prefix);

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.garberex.yegorcreedsongs.extra.TITLE", title);
                        }
                        // Intent that loads the saved playlist from the manager.
                        Intent loadIntent = Audio557397_PlaylistManager.createLoadIntent(this, "Audio557397_playlist.json");
                        PendingIntent loadPendingIntent =
                            PendingIntent.getService(this, IdGenerator.next(),
                                                     loadIntent, 0);
                        intent.putExtra("com.garberex.yegorcreedsongs.extra.PLAYLIST_LOAD_INTENT",
                                        loadPendingIntent);
                        // The request code comes from IdGenerator.next(), so each
                        // download-and-play gets its own PendingIntent. Android treats
                        // PendingIntents that differ only in extras as the same one. With flag 0
                        // it would hand back an older intent that still carries another track
                        // index.
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                                                               requestCode, intent, 0);
                        // With the cache service bound the download starts directly with the play
                        // PendingIntent; otherwise a DOWNLOAD intent with AUTOPLAY true carries it
                        // to AudioCacheService.
                        if (pendingIntent != null) {
                            if (this.audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.garberex.yegorcreedsongs.AudioCache.action.DOWNLOAD",
                                                                   null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.garberex.yegorcreedsongs.extra.FROM_URI",
                                                        audioItem.uri);
                                downloadIntent.putExtra("com.garberex.yegorcreedsongs.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.garberex.yegorcreedsongs.extra.AUTOPLAY_INTENT",
                                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            // A null PendingIntent shows an error toast but still counts as
                            // handled.
                            Toast.makeText(this,
                                           R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;

            // Plain download takes the same two routes, with AUTOPLAY false and no follow-up
            // intent.
            case 12: // Download
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                            return true;
                        } else {
                            Intent downloadIntent = new Intent("com.garberex.yegorcreedsongs.AudioCache.action.DOWNLOAD",
                                                               null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.garberex.yegorcreedsongs.extra.FROM_URI",
                                                    audioItem.uri);
                            downloadIntent.putExtra("com.garberex.yegorcreedsongs.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the item is not handled here.
            case 13: // Cancel Download
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            // Groups 1, 2 and 3 double as the permission request codes. When system settings can
            // already be written, the storage permission step comes next; otherwise the
            // write-settings screen is requested first.
            case 1: // Ringtone
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        requestFileSavePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;

            case 2: // Notification Sound
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        requestFileSavePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;

            case 3: // Alarm
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        requestFileSavePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;

            // Share sends describeTrack's text for the row as plain text; a missing item or
            // playlist shows an error toast instead.
            case 4: // Share
                if (allowShare) {
                    Intent sendIntent = null;
                    int message = 0; // 0 means OK
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(position);
                        if (trackItem != null) {
                            String share = describeTrack(trackItem);
                            // An empty share line falls back to listening_to with the app label.
                            if (share.length() == 0) {
                                share = getString(R.string.listening_to,
                                                  AppLabels.getLabel(this, appLabelId));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, share);
                        } else {
                            message = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        message = R.string.error_no_playlist;
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    } else {
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    return true;
                }
                break;
        }
        // Matched groups whose checks fail break out of the switch and still count as handled.
        return true;
    }

    /**
     * Request codes 1 to 3 are the ones requestFileSavePermission uses, and only the first grant
     * result is checked. The pending fields are cleared afterwards for every code, including those
     * passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: // Ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // Notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // Alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * This is the first of two steps for setting a ringtone. On API 23 and up, WRITE_SETTINGS is
     * granted from a system settings screen. pendingRequestCode and pendingTrackIndex hold the
     * pending request until onActivityResult(50) resumes it; -1 in either field means nothing is
     * pending.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        // The confirm dialog explains the request; only its OK button leaves the request pending.
        showConfirmDialog(getString(
                R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Opens the system screen for this app's package; its result comes
                            // back to onActivityResult with request code 50.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.garberex.yegorcreedsongs"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        // Cancel, or any other button, drops the pending request.
                        default:
                            Audio557397.this.pendingRequestCode = -1;
                            Audio557397.this.pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Audio557397.this.pendingRequestCode = -1;
                    Audio557397.this.pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Second step: makes sure WRITE_EXTERNAL_STORAGE is granted, then sets the sound. The pending
     * fields are stored first because the rationale dialog and onRequestPermissionsResult read
     * them later.
     */
    private void requestFileSavePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // When the system says a rationale is due, the request is sent only after the user
                // confirms, using pendingRequestCode as read at click time.
                showConfirmDialog(getString(
                    R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio557397.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio557397.this.pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    Audio557397.this.pendingRequestCode = -1;
                                    Audio557397.this.pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio557397.this.pendingRequestCode = -1;
                            Audio557397.this.pendingTrackIndex = -1;
                        }
                    }
                );

                return;

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // pendingRequestCode and pendingTrackIndex will be reset to -1 in
            // onRequestPermissionsResult().
            return;
        }

        // Already granted: the request code picks the type directly, for example 2 gives
        // TYPE_NOTIFICATION, and the pending fields are cleared since nothing is waiting. A code
        // other than 1 to 3 does nothing.
        switch (requestCode) {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, not a live
     * stream, and for TYPE_RINGTONE a phone radio. Each failure shows a toast; success hands the
     * item, the playlist's audio folder and the type to SetRingtoneService.
     */
    private void setAsRingtone(int trackNum, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                                   getRingtoneTypeName(type)),
                           Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist != null) {
            AudioItem audioItem =
                this.playlist.isValidIndex(trackNum)
                    ? this.playlist.getItem(trackNum)
                    : null;
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                           getRingtoneTypeName(type)),
                                   Toast.LENGTH_LONG).show();
                } else {
                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.garberex.yegorcreedsongs.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.garberex.yegorcreedsongs.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                    intent.putExtra("com.garberex.yegorcreedsongs.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound && !serviceBinding) {
            // Binds with the START action; BIND_AUTO_CREATE creates the service if it is not
            // running, and serviceBinding blocks a second bind while this one is pending.
            serviceBinding = true;
            Intent intent =
                new Intent("com.garberex.yegorcreedsongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garberex.yegorcreedsongs.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receivers
        if (audioServiceReceiver == null) {
            // The filter lists every action AudioServiceReceiver handles.
            IntentFilter filter =
                new IntentFilter("com.garberex.yegorcreedsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.garberex.yegorcreedsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garberex.yegorcreedsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.garberex.yegorcreedsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.garberex.yegorcreedsongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.garberex.yegorcreedsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garberex.yegorcreedsongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // The manager's five result actions; the load, expand and error results change this
            // screen.
            IntentFilter filter =
                    new IntentFilter("com.garberex.yegorcreedsongs.Audio557397.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garberex.yegorcreedsongs.Audio557397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garberex.yegorcreedsongs.Audio557397.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garberex.yegorcreedsongs.Audio557397.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garberex.yegorcreedsongs.Audio557397.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The UI is refreshed from whatever service reference is held now; the connection
        // refreshes it again when it arrives.
        updatePlaybackUi();
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track selected when the playlists match.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The service keeps our list only when it has none, already has the same content, or is
        // the same playlist. A different playlist that the service is playing is never replaced.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // Callers pass the playlist field itself, so this compares the service's list with
                // the same list as newPlaylist.
                if (!audioPlaylist.isSameInstance(playlist)) {
                    if (!audioPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The index is found in this order: the service playlist's own current index,
                    // if the new list holds the played item there; then an equal item in the new
                    // list; then a match by URI only. The new list is left unchanged when all
                    // three fail.
                    int pos = audioPlaylist.getCurrentIndex();
                    if (pos == -1 || !AudioItem.areSame(newPlaylist.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            pos = newPlaylist.indexOf(item);
                            if (pos == -1) {
                                pos = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // The new list takes the service's player state whether or not its index was
                // moved.
                newPlaylist.playerState = audioService.getState();
            }
            // The service is then handed the new list with start index 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the playlist manager's result broadcasts: a loaded or expanded list becomes this
     * screen's playlist, a failed load triggers expansion, and an expansion error hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garberex.yegorcreedsongs.Audio557397.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old playlist.
                boolean updateService =
                        audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the list through its static holder, not in the intent; the
                // stored modes override whatever the file held.
                Playlist savedPlaylist = Audio557397_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded list is written back through the manager.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingPlaylist() &&
                        audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.garberex.yegorcreedsongs.Audio557397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.garberex.yegorcreedsongs.Audio557397.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED without the save, which expandPlaylist already
                // asked for; the spinner is hidden even when no list arrived.
                boolean updateService =
                        (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist savedPlaylist = Audio557397_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.garberex.yegorcreedsongs.Audio557397.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.garberex.yegorcreedsongs.Audio557397.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name; valueOf throws otherwise. Only
                // ERROR_EXPANDING hides the spinner.
                String statusString = intent.getStringExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by its button argument;
     * back or outside taps go to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * With the menu item present the spinner is set as its action view; otherwise the request is
     * kept in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    /**
     * Clears the pending request too, so a later menu creation does not bring the spinner back.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressWhenReady = false;
    }

    /**
     * Builds a share line: the title, then the non-empty parts among artist, album and year in
     * brackets, then the URI for URL tracks and live streams. For example, title "Song", artist
     * "Band" and album "Live" give "Song (Band, Live)". An item with no title falls back to its
     * URI. The result is always wrapped in R.string.listening_to.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";

        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    String description = trackTitle + " (";
                    // Only non-empty parts are joined with ", ". Example: title "Song" with only
                    // an album "Live" gives "Song (Live)"; with no artist, album or year the title
                    // stays bare.
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                    trackTitle = description;
                }

                // A shareable URI is appended after a space.
                if (item.hasShareableUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
                trackDescription = trackTitle;
            } else {
                // Without a title the URI is used; with neither, listening_to receives an empty
                // argument.
                trackTitle = item.uri;
                if (trackTitle != null && trackTitle.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * The share item is forced into the action bar with its icon when allowed and removed
     * otherwise. The refresh item is kept only when needRefreshAction is set, and a spinner
     * requested earlier is attached now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.allowShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes; any repeat mode other than ONE_TRACK
     * and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int selectedId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem selectedItem = subMenu.findItem(selectedId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem selectedItem = subMenu.findItem(selectedId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Fixed-name preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
     * activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.garberex.yegorcreedsongs.AudioActivity",
                                    MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF. valueOf throws on an unknown name rather than returning
     * null, so the fallbacks below run only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences pref = getPrefs();
        Playlist.RepeatMode repeatMode =
            (pref != null)
                ? Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup for the shuffle mode under PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences pref = getPrefs();
        Playlist.ShuffleMode shuffleMode =
            (pref != null)
                ? Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Menu entries not fully handled here go on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = true;

        switch (item.getItemId()) {
            case R.id.share:
                // The share line prefers the service's now-playing text when it has a track,
                // adding a shareable URI of its current item; otherwise the playlist's selected
                // item goes through describeTrack; an empty result falls back to listening_to with
                // the app label.
                String share = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackName = this.audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                        !trackName.equals(getString(R.string.no_track))) {
                        share = getString(R.string.listening_to, trackName);
                    }
                    AudioItem streamItem = this.audioService.getCurrentItem();
                    if (streamItem != null && streamItem.hasShareableUri()) {
                        if (share.length() > 0) {
                            share += " ";
                        }
                        share += streamItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem selectedItem = this.playlist.getCurrentItem();
                    share = describeTrack(selectedItem);
                }
                if (share.length() == 0) {
                    share = getString(R.string.listening_to,
                                      AppLabels.getLabel(this, appLabelId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, share);
                startActivity(sendIntent);

                return itemHandled;

            case R.id.refresh:
                // The scroll row is saved before expansion replaces the list, so refreshAdapter
                // can return to it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                return itemHandled;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return itemHandled;

            // Shuffle changes are applied and then passed on to the base class, whose answer
            // decides the return value.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemHandled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;

            // Repeat changes need a playlist; without one the base class gets the item.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    itemHandled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    itemHandled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    itemHandled = false;
                }
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    String action = this.audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                itemHandled = false;
                break;
        }
        // An item not handled here returns what the base class returns.
        if (!itemHandled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the track info dialog state and the flags that onCreate reads back under the same
     * keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is taken from the live view only while the dialog is showing;
        // otherwise no offset is written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Teardown mirrors onStart: the playlist may be saved, the sync task cancelled, the service
     * unbound and all three receivers unregistered.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding.
        if (this.playlistExpandable &&
            !Audio557397_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still waiting for its connection; both flags are cleared.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Scroll row and player state are saved at every pause.
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Blinking stops only when the time label has been found; it is then made visible so it does
     * not stay hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(TextView.VISIBLE);
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio557397_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Ends the track-info lookup for the helpers: the task and the pending item are dropped.
     */
    void endTrackInfoLookup() {
        this.infoTask = null;
        this.pendingItem = null;
    }

    /**
     * Makes the track-info dialog that the helpers open start at the top.
     */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * A null URL counts as not new. Example: after a request error marked URL U as bad,
     * isNewHtml(U) is false and dialog 3 shows an empty result for U instead of fetching.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Called from a stream info callback. The task and pending item are cleared at once; the
     * dialog work is posted to handler, which removes progress dialog 3, fills the track info
     * fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        this.infoTask = null;
        this.pendingItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastInfo;
                    // Identity comparison with TrackInfo2.empty(); a real result adds the song
                    // title and a block of status, listener counts and bitrate lines.
                    if (result != null && result != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        // Example: item title "A" and song title "B" give "A", two line
                        // separators, then "B"; an empty song title leaves just "A".
                        trackInfoTitle = (result.getSongTitle().length() > 0)
                            ? item.title + newline + newline + result.getSongTitle()
                            : item.title;
                        shoutcastInfo = getString(result.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newline;
                        shoutcastInfo += getString(R.string.metadata_current_listeners,
                                                    result.currentListeners,
                                                    result.uniqueListeners) + newline;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners,
                                                    result.peakListeners) + newline;
                        shoutcastInfo += getString(R.string.metadata_max_listeners,
                                                    result.maxListeners) + newline;
                        shoutcastInfo += getString(R.string.metadata_bitrate,
                                                    result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are cleared so values from an earlier file lookup are
                    // not shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * statusText is updated even when the view is not found, so later comparisons still see the
     * latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * main is -1 when no colour is given: the toolbar theme's primary text colour is used, or
     * colorLight keeps its value when there is no toolbar theme. colorDark is the theme's
     * secondary text colour derived from colorLight, or colorLight itself without a theme.
     */
    private void applyThemeColors(int main) {
        int primaryColor = main;

        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.colorLight = primaryColor;
            }
        } else {
            this.colorLight = primaryColor;
        }

        this.colorDark = this.colorLight;

        int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.colorDark = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    this.colorLight);
        }

        // Transport buttons, title and time labels take colorLight, the shuffle and repeat
        // indicators colorDark.
        ImageView buttonIcon = (ImageView) findViewById(R.id.play);
        if (buttonIcon != null) {
            buttonIcon.setColorFilter(colorLight, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        buttonIcon = (ImageView) findViewById(R.id.pause);
        if (buttonIcon != null) {
            buttonIcon.setColorFilter(colorLight, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Local variables shadow the cached view fields, so those caches are not filled here.
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(colorLight);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(colorLight);
        }

        ImageView skipIcon = (ImageView) findViewById(R.id.prev);
        if (skipIcon != null) {
            skipIcon.setColorFilter(colorLight, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        skipIcon = (ImageView) findViewById(R.id.next);
        if (skipIcon != null) {
            skipIcon.setColorFilter(colorLight, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(colorDark, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(colorDark, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(colorLight);
        }
    }

    /**
     * Routes clicks from the music control buttons registered in onCreate.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {

            // Play a track in the playlist.
            if (audioService != null) {
                // Play hands this playlist to the service and starts at its current index, or at 0
                // without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                String action = audioService.getPlayAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                intent.putExtra("com.garberex.yegorcreedsongs.extra.TRACK_INDEX",
                                playlist != null
                                    ? playlist.getCurrentIndex()
                                    : 0);
                intent.putExtra("com.garberex.yegorcreedsongs.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {

            if (this.audioService != null) {
                String action = this.audioService.getPauseAction();
                Intent intent = new Intent(action, null, this, this.audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {

            if (this.audioService != null) {
                String action = this.audioService.getStopAction();
                Intent intent = new Intent(action, null, this, this.audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            // Previous and next go to the service only when it is playing this playlist; otherwise
            // just the selection in this playlist moves and the rows are redrawn.
            if (isPlayingPlaylist()) {
                String action = this.audioService.getPrevAction();
                Intent intent = new Intent(action, null, this, this.audioService.getClass());
                startService(intent);
            } else {
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                String action = this.audioService.getNextAction();
                Intent intent = new Intent(action, null, this, this.audioService.getClass());
                startService(intent);
            } else {
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {

            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
            // toast.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Once-a-second progress refresh; it reposts itself while the service is playing, and stops
     * when playback stops, the service is gone or onStop has dropped the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // -1 means no position is known; the time label then shows 0:00.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void onToolbarSwatchReady(int paletteMain, int textColorPrimary) {
        // -1 means no palette colour, leaving the controls background alone; the text colour goes
        // on to applyThemeColors, where -1 means use the theme.
        if (paletteMain != -1) {
            this.toolbarColor = paletteMain;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColorPrimary);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as -1, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Item ids are the row position and group ids the action code that onContextItemSelected
        // switches on. The info entry needs an item, and the ringtone entry a phone radio as well
        // as allowRingtone.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.allowRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.allowNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.allowAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A running lookup is cancelled and the references dropped before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;

        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // onPause clears the flag again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded into the same layout as in onCreate.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets up views and listeners, restores saved state, reads the auto-play request and then
     * starts loading or building the playlist; binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed by onStart, which runs after this.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio557397_activity_title);

        // The music controls are inflated from their stub before any of their buttons is looked
        // up; NO_ID leaves the inflated root with the id from its layout file.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is required: it is used here without a check and later by the
        // receivers and playTrack.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.appLabelId == -1) {
            this.appLabelId = AppLabels.getLabelId(this);
        }

        boolean restoringTrackInfo = false;

        // Restores the fields onSaveInstanceState wrote under the same keys. A saved pending item
        // means a lookup was cut off, which makes loadPlaylist below receive a maximum age of 0.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh start.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingAutoPlay = false;
        // When the manager is idle, an expandable playlist is loaded through it and arrives by
        // broadcast, while a fixed one is built here. Example: with track info showing or being
        // restored maxAge is 0, otherwise DateUtils.DAY_IN_MILLIS.
        if (!Audio557397_PlaylistManager.isLoadingOrExpanding(this)) {
            // Read resource id lists to see if the playlist is expandable.
            this.playlistExpandable = Playlist.isExpandable(this,
                 R.array.Audio557397_track_types,
                 R.array.Audio557397_track_files);

            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                // Load the saved playlist if it is less than a day old.
                loadPlaylist(this.showingTrackInfo || restoringTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);

            } else {
                // The builder reads the four parallel arrays and builds the playlist with the
                // stored modes; refreshAdapter then shows it.
                Playlist.PlaylistExpander builder =
                    new Playlist.PlaylistExpander(this);
                builder.name = "Audio557397/playlist_1000116_683406_557397";
                Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Audio557397_track_files,
                          R.array.Audio557397_track_titles,
                          R.array.Audio557397_track_descriptions,
                          R.array.Audio557397_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();

                refreshAdapter();
            }
        } else {
            // The manager is busy: expandability is recomputed only on a fresh start, and the
            // spinner is shown if an expansion is running.
            if (savedInstanceState == null) {
                this.playlistExpandable =
                        Playlist.isExpandable(this,
                                         R.array.Audio557397_track_types,
                                         R.array.Audio557397_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio557397_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 asks for the toolbar theme's colours.
        applyThemeColors(-1);
    }

    /**
     * Id 2 is the track info dialog and id 3 the indeterminate progress shown while a lookup runs;
     * other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).
                    setView(this.trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;

            case 3:
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // Cancelling the progress cancels the task and removes dialog 3, so the next
                // showDialog builds it again; without a task only the dialog closes.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For id 2 it fills each section from the trackInfo fields; for id 3
     * it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // A missing title shows track_has_no_title.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title.setText(this.trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each of artist, album, year, stream info and description shows its heading, rule
                // and text only when the value is non-empty, and hides all three otherwise.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                 } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                 } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                 } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null &&
                        this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                 } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null &&
                        this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                            (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is applied after layout, and only when the
                            // description section is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                 } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams use StreamInfoTask, assets AssetMetadataTask and anything else
            // FileMetadataTask; results come back through showTrackInfo or the listener below.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // Stream info is fetched only when the URI differs from lastBadHtml; otherwise
                    // the dialog opens with an empty result.
                    if (isNewHtml(item.uri)) {
                        this.pendingItem = item;

                        TrackInfoLoader.LoadListener listener = new TrackInfoLoader.LoadListener() {
                            @Override
                            public void onLoaded(TrackInfo2 result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String url, int status) {
                                // As in Audio557397$16, only ERROR_NOT_STATUS and ERROR_REQUEST
                                // mark the address as bad. An empty result follows the error.
                                if (status == TrackInfoLoader.ERROR_NOT_STATUS
                                        || status == TrackInfoLoader.ERROR_REQUEST) {
                                    lastBadHtml = url;
                                }
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(listener);
                        this.infoTask = task;

                        // Execute the Task.
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    this.pendingItem = item;

                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo metadata) {
                            // The metadata callback clears the lookup, removes the progress and
                            // opens dialog 2 with the track's artist, album and year; a null
                            // result leaves them empty.
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);

                            trackInfoTitle = item.title;
                            trackInfoArtist = metadata != null ? metadata.artist : "";
                            trackInfoAlbum = metadata != null ? metadata.album : "";
                            trackInfoYear = metadata != null ? metadata.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        this.infoTask = task;

                        // Execute the task.
                        try {
                            // Asset paths are prefixed with the playlist's audio folder when one
                            // is set. Example: folder "music" and URI "a.mp3" open "music/a.mp3".
                            String path = item.uri;
                            String dir = this.playlist != null ? this.playlist.audioFolder : null;
                            if (dir != null && !"".equals(dir)) {
                                path = dir + "/" + path;
                            }

                            AssetFileDescriptor assetFd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException ioe) {
                            // If the asset cannot be opened the lookup is dropped and the progress
                            // dialog replaced by a toast.
                            ioe.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio557397.this, R.string.unable_to_get_metadata,
                                                       Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }

                    } else {
                        // A file path or a web URL; FileMetadataTask reads either.
                        FileMetadataTask task = new FileMetadataTask(listener);
                        this.infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No pending item: the progress dialog is removed and a toast shown.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio557397.this, R.string.unable_to_get_metadata,
                                           Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Code 50 is the write-settings screen; the result code is not used because canWriteSettings
     * is checked again. Example: the user allowed it and request 1 for row 4 is pending, so
     * requestFileSavePermission(1, 4) continues the ringtone flow.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                        requestFileSavePermission(this.pendingRequestCode, this.pendingTrackIndex);
                    }
                } else {
                    this.pendingRequestCode = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Only for expandable playlists: the ad state is reset and the manager's status picks the next
     * step, with EXPANDED expanding again, SAVED reloading a copy up to a day old, and other
     * statuses doing nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio557397_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
}
