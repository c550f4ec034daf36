/*
 * Drives a screen that lists the tracks of one playlist and controls their playback through a
 * bound AudioService. List taps, context-menu entries and the play, pause, prev, next, shuffle and
 * repeat controls become play-action intents started on that service or direct calls on it.
 * Loading, saving and expanding the playlist is handed to Audio557387_PlaylistManager through
 * intents, and its broadcasts come back, like those of the audio service, to local receivers
 * registered in onStart and unregistered in onStop. When a loaded or expanded playlist replaces
 * the playlist field, it is passed to both the service and the list adapter so both show the same
 * items. Shuffle and repeat modes persist in a named preferences file, while the list position
 * goes to the activity's own preferences and the track-info dialog state to the saved-instance
 * bundle.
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
import android.graphics.PorterDuff;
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

/**
 * Activity showing a list of playable audio items.
 */
public class Audio557387 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;

    /**
     * Assigned in onCreate from R.id.recycler. Several later methods (playTrack, onClick, the
     * receivers, updatePlayerUi) call getAdapter on it without a null check, so it must exist
     * before any of them run.
     */
    protected RecyclerView recyclerView;
    /**
     * Serves two purposes: savePlaybackState records its first fully visible row, and
     * updateAdapter scrolls it back to that row after a playlist is shown.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable passes it
     * this activity and the "material" string.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Null until audioConnection's onServiceConnected runs, and cleared again in onDestroy. Nearly
     * every handler checks it before use because clicks and broadcasts can arrive before the
     * connection is made.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until the service disconnects or onStop unbinds. playTrack uses
     * it to decide whether it must bind first.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService has been called but no connection has arrived yet. Together with
     * serviceBound it keeps onStart from binding twice and tells onStop that unbindService is
     * needed.
     */
    private boolean serviceStarting = false;

    /**
     * When true and autoPlayTrack is negative, onServiceConnected or updateAdapter starts track 0
     * and then clears the flag. onCreate sets it to false on every creation.
     */
    private boolean pendingAutoPlay;
    // Track to start once the service is connected or the playlist is updated; ignored if < 0.
    private int autoPlayTrack = -1;

    /**
     * Looked up again by updatePlayerUi and resetSeekBar and set to null in onStop, so the
     * progress runnable and the receivers check it for null before each use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Looked up lazily in setTrackTitle. playTrack and onStop clear it so the next title update
     * finds the view again, and updatePlayerUi treats a null value as a reason to reload the title
     * from the service.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each of these flags gates one context-menu entry twice: once when the menu is built and
     * again when the selection is handled. The ringtone entry also needs a phone radio, as
     * reported by hasPhoneService.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action stays in the toolbar or is removed
     * from the menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * Records that the refresh spinner was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner once the item is found. The flag is saved and
     * restored across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item and refreshMenuItem stays null, so
     * the spinner methods have nothing to act on.
     */
    private boolean needRefreshAction;
    /**
     * Computed from the track types and files arrays. It decides whether the playlist goes through
     * the playlist manager (load, save and expand in onCreate, onRestart and onStop) or is built
     * directly from resources.
     */
    private boolean playlistExpandable;

    /**
     * The playlist this screen shows. It is null until onCreate builds it or a LOADED or EXPANDED
     * broadcast delivers it, and onServiceConnected may swap it for the service's matching
     * instance.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set true when the framework asks for a non-configuration instance and reset to false on
     * every onPause.
     */
    private boolean retainingInstance;

    /**
     * The cache service, once its connection reports in, is used by CacheSyncTask and by the
     * cache-related context-menu actions. When it is null, the download and delete actions start
     * AudioCacheService with an intent instead.
     */
    private CacheLoader cacheLoader;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;

    /**
     * Non-null only while the options menu contains a refresh item. startRefreshProgress and
     * stopRefreshProgress swap its action view between the spinner layout and none.
     */
    private MenuItem refreshMenuItem;

    /**
     * A null receiver means it is not registered. onStart creates and registers each one only when
     * it is null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate; it must exist before onStart registers the receivers on it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and cleared in onStop, so a pass cannot outlive the visible screen.
     */
    private CacheSyncTask cacheTask;

    /**
     * Runs in the background and reconciles the cache service's entries with this playlist.
     * Downloaded files that still exist are pinned, entries whose file is gone or whose caching is
     * off are unpinned or reset to NONE, queued items start downloading when auto-download is on,
     * and the entry of the track the service is on gets PLAYING, STREAMING or PAUSED. It returns
     * whether any entry changed, and onPostExecute then redraws the list. The activity field must
     * be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Every value the task reads (playlist, audioService, cacheService, recyclerView) is
         * reached through this reference, so it must be assigned before the task is executed.
         */
        Audio557387 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean modified = false;

            // With no playlist or no cache service, no entry is touched and the task reports
            // false.
            if (currentPlaylist != null && activity.cacheService != null) {

                // Get the cache preferences
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With a service present, the pass also tracks the playing item's state; without
                // one (the else branch), only pinning is reconciled.
                if (activity.audioService != null) {
                    // When the service is on another playlist, items are compared with
                    // AudioItem.empty() instead of the service's current item, and
                    // isCurrentPlaylist keeps the play-state code below from running.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop re-checks isCancelled on each item, so cancelling the task in
                    // onStop ends the pass at the next item.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem info = activity.cacheService.getItem(uri);
                                // A pinned entry stays pinned only while caching is enabled and
                                // its file is still on disk. For example, with caching turned off
                                // in the settings, every pinned entry of this playlist is unpinned
                                // on the next pass.
                                if (info.pinned) {
                                    if (!(cacheEnabled && activity.isCachedFileExisting(info.fileName))) {
                                        activity.cacheService.setPinned(uri, false);
                                        modified = true;
                                    }
                                } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileExisting(info.fileName)) {
                                        // Pin item so it won't automatically get deleted
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                // Start a download if appropriate
                                CacheItem.CacheState state = info.state;
                                // A queued entry starts downloading only when auto-download is on
                                // and the item is downloadable and not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrent)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current item's cache state mirrors the player: STREAMING or
                            // PLAYING while it plays, PAUSED while it is paused. In any other
                            // player state continue skips the update and leaves modified as it
                            // was.
                            if (isCurrentPlaylist && isCurrent) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setState(uri, state);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the pin reconciliation above runs again; play
                    // states are not touched.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isInCache(uri)) {
                                CacheItem info = activity.cacheService.getItem(uri);
                                if (info.pinned) {
                                    if (cacheEnabled && activity.isCachedFileExisting(info.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(uri, false);
                                } else {
                                    // Entries that are neither pinned nor DOWNLOADED are skipped
                                    // and do not count as a change.
                                    if (info.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileExisting(info.fileName)) {
                                        // Pin item so it won't automatically get deleted
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }

            // The Boolean goes to onPostExecute, which casts it back.
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            // Runs on the main thread. A cancelled task or a pass that changed nothing leaves the
            // list alone; otherwise the whole adapter is redrawn because any row may have changed.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Created on first use and then reused, so consecutive messages share one toast.
     */
    private Toast toast = null;

    /**
     * -1 until onCreate resolves it through AppLabels. The share actions use it as the text when
     * no track text is available.
     */
    int appLabelId = -1;
    /**
     * Both colours are replaced in applyTheme. The active one tints the play controls, title and
     * times, and the inactive one tints the shuffle and repeat indicators while those modes are
     * off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Rows report negative positions for taps that no longer map to an item, and those taps are
     * ignored. Any other position is played through playTrack, which also hands the playlist to
     * the service.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        // Analytics hooks
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the playlist position and its group id names the action, so
     * onContextItemSelected learns both what to do and for which track. An invalid position adds
     * nothing. For example, a long press on row 3 with every flag on adds track info, ringtone
     * (with a phone radio), notification, alarm and share entries, each with id 3.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // A null item still gets the sound and share entries, but it gets a generic header and
            // no track-info entry.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_ITEM_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(CONTEXT_MENU_ITEM_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_ITEM_GROUP_SET_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_ITEM_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_ITEM_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * On connect, the activity and the service settle on one playlist. If the service already
     * holds a non-empty playlist matching this screen's, the service's instance replaces the local
     * one so both share state; if the service holds none or an empty one, the local playlist is
     * handed over. A pending auto-play request is then served, with an explicit track index taking
     * priority over track 0.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; a null result leaves audioService
            // null, and the checks below skip their work.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();

            // A paused player of this playlist makes the elapsed time blink, as the Paused
            // broadcast does.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.matches(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        // startIndex = 0 together with setAutoStart(false) is the same pair that
                        // playTrack and the pause, stop and rewind menu actions apply when they
                        // touch the service.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        // The adapter switches to the service's instance as well, so the rows read
                        // the same current index and state as the service.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // Update the audio service with the activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Both requests are cleared after use, so a later reconnection does not replay
                // them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The icons come from the saved preferences, so they are refreshed even when no
            // playlist exists yet.
            updateModeIcons();
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service first gets changeFile with the shared file name and then
     * loadInBackground with this screen's own file name, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.changeFile("audio_cache.dat");
            cacheService.loadInBackground("Audio557387_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Disconnecting drops the loader along with the bound flag.
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    /**
     * "Audio".toLowerCase() yields "audio", so the result is "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its localized label for the failure toasts. Any other value
     * throws IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int textId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(textId);
    }

    /**
     * Flipped on every blinker run, so consecutive runs alternate between showing and hiding the
     * time.
     */
    private boolean blinkVisible = false;

    /**
     * Each run toggles the elapsed-time view between visible and invisible. startBlinking starts
     * it when playback pauses, and stopBlinking stops it and leaves the view visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The last text given to setTrackTitle, kept even when the view is missing. It is saved with
     * the instance state and compared with the no-track string to decide whether the title should
     * be reloaded or cleared.
     */
    private String statusText;

    /**
     * Stores the text before touching the view, so the saved title stays correct even when the
     * layout has no title view.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Like setTrackTitle and setTotalTime, this setter looks its view up on first use and does
     * nothing if the layout lacks it.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Created with the activity, so it posts to the main thread. The track-info callbacks use it
     * to remove and show dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    /**
     * Refreshes the seek bar and elapsed time from the service, then reposts itself one second
     * later only while the service still plays. After a pause or stop the chain ends, and
     * updatePlayerUi starts a new one.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is still passed to the seek bar, while the time text shows
                    // 0:00 instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio557387_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The reachability answer comes from the shared static checker, keyed by "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Class names are read from the R.array.activity_000_classes resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The audio_main layout must provide the music_controls stub, the recycler and the ad layout
     * that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Records the first fully visible row (0 when no row is fully visible) and, when a playlist
     * exists, its player-state name and current index in the activity's own preferences.
     * updateAdapter reads "listIndex" back to restore the scroll position. Nothing is stored
     * before the layout manager exists, and commit writes synchronously on the calling thread.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // onPause and the refresh action both call this, so the values are written on
                    // every pause.
                    editor.commit();
                }
            }
        }
    }

    /**
     * -1 means no explicit colour: the toolbar theme's primary text colour is used, and without a
     * toolbar theme activeColor keeps its previous value. Since opaque white is also -1 as an int,
     * passing white takes the same path. inactiveColor is derived from activeColor through the
     * theme's secondary text colour, or equals activeColor without a toolbar theme.
     */
    private void applyTheme(int accentColor) {
        if (accentColor == -1) {
            // Use the toolbar theme to determine contrasting colors.
            int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                activeColor = accentColor;
            }
        } else {
            activeColor = accentColor;
        }

        // Computed after activeColor is settled, because the secondary colour is derived from it.
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators start in the inactive colour; updateShuffleIcon and
        // updateRepeatIcon later recolour them to match the saved modes.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    private int toolbarColor;

    /**
     * Receives the colours chosen for the toolbar. A background of -1 leaves the controls bar as
     * it is, and the text colour, even -1, goes to applyTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    /**
     * Builds the screen, restores the saved dialog and refresh state, and obtains the playlist in
     * one of three ways: it waits for a manager job already running, asks the manager to load or
     * expand, or builds the playlist directly from resource arrays. Binding to the service is left
     * to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers all three receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio557387_activity_title);

        // The controls layout is inflated into the stub. setInflatedId(View.NO_ID) lets the
        // inflated root keep the id it has in R.layout.music_controls instead of receiving one
        // from the stub.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Every control routes to onClick. A missing button is skipped, so the layout may leave
        // out any of them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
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

        // No null check is made, so the layout must contain R.id.recycler.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Resolved only once per instance; the share actions use it for their fallback text.
        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }
        boolean restoringTrackInfo;

        // Restores the track-info fields, the title text and the refresh flags. A non-null
        // trackInfoItem means a lookup was in progress, and that also counts as restoring, so a
        // manager load below uses a maximum age of 0 instead of one day.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key must match the one written in onSaveInstanceState exactly, including its
            // spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown at once, before the service connects and updatePlayerUi can
            // provide a fresh one.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Intent extras are read only on a fresh start, so recreating the activity does not repeat
        // the auto-play request.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // While the manager is already loading or expanding, no new request is sent. On a fresh
        // start the expandable flags are recomputed, and an expansion in progress shows the
        // refresh spinner.
        if (Audio557387_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio557387_track_types, R.array.Audio557387_track_files);
            }
            if (Audio557387_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            // Create the list of audio items. If the list does not contain any
            // live streams (or if there are no item types listed at all),
            // there is no need to expand the playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio557387_track_types,
                    R.array.Audio557387_track_files);

            // An expandable playlist is loaded from the manager's saved file, normally with one
            // day as the maximum age, and arrives later as a LOADED or NOT_LOADED broadcast.
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age is 0 when the track-info dialog is showing or being restored, and one
                // day otherwise.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A playlist that cannot be expanded is built on the spot from the resource
                // arrays, with the saved shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio557387/playlist_1000116_683406_557387";
                expander = expander.fromResources(this, R.array.Audio557387_track_files,
                        R.array.Audio557387_track_titles, R.array.Audio557387_track_descriptions,
                        R.array.Audio557387_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                updateAdapter();
            }
        }

        // Lets the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Only the rotation is kept; a missing display leaves displayRotation at -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Colours start from the toolbar theme; onToolbarSwatchReady may apply others later.
        this.applyTheme(-1);
    }

    /**
     * Ids of the two managed dialogs. The progress dialog shows first, and the info dialog
     * replaces it when the lookup ends.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    /**
     * True while the info dialog is open. OK and cancel clear it, and it is saved so a recreated
     * activity shows the dialog again.
     */
    boolean showingTrackInfo;
    /**
     * Inflated whenever the info dialog is created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The last live-stream address whose info lookup came back empty. Another request for the same
     * address skips the lookup and shows the item's own details. It is volatile so a write made on
     * another thread is seen here.
     */
    volatile String lastBadHtml;

    /**
     * The running lookup, kept so that cancelling the progress dialog or onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched. onPrepareDialog reads it to start the lookup, and it
     * is parcelled into the saved state so a recreated activity knows a lookup was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * These fields hold the values the info dialog shows. A null or empty value hides that
     * section, and all of them are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * The info dialog keeps its inflated view in trackInfoView so onPrepareDialog can fill it on
     * each showing, and both its OK and cancel paths clear showingTrackInfo. Cancelling the
     * progress dialog cancels the running lookup and removes the dialog, so the next request
     * builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // This is the custom dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case TRACK_INFO_PROGRESS_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling drops the task and the pending item together, so a later
                // onSaveInstanceState does not record a lookup that has ended.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Returns false for a null url and for the address of the last failed live-stream lookup. For
     * example, with lastBadHtml "x" and url "x" the result is false, so that stream's info is not
     * fetched again.
     */
    private boolean isDifferentFromLastBadHtml(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Preparing the progress dialog is what starts a lookup. The task depends on the item: stream
     * info for live streams, embedded metadata for assets, and file metadata for everything else.
     * Each path ends by removing the progress dialog and showing the info dialog on the main
     * thread. With no pending item the progress dialog is simply removed. The info-dialog case
     * copies the trackInfo fields into the inflated view.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_PROGRESS_DIALOG_ID:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // A stream whose last lookup failed goes straight to the info dialog with
                        // empty stream details.
                        if (isDifferentFromLastBadHtml(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoTask task = new StreamInfoTask(new TrackInfoLoader.LoadListener() {
                                @Override
                                public void onLoaded(TrackInfo2 result) {
                                    // A failed fetch delivers TrackInfo2.empty().
                                    if (result != TrackInfo2.empty()) {
                                        lastBadHtml = null;
                                        showTrackInfo(item, result);
                                    } else {
                                        // Remember the failing address so it is not requested again
                                        lastBadHtml = item.uri;
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                }

                                @Override
                                public void onError(String url, int code) {
                                }
                            });
                            // Kept so that cancelling the progress dialog or onDestroy can stop
                            // it; the method returns here, and the result arrives through
                            // onLoaded.
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }
                    trackInfoItem = item;
                    // Shared by the asset and file lookups. It clears the task fields and posts
                    // the dialog change to the handler so the dialog calls run on the main thread.
                    final TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo result) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                        // A null result (the track could not be read) falls back to
                                        // the list item's own fields. An empty title also falls back
                                        // to the list item's title.
                                        TrackInfo metadata = result != null ? result
                                                : new TrackInfo(item.title, item.artist, item.album, item.year);
                                        trackInfoTitle = metadata.title != null && metadata.title.length() > 0
                                                ? metadata.title : item.title;
                                        trackInfoArtist = metadata.artist;
                                        trackInfoAlbum = metadata.album;
                                        trackInfoYear = metadata.year;
                                        // Metadata lookups have no stream details, so clearing
                                        // this hides any details left from an earlier stream
                                        // lookup.
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                        }
                    };
                    // Asset tracks are opened through the AssetManager under the playlist's audio
                    // folder when one is set. For example, folder "music" and uri "a.mp3" give the
                    // path "music/a.mp3", while an empty or missing folder uses "a.mp3" as it is.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        trackInfoTask = task;
                        try {
                            String uriString = item.uri;
                            String audioFolder = playlist != null ? playlist.audioFolder : null;
                            String path = audioFolder != null && !"".equals(audioFolder)
                                    ? audioFolder + "/" + uriString : uriString;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                        fillTrackInfo(item, TrackInfo2.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Any item that is neither a live stream nor an asset is read as a file by its
                    // uri.
                    FileMetadataTask task = new FileMetadataTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }
                // Reached with no pending item, as after the lookup was cancelled; the progress
                // dialog is removed without showing any info.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    });
                }
                break;

            case TRACK_INFO_DIALOG_ID:
                // Every optional section (artist, album, year, stream details, description) shows
                // its heading, divider line and text only when its value is non-empty, and
                // otherwise hides all three, so the dialog shows no empty headings.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title;
                        // An empty or missing title falls back to the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Only the description restores a scroll offset; the scroll view is
                            // looked up here because the description is the part that can grow
                            // long.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the scroll
                                // view knows its content height, and it restores the offset saved
                                // in onSaveInstanceState.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Fills the dialog fields from a stream lookup. With a real result the title becomes the item
     * title followed by the current song, and the stream details list status, listeners, peak,
     * maximum and bitrate, one per line. Otherwise the dialog shows only the item title and no
     * details. Artist, album and year are blanked in both cases, and the description comes from
     * the item.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;
        // Comparison is by reference, so only the exact instance returned by TrackInfo2.empty()
        // counts as empty.
        if (info != null && info != TrackInfo2.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + info.getSongTitle() : item.title;
            // A status other than 0 counts as online. For example, with title "Radio" and song
            // "Song", the title reads "Radio", a blank line and then "Song".
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners))
                    .append(newLine)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(newLine)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                    .append(newLine)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called by the stream lookup listener. It clears the task fields at once and posts the switch
     * from the progress dialog to the info dialog to the handler.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isDifferentFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the track-info fetch of the given screen: its task and pending item are dropped.
     */
    static void endTrackInfoLookup(Audio557387 audio) {
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
    }

    /**
     * Makes the next track-info dialog of the given screen open scrolled to the top.
     */
    static void resetTrackInfoScroll(Audio557387 audio) {
        audio.trackInfoScrollY = 0;
    }

    /**
     * Null or empty messages show nothing. Otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause while the service plays this screen's
     * playlist, play in every other case. For example, if the service is playing another screen's
     * playlist, this screen shows play even though isPlaying is true.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean playing = false;

        if (isPlaying && isPlayingPlaylist()) {
            playing = true;
        }

        final boolean setPlaying = playing;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (setPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (setPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service's playlist matches this screen's, whatever the player state is; false
     * with no service or no playlist. The audio receiver and the UI updates use it to ignore
     * playback of other playlists.
     */
    private boolean isPlayingPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            playing = playlist.matches(audioService.getPlaylist());
        }
        return playing;
    }

    /**
     * False for a missing cache service or an empty file name. Otherwise the path comes from the
     * cache service and is checked on disk.
     */
    private boolean isCachedFileExisting(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Handles the buttons registered in onCreate. Play, pause and stop go to the service as
     * intents; prev and next go to the service only while it plays this playlist; shuffle and
     * repeat update the saved modes.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            // Play hands the local playlist to the service and asks it to start the playlist's
            // current index, or 0 without a playlist. Nothing happens until the service is
            // connected.
            case R.id.play: {
                if (audioService != null) {
                    // Update the audio service with the local playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Add the playlist index to the intent to tell the audio service which track to start.
                    intent.putExtra("com.garberex.yegorcreedsongs.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.garberex.yegorcreedsongs.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // Analytics hooks
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            // Pause and stop send the service's own action strings back to it with startService,
            // addressed to the service's class.
            case R.id.pause: {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // While the service plays this playlist, prev and next go to the service. Otherwise
            // only the local current index moves and the list is redrawn; with no playlist a toast
            // is shown.
            case R.id.prev: {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Toggles between SEQUENTIAL and SHUFFLE; any other stored mode turns shuffle off.
            case R.id.indicator_shuffle: {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    updateShuffleModeText(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    updateShuffleModeText(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast naming
            // the new mode.
            case R.id.indicator_repeat: {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            }
        }
    }

    /**
     * The share action is pinned to the toolbar or removed, following shareMenuVisible. The
     * refresh item is kept only when a refresh is possible, and a spinner requested before the
     * menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Capturing the item here is what lets startRefreshProgress and stopRefreshProgress act
        // later.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The base class decides when this runs; the banner is loaded into the same layout that
     * onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running track-info lookup and clears its pending item before dropping the
     * service reference. Unbinding has already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items this method handles return true; unhandled items and the shuffle items go to the base
     * class, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Only shows a toast and reports the item as handled.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Saves the scroll position first and then asks the manager to expand again. The
            // spinner keeps running until an EXPANDED broadcast or an expanding error arrives.
            case R.id.refresh: {
                this.savePlaybackState();
                expandPlaylist();

                // Analytics hooks
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            // The share text prefers the service's now-playing text plus the current item's
            // shareable uri. Without a service track it uses the local current item. If neither
            // gives text, the app label is shared. For example, now-playing "Song" with shareable
            // uri U gives the listening_to text for "Song", a space and U.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // getNowPlayingText wraps its result in listening_to, so this branch gives
                    // non-empty text even for an item without title or uri.
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                // Reached when the service has a track but no usable text or uri, or when neither
                // the service nor the playlist offers a track.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // These two cases leave handled false, so the selection is also passed to the base
            // class after the mode changes.
            case R.id.shuffle_mode_on: {
                updateShuffleModeText(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                updateShuffleModeText(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Repeat items count as handled only when a playlist exists, even though setRepeatMode
            // also updates the service and the saved preference.
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
        }

        // If the item was not handled, call
        // the super method to handle the item.
        if (!handled) {
            boolean superHandled = super.onOptionsItemSelected(item);
            if (superHandled) {
                handled = true;
            }
        }
        return handled;
    }

    /**
     * The scroll position and playlist state are written on every pause, not only when the
     * activity is being destroyed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens, so the checks follow changes made from the buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int menuId;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_off;
                } else {
                    menuId = R.id.shuffle_mode_on;
                }
                MenuItem item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed according to the
     * manager's last recorded status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // AdManager is reset only on this path, before the playlist work starts.
        if (playlistExpandable) {
            AdManager.reset();

            // EXPANDED starts a new expansion, SAVED reloads the saved file with one day as the
            // maximum age, and any other status does nothing.
            PlaylistStatus status = Audio557387_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The flag marks that the framework is keeping a non-configuration instance; onPause sets it
     * back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track-info dialog state, the refresh flags and the title under the same keys
     * onCreate reads. The dialog's scroll offset is taken from the live view so that reopening
     * restores it.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (this.trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The offset is read only while the dialog is showing; otherwise the previous
        // trackInfoScrollY is not saved at all.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to AudioService unless it is already bound or binding, and registers the three local
     * receivers, once each, for service state, ringtone results and playlist manager results.
     * onStop undoes all of this, so the two methods must stay in step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on each start, so a change made in the preferences takes
        // effect the next time the screen becomes visible.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind the audio service so that it doesn't stop after the audio activity finishes.
        if (!this.serviceBound && !this.serviceStarting) {
            // Marked before binding, so a second onStart before the connection arrives does not
            // bind again.
            this.serviceStarting = true;
            Intent intent = new Intent("com.garberex.yegorcreedsongs.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.garberex.yegorcreedsongs.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The service receiver also listens for TRACK_CHANGED and ERROR; its onReceive handles
        // ERROR only.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garberex.yegorcreedsongs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.garberex.yegorcreedsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.garberex.yegorcreedsongs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.garberex.yegorcreedsongs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.garberex.yegorcreedsongs.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.garberex.yegorcreedsongs.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.garberex.yegorcreedsongs.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.garberex.yegorcreedsongs.Audio557387.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.garberex.yegorcreedsongs.Audio557387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.garberex.yegorcreedsongs.Audio557387.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.garberex.yegorcreedsongs.Audio557387.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.garberex.yegorcreedsongs.Audio557387.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the controls at once; with no service reference this shows the idle no-track
        // state until the connection arrives.
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It also
     * cancels the cache task, unbinds the service if bound or binding, and unregisters and clears
     * every receiver so onStart can register fresh ones. The title view and seek bar are dropped
     * so they are looked up again, and the spinner is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio557387_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind still in progress, which is why serviceStarting is checked.
        if (this.serviceBound || this.serviceStarting) {
            unbindService(audioConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cleared so the next setTrackTitle and updatePlayerUi look the views up again.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Group ids name the action of a context-menu entry. The three sound ids also serve as
     * permission request codes, so onRequestPermissionsResult can tell which sound type was
     * requested.
     */
    private static final int CONTEXT_MENU_ITEM_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_ITEM_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ITEM_GROUP_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_ITEM_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_ITEM_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_ITEM_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_ITEM_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_ITEM_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_ITEM_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_ITEM_GROUP_RESUME = 15;
    private static final int CONTEXT_MENU_ITEM_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_ITEM_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_ITEM_GROUP_REWIND = 18;
    private static final int CONTEXT_MENU_ITEM_GROUP_DELETE_FROM_CACHE = 19;

    /**
     * The sound action and row waiting for a permission or the settings screen; -1 in both means
     * nothing is pending. Each path that ends a request, whether granted, denied or cancelled,
     * resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * First step when the app may not change system settings. It asks the user, and on OK opens
     * the system write-settings screen for this package with request code 50, which
     * onActivityResult matches to resume the flow with the pending values. Cancel, back or any
     * other button clears them.
     */
    private void startWriteSettingsRequest(final int type, final int position) {
        pendingRequestCode = type;
        pendingItemIndex = position;
        DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.garberex.yegorcreedsongs"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, okClickListener, cancelListener);
    }

    /**
     * The sound-setting step that follows write-settings access. With storage permission the sound
     * is set at once and the pending values are cleared. Without it the permission is requested,
     * after a rationale dialog when Android advises one, with the action's group id as request
     * code, and the pending values stay for onRequestPermissionsResult.
     */
    private void startRingtoneSet(int requestType, final int position) {
        pendingRequestCode = requestType;
        pendingItemIndex = position;

        // Check to see if we need permission to write the file.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain the request first; the permission is requested once the user accepts.
                DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still holds the requestType stored on entry.
                                ActivityCompat.requestPermissions(Audio557387.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, okClickListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Group ids other than the three sound types do nothing here, but the pending values
            // are still cleared.
            switch (requestType) {
                case CONTEXT_MENU_ITEM_GROUP_SET_RINGTONE:
                    setItemAsRingtoneType(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_ITEM_GROUP_SET_NOTIFICATION_SOUND:
                    setItemAsRingtoneType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ITEM_GROUP_SET_ALARM_SOUND:
                    setItemAsRingtoneType(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Each case handles one group id, and unknown groups go to the base class. Every known group
     * returns true, even when a guard (a disabled flag, no playlist, no service) means nothing was
     * done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean selected = true;
        int id = menuItem.getItemId();
        Intent intent = null;
        AudioItem selectedItem = null;
        // -1 marks a context item that is no longer valid. Otherwise the item id is the playlist
        // position set in onCreateTrackContextMenu.
        if (id == -1) {
            // The context item is no longer valid -- just return and don't do anything.
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case CONTEXT_MENU_ITEM_GROUP_SHARE: {
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            String nowPlaying = getNowPlayingText(selectedItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // The three sound actions first check canWriteSettings. Without that access the
            // settings request runs, and the flow resumes from onActivityResult.
            case CONTEXT_MENU_ITEM_GROUP_SET_RINGTONE: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneSet(CONTEXT_MENU_ITEM_GROUP_SET_RINGTONE, id);
                    } else {
                        startWriteSettingsRequest(CONTEXT_MENU_ITEM_GROUP_SET_RINGTONE, id);
                    }
                }
                break;
            }
            case CONTEXT_MENU_ITEM_GROUP_SET_NOTIFICATION_SOUND: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneSet(CONTEXT_MENU_ITEM_GROUP_SET_NOTIFICATION_SOUND, id);
                    } else {
                        startWriteSettingsRequest(CONTEXT_MENU_ITEM_GROUP_SET_NOTIFICATION_SOUND, id);
                    }
                }
                break;
            }
            case CONTEXT_MENU_ITEM_GROUP_SET_ALARM_SOUND: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneSet(CONTEXT_MENU_ITEM_GROUP_SET_ALARM_SOUND, id);
                    } else {
                        startWriteSettingsRequest(CONTEXT_MENU_ITEM_GROUP_SET_ALARM_SOUND, id);
                    }
                }
                break;
            }

            // Setting trackInfoItem before showDialog matters, because onPrepareDialog reads it to
            // choose and start the lookup.
            case CONTEXT_MENU_ITEM_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        selectedItem.trackType.isLiveStream();
                        trackInfoItem = selectedItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    }
                }
                break;
            }

            // Play and resume share one path: playTrack starts the row from the service's play
            // action.
            case CONTEXT_MENU_ITEM_GROUP_PLAY:
            case CONTEXT_MENU_ITEM_GROUP_RESUME: {
                playTrack(id);

                // Analytics hooks
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only when the service plays this playlist and the row is its
            // current track; any other row is ignored.
            case CONTEXT_MENU_ITEM_GROUP_PAUSE: {
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case CONTEXT_MENU_ITEM_GROUP_STOP: {
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            // For the service's current track the player seeks to 0 and the cached progress is
            // reset. For any other row only the cached progress is reset, which needs the cache
            // service. The list is redrawn only if something was reset.
            case CONTEXT_MENU_ITEM_GROUP_REWIND: {
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(id), 0);
                        }
                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(id), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case CONTEXT_MENU_ITEM_GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    selectedItem = playlist.getItem(id);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next, so
                        // the load and play intents stay distinct. With flags 0, a matching
                        // existing PendingIntent would be returned with its old extras.
                        int requestCode = IdGenerator.next();
                        // The play intent carries the track index, the playlist id, the manager's
                        // action prefix, the title when present, and a pending intent that loads
                        // this screen's playlist file.
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.garberex.yegorcreedsongs.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.garberex.yegorcreedsongs.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.garberex.yegorcreedsongs.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.garberex.yegorcreedsongs.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.garberex.yegorcreedsongs.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio557387_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.garberex.yegorcreedsongs.extra.TITLE", title);
                        }
                        // The load intent gets its own request code from IdGenerator.next as well,
                        // separate from the one reserved for the play intent.
                        Intent loadIntent = Audio557387_PlaylistManager.createLoadIntent(this,
                                "Audio557387_playlist.json");
                        playIntent.putExtra("com.garberex.yegorcreedsongs.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound, the download starts directly with the
                            // pending play intent. Otherwise an intent to AudioCacheService
                            // carries the uri, autoplay set to true and the same pending intent.
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.uri, false, true, playPendingIntent);
                            } else {
                                intent = new Intent("com.garberex.yegorcreedsongs.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garberex.yegorcreedsongs.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.garberex.yegorcreedsongs.extra.AUTOPLAY", true);
                                intent.putExtra("com.garberex.yegorcreedsongs.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }

                            // Analytics hooks
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Same guards as download-and-play, but no play intent is attached and the fallback
            // intent sets autoplay to false.
            case CONTEXT_MENU_ITEM_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    selectedItem = playlist.getItem(id);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri);
                        } else {
                            intent = new Intent("com.garberex.yegorcreedsongs.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garberex.yegorcreedsongs.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.garberex.yegorcreedsongs.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Cancelling has no fallback intent, so it needs the cache service to be bound.
            case CONTEXT_MENU_ITEM_GROUP_CANCEL_DOWNLOAD: {
                if (playlist != null && cacheService != null) {
                    selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }

            // Deleting works either way: directly through the bound cache service, or through a
            // DELETE intent to AudioCacheService.
            case CONTEXT_MENU_ITEM_GROUP_DELETE_FROM_CACHE: {
                if (playlist != null) {
                    selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            intent = new Intent("com.garberex.yegorcreedsongs.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.garberex.yegorcreedsongs.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                selected = super.onContextItemSelected(menuItem);
        }

        return selected;
    }

    /**
     * Receiver for Audio service broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Ignores every broadcast while the service is not on this screen's playlist. For
         * STATE_CHANGED, Preparing resets the time and shows pause, Stopped resets the bar and
         * clears the title, Playing reloads the whole player UI, and Paused shows play and makes
         * the time blink; the list is redrawn afterwards for each state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.garberex.yegorcreedsongs.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.garberex.yegorcreedsongs.extra.STATE");
                intent.getIntExtra("com.garberex.yegorcreedsongs.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlayerState constant; valueOf
                // throws for anything else, including null.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing: {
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
                    }
                    // The title is cleared unless it already reads the no-track string, so a
                    // stopped player with no track keeps that message.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Redrawn after every state change so the rows reflect the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garberex.yegorcreedsongs.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions pushed by the service update the bar and time directly, alongside the
                // one-second progress loop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.garberex.yegorcreedsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.garberex.yegorcreedsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the no-track string. Non-empty text that arrives while the
                // service is stopped blanks the title, unless the title already reads no-track.
                String nowPlaying = intent.getStringExtra("com.garberex.yegorcreedsongs.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.garberex.yegorcreedsongs.broadcast.TRACK_CHANGED".equals(action)
                    && "com.garberex.yegorcreedsongs.broadcast.ERROR".equals(action)) {
                // The condition reduces to the ERROR action, so TRACK_CHANGED falls through
                // without effect; an ERROR message replaces the title.
                String error = intent.getStringExtra("com.garberex.yegorcreedsongs.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Receiver for cache service broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver for Set Ringtone Service broadcasts.
     */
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
     * Broadcast receiver to handle playlist manager broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * LOADED and EXPANDED both adopt the manager's playlist, keep this screen's shuffle and
         * repeat modes, pass the list to the service and the adapter, and refresh the icons.
         * LOADED also saves the list back and refreshes the player UI, while EXPANDED stops the
         * spinner. NOT_LOADED starts an expansion instead. An ERROR broadcast stops the spinner
         * only for ERROR_EXPANDING.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.garberex.yegorcreedsongs.Audio557387.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the service is updated only if it
                // has no playlist or one matching the old list, so a service playing another
                // screen's list is left alone.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Get the current repeat and shuffle modes before
                // updating the playlist so that they can be applied to the new playlist.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the playlist over through this static slot rather than the
                // broadcast intent.
                final Playlist nextPlaylist = Audio557387_PlaylistManager.getLoadedPlaylist();
                if (nextPlaylist != null) {
                    playlist = nextPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIcons();
                    // savePlaylist also puts this playlist back into the manager's loaded-playlist
                    // slot before starting the save.
                    savePlaylist();
                    if (updateService) {
                        // Update the audio service with the local playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.garberex.yegorcreedsongs.Audio557387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A missing or outdated saved file leads to a full expansion, which ends with an
                // EXPANDED or ERROR broadcast.
                expandPlaylist();
            } else if ("com.garberex.yegorcreedsongs.Audio557387.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same service rule as for LOADED, but the expanded list is not saved from here;
                // the expand request already asks the manager to save it.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist expandedPlaylist = Audio557387_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIcons();
                    if (updateService) {
                        // Update the audio service with the local playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no expanded playlist was available.
                stopRefreshProgress();
            } else if (!"com.garberex.yegorcreedsongs.Audio557387.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.garberex.yegorcreedsongs.Audio557387.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, because valueOf throws for
                // any other non-null text.
                String error = intent.getStringExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the track the service is on.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. The shown callers assign the
        // playlist field before calling, so playlist and newPlaylist are the same object here, and
        // isSameInstance asks whether the service already holds the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // A service list that is a different instance and does not match the new list
                // makes the method return before setPlaylist, leaving the service untouched.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept if newPlaylist holds the service's current
                    // item there. Otherwise the item is looked up in newPlaylist, first as an item
                    // and then by uri. An index of -1 or out of range leaves newPlaylist's current
                    // index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // For example, if the service is at index 4 on item X and the new list holds X
                    // at index 2, index becomes 2 and is applied. If X is found neither as an item
                    // nor by uri, -1 leaves the new list's index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's state so the rows of the new list show the current playback
                // state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist at all, in which case the new list is
            // handed over without any index matching.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Puts a playlist built from only the name and current modes into the manager's
     * loaded-playlist slot. It then starts the EXPAND action with the four resource array ids, the
     * playlist file name and SAVE_AFTER_EXPANDING set, and shows the spinner until an EXPANDED or
     * ERROR broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.garberex.yegorcreedsongs.Audio557387.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio557387_PlaylistManager.class);

        // Create the expander to add the necessary information to the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio557387/playlist_1000116_683406_557387";

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // Set before startService, because the manager reads the slot rather than the intent.
        Audio557387_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio557387_track_files);
        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio557387_track_titles);
        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio557387_track_descriptions);
        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio557387_track_types);

        // The same file name is used by loadPlaylist, savePlaylist and the load intent of
        // download-and-play, so all four refer to one saved playlist.
        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.FILENAME", "Audio557387_playlist.json");
        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Before Android 6 there is no runtime check for writing system settings, so the answer is
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * One listener serves both OK and Cancel, and callers switch on the which argument to tell
     * BUTTON_POSITIVE from BUTTON_NEGATIVE. Dismissing the dialog any other way reaches the cancel
     * listener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener positive,
                                   final DialogInterface.OnCancelListener cancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positive)
                .setNegativeButton(android.R.string.cancel, positive).setOnCancelListener(cancel).create().show();
    }

    /**
     * Asks the manager to read the saved playlist if it is no older than the given age. The result
     * comes back as a LOADED or NOT_LOADED broadcast, and the latter starts an expansion.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // Load the list from disk -- expand the list if necessary. This is done in a service.
        Intent intent = new Intent("com.garberex.yegorcreedsongs.Audio557387.PlaylistManager.action.LOAD", null, this,
                Audio557387_PlaylistManager.class);

        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.FILENAME", "Audio557387_playlist.json");
        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The playlist reaches the manager through its static loaded-playlist slot, not through the
     * intent, so the slot must be set before the service runs.
     */
    private void savePlaylist() {
        // Save the list to disk. This is done in a service.
        Intent intent = new Intent("com.garberex.yegorcreedsongs.Audio557387.PlaylistManager.action.SAVE", null, this,
                Audio557387_PlaylistManager.class);

        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.FILENAME", "Audio557387_playlist.json");
        Audio557387_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds "title (artist, album, year)" from the parts that are present, then appends the uri
     * when it is shareable; without a title only the uri is used. The result is always wrapped in
     * listening_to. For example, title "Song", artist "A", year "Y" and no album give "Song (A,
     * Y)".
     */
    private String getNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The separators depend on which parts exist: album alone gives "(album)", and
                // album with year gives "(album, year)".
                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle += " (";
                    if (hasArtist) {
                        itemTitle += artist;
                        if (hasAlbum) {
                            itemTitle += ", " + album;
                        }
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        itemTitle += album;
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }
                if (item.hasShareableUri()) {
                    title = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri;
                } else {
                    title = itemTitle;
                }
            } else {
                // An item with neither title nor uri leaves title empty, and listening_to is still
                // applied to it.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, the row is
     * valid, the item is not a live stream and, for ringtones, a phone radio exists. Each failure
     * shows its own toast. On success the item, the playlist's audio folder and the
     * RingtoneManager type are passed to SetRingtoneService.
     */
    private void setItemAsRingtoneType(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams cannot become a system sound; the toast names the requested
                    // sound type through getRingtoneTypeName.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone radio; notification and alarm sounds
                    // pass this check on any device.
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Start the service to set the ringtone
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.garberex.yegorcreedsongs.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.garberex.yegorcreedsongs.SetRingtoneService.AUDIO_FOLDER",
                            playlist.audioFolder);
                    serviceIntent.putExtra("com.garberex.yegorcreedsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String failureText = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, failureText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE makes it false.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhoneService = false;
            }
        }
        return hasPhoneService;
    }

    /**
     * A named file separate from the activity's own preferences; it holds only the shuffle and
     * repeat modes, under PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.garberex.yegorcreedsongs.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Without a menu item yet, the request is kept in startProgressWhenReady and carried out by
     * onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a spinner requested earlier does not start
     * when the menu appears later.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Started from the Paused broadcast, from onServiceConnected and from the LOADED handler when
     * the player is paused on this playlist.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Does nothing until the time view has been looked up. When it runs, it leaves the view
     * visible so a stop in mid-blink cannot leave it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it, and always resets the time text, even
     * without a bar.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the row
     * saved by savePlaybackState. A pending auto-play is served only when the service is idle,
     * meaning stopped or paused on another playlist. The requested track is cleared whether or not
     * it played. Without a service nothing is cleared, and onServiceConnected handles the request.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return; // Unable to update; just return
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio557387));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the scroll position saved under "listIndex", or the top row when nothing was
        // saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
        // With nothing pending the method returns early and pendingAutoPlay stays false.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    // Start playback if the service is idle
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingAutoPlay) {
                    return;
                }
                boolean isPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    // Start playback if the service is idle
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Sets the local current index, then, if the adapter has an item at that row and a service
     * reference exists, hands the playlist over and sends the play intent with the index. When the
     * service is not bound, the same intent is used to bind, and the UI refresh is left to
     * onServiceConnected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The item is looked up through the adapter, so a row outside its range, or a missing
        // adapter, skips playback; the local index has already changed by then.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // Update the audio service with the local playlist
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            // Send an intent to the audio service that it should start playback.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            // Add the playlist index to the intent to tell the audio service which track to start.
            intent.putExtra("com.garberex.yegorcreedsongs.extra.TRACK_INDEX", position);
            startService(intent);

            // Clear the trackTitleView so that it will be initialized again.
            trackTitleView = null;

            // The service reference can remain after onStop unbinds, so binding is repeated here
            // before the UI is refreshed.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * Request code 50 comes from startWriteSettingsRequest. The sound flow resumes only when write
     * access was granted and both pending values are set; a refusal clears them.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    startRingtoneSet(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Applies the mode to the local list, reshuffling it when shuffle is turned on, and to the
     * service's list. The service's list is reshuffled separately only when its order differs from
     * the local list, so a shared instance is not shuffled twice. The mode is then saved, the icon
     * updated and the optional toast shown.
     */
    void updateShuffleModeText(final Playlist.ShuffleMode shuffleMode, final String text) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // Without a service, only the local list and the saved preference change, and
        // onServiceConnected later hands the local list over.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.isSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // Saved with name(), so getShuffleMode can read it back with valueOf.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Sets the repeat mode on the service, the local list, the icon and the saved preference, and
     * shows the toast when text is given.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * The saved preference wins and defaults to SEQUENTIAL when absent. The playlist and service
     * fallbacks run only when getPrefs returns null. valueOf throws if the stored text is not a
     * ShuffleMode name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Reads the repeat mode the same way as getShuffleMode: the saved preference defaults to OFF,
     * and the playlist and service are consulted only without preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * The request codes are the sound group ids passed by startRingtoneSet. On a grant the pending
     * row is set to that sound type; other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_ITEM_GROUP_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtoneType(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_ITEM_GROUP_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtoneType(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_ITEM_GROUP_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtoneType(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including denials and codes handled by the base class.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Both icons follow the saved preferences, not the current playlist's fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * SEQUENTIAL shows the plain shuffle drawable in the inactive colour. SHUFFLE keeps the
     * current drawable and tints it with the active colour. Any other value falls back to the
     * sequential look and returns.
     */
    void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat drawable in the inactive colour, ONE_TRACK shows the repeat-one
     * drawable in the active colour, and ALL_TRACKS shows the plain drawable in the active colour.
     * Unknown values fall back to the OFF look.
     */
    void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Keys in the getPrefs file; they are written by updateShuffleModeText and setRepeatMode and
     * read by getShuffleMode and getRepeatMode.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * With the service on this playlist, enables the seek bar, sets its maximum to the duration,
     * shows the position and total time, starts the one-second progress loop while playing, and
     * installs the seek listener. Otherwise it resets the controls to the idle no-track state and
     * redraws the list.
     */
    void updatePlayerUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is reloaded from the service only when the view was cleared, no
                    // title is known, or the title reads no-track, so an error message shown
                    // earlier is kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the progress loop; progressRunnable then reposts itself each second
                    // while playback continues.
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A drag by the user seeks the service only while it still plays this playlist,
                // and the time text follows the thumb either way. Changes made in code are
                // ignored.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Reached when there is no service or the service is on another playlist; it shows the
            // idle state and redraws the list.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
