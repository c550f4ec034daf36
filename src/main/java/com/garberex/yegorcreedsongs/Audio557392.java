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
 * This activity contains a playlist.
 */
public class Audio557392 extends AndromoActivity 
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /** Shared preferences file name. */
    private static final String SHARED_PREFS = "com.garberex.yegorcreedsongs.AudioActivity";

    /** Shuffle mode for playlist. */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /** Repeat mode for playlist. */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /** Name of the playlist file. */
    private static final String AUDIO_PLAYLIST_FILENAME = "Audio557392_playlist.json";

    /** Name of the audio cache file in the audio cache service. */
    private static final String AUDIO_CACHE_FILENAME = "Audio557392_cache.dat";

    /** Name of the current track key in the preferences. */
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /** Name of the list index key in the preferences. */
    private static final String LIST_INDEX_KEY = "listIndex";

    /** Name of the player state key in the preferences. */
    private static final String PLAYER_STATE_KEY = "playerState";

    private static boolean parentFlag = true;
    
    /** Checks whether the parent activity is reachable. */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /** Pending request code (ringtone, notification or alarm) for the context menu action. */
    private int pendingRequestCode = -1;
    
    /** Track index for the pending context menu action. */
    private int pendingTrackIndex = -1;

    /** The player type. */
    private PlayerType playerType = PlayerType.STREAM;

    /** Status text in the title view. */
    private String statusText;

    /** Toast for messages. */
    private Toast toast = null;

    /** Color of the controls and of active indicators. */
    private int activeColor = 0xDFFFFFFF;

    /** Color of inactive indicators: the toolbar theme's secondary text color, or activeColor. */
    private int inactiveColor = 0xDFFFFFFF;

    /** True if the service connection has been made. */
    private boolean serviceBound = false;

    /** True if the service is in the process of binding, even if not yet completed. */
    private boolean serviceBinding = false;
    
    /** True if the cache service has been bound. */
    private boolean cacheBound;

    /** Receiver for the service state. */
    private AudioServiceReceiver audioServiceReceiver;

    /** Receiver for the set ringtone service. */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** Receiver for playlist manager messages. */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Broadcast manager. */
    private LocalBroadcastManager broadcastManager;

    /** Allow context menu to set track as ringtone. */
    private boolean ringtoneEnabled = true;

    /** Allow context menu to set track as notification sound. */
    private boolean notificationEnabled = true;

    /** Allow context menu to set track as alarm sound. */
    private boolean alarmEnabled = true;

    /** Allow context menu to share a track. */
    private boolean contextShareEnabled = true;

    /** Show the share item in the options menu. */
    private boolean shareMenuEnabled = true;

    /** Blink the play time when paused. */
    private boolean blinkVisible = false;
    /**
     * Each run of this task shows or hides the current time label and then flips blinkVisible, so
     * successive runs alternate between visible and hidden. It does nothing until
     * setCurrentTimeText has looked up currentTimeView. blinker.start is called when the service
     * is paused on this screen's playlist, and stopBlinking stops it and forces the label visible
     * again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** True if the playlist is expandable and needs to be loaded/saved. */
    private boolean playlistExpandable;

    /** True if this activity has been retained for a configuration change. */
    private boolean retainedForConfigChange;

    /**
     * Dropped when the cache service connection is lost.
     */
    private CacheLoader cacheLoader;

    /** The recycler view for the playlist. */
    protected RecyclerView recyclerView;

    /** The layout manager. */
    protected LinearLayoutManager layoutManager;

    /** The playlist. */
    private Playlist playlist;

    /** View for the audio track title. */
    private TextView titleView;

    /** Seek bar for the audio track. */
    private SeekBar seekBar;

    /** Track playing time. */
    private TextView currentTimeView;

    /** Play button. */
    private ImageButton playButton;

    /** Pause button. */
    private ImageButton pauseButton;

    /** Posts work to the main thread. */
    private final Handler handler = new Handler();

    /** Display rotation when the activity was created. */
    private int rotation = -1;

    /** Running clock for the seekbar position. */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Without a service there is no position to read, and returning here also ends the
            // loop because nothing is reposted.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means none is available; the bar is given that value and the
                // label shows 0:00 instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // Reposts itself once a second only while the service is playing, so a pause or
                // stop ends the loop and refreshPlaybackUi has to post it again. Setting seekBar
                // to null in onStop also ends it, because the whole update, including the repost,
                // is skipped then.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /** Total track time. */
    private TextView totalTimeView;

    /** Menu item to animate while loading. */
    private MenuItem refreshItem;

    /** True if the progress indicator should be visible when action bar is ready. */
    private boolean refreshPending;

    /** True if we need to create the refresh action item. */
    private boolean needRefreshAction;

    /** Pending task to get the metadata. */
    private TrackInfoTask pendingTask;

    /** The item whose track info is being collected. */
    private AudioItem pendingTrackItem;

    /** The address whose status request last failed. */
    volatile String lastBadHtml;

    /** View for the track info. */
    private View trackInfoView;

    /** Track info title. */
    String trackInfoTitle;

    /** Track info artist. */
    String trackInfoArtist;

    /** Track info album. */
    String trackInfoAlbum;

    /** Track info year. */
    String trackInfoYear;

    /** Track info shoutcast. */
    String trackInfoShoutcast;

    /** Track info description. */
    String trackInfoDescription;

    /** Track info scroll Y position. */
    private int trackInfoScrollY;

    /** If true, the track info dialog is visible or becoming visible. */
    boolean showingTrackInfo;

    /** Background task to synchronize the cache. */
    private CacheSyncTask cacheSyncTask;

    /** If true, the first track is played when the service is ready. */
    private boolean autoPlayPending;
    
    /** The color for the toolbar. */
    private int toolbarColor;

    int appLabelId = -1;

    /** Track to play automatically when service is ready, or negative to ignore. */
    private int autoPlayTrack = -1;

    /**
     * "Audio".toLowerCase() is audio, so the result is always audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the static ParentChecker, one object shared by every instance of this class, using
        // the fixed key material.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Returns the text to share for the specified audio item.
     * @param item audio item
     * @return text to share
     */
    private String getNowPlayingText(AudioItem item) {
        // The result is built as the title plus an optional parenthesised detail list, then the
        // uri, and is finally passed through the listening_to format string, so even an item with
        // no title and no uri yields that format string with an empty argument.
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details are joined with a comma and a space in artist, album, year order,
                // skipping empty ones. Example: title Song, artist A, no album and year 2001 give
                // Song (A, 2001); with only the year set the result is Song (2001).
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                nowPlaying = title;
                // The uri is appended after one space only when the item reports a shareable uri;
                // an empty title part would get no leading space.
                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + item.uri;
                }
            } else {
                // With no title the raw uri is used alone, whether or not hasShareableUri would
                // allow it; a null or empty uri leaves nowPlaying empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        String text = getString(R.string.listening_to, nowPlaying);
        return text;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager must exist before onStart registers the three receivers with
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title.
        setToolbarTitle(R.string.Audio557392_activity_title);

        // Set view bindings.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The control bar is a ViewStub inflated once here; with an inflated id of NO_ID the
        // inflated root keeps the id from its own layout. When the stub is not found, inflation is
        // skipped and the lookups below just find whatever controls the layout holds.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields and looked up only while still null;
        // updatePlayPauseButtons repeats the same lazy lookup.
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
        // Prev, next, shuffle and repeat are not cached; onClick tells every control apart by its
        // view id.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The layout must contain the recycler view: unlike the controls it is used without a null
        // check here and in later refreshes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appLabelId stays -1 until it is resolved here. It is later passed to
        // AppLabels.getLabel for the share text.
        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }
        // trackInfoPending becomes true when the saved state shows the info dialog or holds an
        // item whose info was still being fetched; it keeps the playlist load below from forcing a
        // reload while that dialog work is in flight.
        boolean trackInfoPending = false;
        Intent intent;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Each value is read under the same key that onSaveInstanceState writes, so a key
            // renamed in one place must be renamed in the other.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // The scroll offset defaults to 0, which is what applies when the info dialog was not
            // showing at save time and the key was never written.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown at once, which also caches titleView.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreating the screen, as on
        // rotation, does not play the track again; -1 means no track was requested.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending starts false on every creation; refreshPlaylistAdapter and
        // onServiceConnected consume it together with autoPlayTrack.
        autoPlayPending = false;
        // When the manager is busy loading or expanding, this screen leaves the playlist alone and
        // waits for PlaylistManagerReceiver; otherwise it decides here how to obtain the playlist.
        final boolean notLoading = !Audio557392_PlaylistManager.isLoadingOrExpanding(this);
        if (notLoading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio557392_track_types,
                    R.array.Audio557392_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // This playlist is expandable, which means it is loaded by the playlist manager.
                boolean reloading = !showingTrackInfo && !trackInfoPending;
                // A normal start passes one day as the reload age; when the info dialog is showing
                // or pending it passes 0, which the Javadoc of loadPlaylistFile describes as using
                // the cached playlist. Example: a rotation with the info dialog open gives 0.
                long maxAgeMillis = reloading ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylistFile(maxAgeMillis);
            } else {
                // A fixed playlist is built synchronously from the file, title, description and
                // type arrays, with the stored shuffle and repeat modes and this class name as
                // owner, and shown at once; no manager round trip or refresh action is involved.
                Playlist.PlaylistExpander nameExpander = new Playlist.PlaylistExpander(this);
                nameExpander.name = "Audio557392/playlist_1000116_683406_557392";
                Playlist.PlaylistExpander expander = nameExpander.
                        fromResources(this, R.array.Audio557392_track_files,
                            R.array.Audio557392_track_titles,
                            R.array.Audio557392_track_descriptions,
                            R.array.Audio557392_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                expander.shuffleMode = shuffleMode;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                expander.repeatMode = repeatMode;
                String key = getClass().getName();
                expander.ownerClassName = key;
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Only a fresh start works out expandability here; a recreation already restored
            // playlistExpandable and needRefreshAction from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio557392_track_types,
                        R.array.Audio557392_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is shown only for an expansion, not for a plain load;
            // startRefreshSpinner defers it when the menu is not built yet.
            if (Audio557392_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display ads at the bottom of the page.
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The banner goes into contentAdLayout; onDelayedAdLoad loads a banner into the same
        // layout again.
        AdManager.loadBanner(this, layout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks for colors from the toolbar theme now; onToolbarSwatchReady repeats this with
        // the swatch's primary color once the toolbar color is known.
        applyThemeColors(-1);
    }

    /**
     * Called when the toolbar color is initialized.
     * @param toolbarSwatch swatch from the toolbar
     * @param colorPrimary theme color based on the toolbar color
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int colorPrimary) {
        // A swatch of -1 means none: the control bar keeps its background and only the colors are
        // reapplied.
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            // The control bar found under music_controls is cast to LinearLayout, so the inflated
            // controls layout has to use one as its root.
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(colorPrimary);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    /**
     * Sets element colors.
     * @param colorPrimary primary color, or -1 to take it from the toolbar theme
     */
    private void applyThemeColors(int colorPrimary) {
        // With -1 and no toolbar theme attribute, activeColor keeps its earlier value.
        if (colorPrimary == -1) {
            // A theme id of 0 is treated as no toolbar theme attribute.
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                colorPrimary = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.activeColor = colorPrimary;
            }
        } else {
            this.activeColor = colorPrimary;
        }

        // inactiveColor falls back to activeColor when the toolbar theme gives none.
        this.inactiveColor = this.activeColor;
        // The toolbar theme is looked up a second time for the secondary color, with activeColor
        // passed as the fallback value.
        int theme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), this.activeColor);
        }
        // The play, pause, prev and next icons, the title and both time labels use activeColor;
        // only the shuffle and repeat indicators start with inactiveColor, and updateShuffleIcon
        // and updateRepeatIcon recolor them later by mode. SRC_IN tints only the icon's opaque
        // pixels.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again every time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound && !serviceBinding) {
            // serviceBinding blocks a second bindService while one is pending; onServiceConnected
            // sets serviceBound, and onStop clears both flags after unbinding.
            serviceBinding = true;
            Intent intent = new Intent("com.garberex.yegorcreedsongs.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.garberex.yegorcreedsongs.extra.PLAYER_TYPE", 0);
            this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and nulls the field, so every start/stop pair registers each receiver
        // once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garberex.yegorcreedsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.garberex.yegorcreedsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garberex.yegorcreedsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.garberex.yegorcreedsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.garberex.yegorcreedsongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garberex.yegorcreedsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garberex.yegorcreedsongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // All five playlist manager outcomes go to one receiver, which tells them apart by
            // action.
            IntentFilter filter = new IntentFilter(
                    "com.garberex.yegorcreedsongs.Audio557392.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garberex.yegorcreedsongs.Audio557392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garberex.yegorcreedsongs.Audio557392.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garberex.yegorcreedsongs.Audio557392.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garberex.yegorcreedsongs.Audio557392.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On the first start the binding has not completed and audioService is still null, so this
        // shows the idle no-track state; onServiceConnected refreshes again once the service is
        // known.
        refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is reconsidered after a restart. A manager status of
        // EXPANDED expands it again from resources, SAVED reloads it from file with a one-day age
        // limit, and any other status keeps the current list.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio557392_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylistFromResources();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                loadPlaylistFile(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The expandable playlist is saved through the manager on every stop, except while the
        // manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Audio557392_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        // A running cache sync is cancelled; its loops check isCancelled before each item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A completed or a pending binding is unbound. serviceBinding is cleared together with it,
        // so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing seekBar also ends the once-a-second progress loop, which skips its work while
        // seekBar is null; refreshPlaybackUi and setTrackTitleText look both views up again.
        titleView = null;
        seekBar = null;
        // Also clears refreshPending, so a spinner requested before the stop is not started later
        // from that old request.
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // A metadata lookup still running is cancelled and forgotten along with its item.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        // audioService is cleared only here, not in onStop or on disconnect, so between a stop and
        // the next connection it can still hold the last reference.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are written on every pause.
        savePlaybackState();
        // retainedForConfigChange is set in onRetainCustomNonConfigurationInstance and reset here,
        // so it is true only from that call until the next pause.
        retainedForConfigChange = false;
    }

    /**
     * Saves the list position and the state of the playlist.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION, for example when no row is fully visible, is stored as 0, so
            // refreshPlaylistAdapter then scrolls to the top.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            // Save the position.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, firstVisiblePosition);

                    if (playlist != null) {
                        // The player state is stored by enum name and the current track by index;
                        // both need a playlist, while the list index is written regardless.
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Save activity state.
     * @param outstate receives each item to save
     */
    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        // The pending item is saved only when present; onCreate treats its presence as track info
        // still pending.
        if (pendingTrackItem != null) {
            outstate.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outstate.putString("LastBad7Html", lastBadHtml);
        outstate.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing; otherwise the key is
        // absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outstate.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outstate.putString("TrackInfoTitle", trackInfoTitle);
        outstate.putString("TrackInfoAlbum", trackInfoAlbum);
        outstate.putString("TrackInfoArtist", trackInfoArtist);
        outstate.putString("TrackInfoYear", trackInfoYear);
        outstate.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outstate.putString("TrackInfoDescription", trackInfoDescription);
        // refreshPending carries a spinner request across recreation so onCreateOptionsMenu can
        // start it on the new menu.
        outstate.putBoolean("StartProgressWhenActionReady", refreshPending);
        outstate.putBoolean("NeedRefreshAction", needRefreshAction);
        outstate.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outstate.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained before the superclass supplies the retained object.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio557392_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Checks for the storage permission, then sets the track as ringtone, notification or alarm sound.
     * @param requestCode request code: 1 for ringtone, 2 for notification sound, 3 for alarm sound
     * @param trackIndex track index
     */
    private void checkStoragePermissionThenSet(int requestCode, final int trackIndex) {
        // The request code and track are stored first because the rationale dialog and the
        // permission result come back later through callbacks that read these fields rather than
        // the arguments.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Check if we have write permission
        int permission = ContextCompat.checkSelfPermission(this, 
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Without WRITE_EXTERNAL_STORAGE the work is deferred to either a rationale dialog or a
        // direct request, after which onRequestPermissionsResult finishes it for codes 1 to 3.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            String rationale = null;
             // The rationale appears only when the platform asks for one, as after an earlier
             // denial; OK sends the request and every other outcome clears the pending fields.
             if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                rationale = getString(R.string.file_save_permission_request);
                showConfirmDialog(rationale, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // This reads pendingRequestCode when the button is pressed, not
                                // the argument passed in.
                                ActivityCompat.requestPermissions(Audio557392.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            } else {
                // Without a rationale the request goes out directly under the same code, 1, 2 or
                // 3.
                ActivityCompat.requestPermissions(this, 
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                            requestCode);
                return;
            }
        } else {
            // We have permission, do the work
            switch (requestCode) {
                // With permission already granted the track is set at once: 1 maps to
                // TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM, any other code does
                // nothing, and the pending fields are cleared either way.
                case 1:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Loads the playlist from a file on internal storage.
     * @param maxAgeForReloadMillis max age for reload, or zero to use cached playlist
     */
    private void loadPlaylistFile(long maxAgeForReloadMillis) {
        // Nothing is loaded on return: the LOAD action only carries the file name and the age
        // limit. The new list reaches this screen when PlaylistManagerReceiver gets
        // PLAYLIST_LOADED, while PLAYLIST_NOT_LOADED makes it expand from resources instead.
        Intent intent = new Intent("com.garberex.yegorcreedsongs.Audio557392.PlaylistManager.action.LOAD", null,
                this, Audio557392_PlaylistManager.class);
        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeForReloadMillis);
        startService(intent);
    }

    /**
     * Fills in the track info and shows the track info dialog.
     * @param item audio item
     * @param info metadata (could be null)
     */
    void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {
        // The pending task and item are cleared before posting, so cancelling the progress dialog
        // from now on finds no task to cancel.
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // The dialog work is posted to the handler, which was created on the main thread
            // together with the activity, so it runs on the UI thread whichever thread calls this.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog that was shown while the info was being
                    // collected.
                    removeDialog(3);
                    String statusMessage = "";
                    // Only real info, not the TrackInfo2.empty() instance, adds a song title and
                    // listener lines. Example: item title Radio and song title Hit give Radio, a
                    // blank line, then Hit; an empty song title keeps just Radio.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + newLine + newLine + info.getSongTitle() : item.title;
                        // A nonzero status reads as online and zero as offline.
                        String status = info.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        // The status block has five lines: online state, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each filled
                        // into its string resource.
                        statusMessage = status + newLine
                                + getString(R.string.metadata_current_listeners, info.currentListeners,
                                        info.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = statusMessage;
                    // Artist, album and year are blanked so onPrepareDialog hides those rows; only
                    // the title, the status block and the item's description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll is reset and showingTrackInfo set before showDialog(2), so
                    // onPrepareDialog fills the fields and scrolls to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /** Ends the track info fetch: the task and the pending item become null. */
    void endTrackInfoLookup() {
        pendingTask = null;
        pendingTrackItem = null;
    }

    /** Starts the track info dialog at the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Refreshes the playback views. */
    void refreshTrackInfoState() {
        refreshPlaybackUi();
    }

    /**
     * Sets the shuffle mode.
     * @param shuffleMode shuffle mode
     * @param toastMessage displayed text, or null or empty to hide toast
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // The screen's playlist is updated first and shuffled when SHUFFLE is chosen; switching to
        // SEQUENTIAL only changes the mode and reorders nothing here.
        Playlist serviceList = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        // The service's list is shuffled only when the screen has no playlist or the two orders
        // differ, so a list already in the screen's shuffled order is not shuffled a second time.
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = playlist == null || !serviceList.isSameOrder(playlist);
                if (shuffle) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // The mode is stored by enum name under PLAYLIST_MODE, which getShuffleMode reads back
        // with valueOf.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        // The options menu passes null, so only the indicator button shows a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Updates the shuffle icon for the shuffle mode.
     * @param shuffleMode shuffle mode
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            // Any mode other than SHUFFLE resets the icon and uses inactiveColor.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                // The shuffle case keeps whatever drawable is present and only recolors it with
                // activeColor.
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode.
     * @param repeatMode repeat mode
     * @param toastMessage displayed text, or null or empty to hide toast
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The service gets the new mode before the screen's playlist; each is updated only if
        // present, while the icon and the stored preference always change.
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
                // Stored by enum name under REPEAT_MODE, which getRepeatMode reads back.
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Updates the repeat icon for the repeat mode.
     * @param repeatMode repeat mode
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            // OFF uses inactiveColor. ONE_TRACK and ALL_TRACKS use activeColor, and
            // ONE_TRACK also swaps the icon.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }
            // SRC_IN tints only the drawable's opaque pixels with the chosen color.
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows a confirm dialog with positive and negative actions.
     * @param msg confirm message
     * @param listener click listener
     * @param cancelListener cancel listener
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by its which argument;
        // back or an outside touch goes to cancelListener instead, so callers clear their state in
        // both.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Updates the Play/Pause buttons.
     * @param isPlaying true to indicate playing, or false if paused
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when the service is playing this screen's playlist; in every other case
        // play shows. Example: the service playing another screen's list gives show false, so play
        // stays visible here.
        boolean show = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(ImageButton.GONE);
            } else {
                playButton.setVisibility(ImageButton.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(ImageButton.VISIBLE);
            } else {
                pauseButton.setVisibility(ImageButton.GONE);
            }
        }
    }

    /**
     * Returns true if the url differs from the last bad one.
     * @param url url of the track
     * @return true if different from the last bad one
     */
    private boolean isDifferentFromLastHtml(String url) {
        // A null url is never different; with no failed address recorded, any non-null url is.
        // Example: lastBadHtml null and a set url give true.
        boolean isDifferent = (url != null && !url.equals(lastBadHtml));
        return isDifferent;
    }

    /**
     * Returns true if the cached file exists.
     * @param path cached file name
     * @return true if the file exists
     */
    private boolean isCachedFilePresent(String path) {
        // False when the cache service is not bound or the name is empty; otherwise the cache
        // service turns the name into a path, which is then checked on disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Asks for the Write Settings permission.
     * @param requestCode request code: 1 for ringtone, 2 for notification sound, 3 for alarm sound
     * @param trackIndex track index
     */
    private void checkWriteSettingsThenSet(int requestCode, final int trackIndex) {
        // The pending code and track are stored because the answer arrives later in
        // onActivityResult under request code 50.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        final String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // OK opens the system Write Settings screen for this package; every other
                    // outcome clears the pending fields.
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.garberex.yegorcreedsongs"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Show a toast message.
     * @param message toast message
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created lazily and reused, with its text replaced on each call; null or
            // empty messages show nothing.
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
     * Sets a track as ringtone, notification sound or alarm sound.
     * @param position track index
     * @param ringtoneType RingtoneManager type
     */
    private void setRingtoneForTrack(int position, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, valid track, not a live
        // stream, and for ringtones a phone on the device; each failure shows a long toast and
        // stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An out-of-range index gives null and the could-not-get-selected-item toast.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only TYPE_RINGTONE needs a phone; notification and alarm sounds can still be
                    // set on a device without one.
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The work is done by SetRingtoneService, which receives the item, the
                    // playlist's audio folder and the type; its broadcasts are routed to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.garberex.yegorcreedsongs.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.garberex.yegorcreedsongs.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.garberex.yegorcreedsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the display name of a ringtone type.
     * @param ringtoneType RingtoneManager type
     * @return display name
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        // Only the three RingtoneManager types used by this screen are accepted; any other value
        // throws IllegalArgumentException, also when it comes from one of the error toasts that
        // format the type name.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Returns the preferences that store the shuffle and repeat modes.
     * @return preferences for the audio activity
     */
    private SharedPreferences getPrefs() {
        // A fixed file name, so every instance of this class reads and writes the same shuffle and
        // repeat modes.
        return getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
    }

    /**
     * Returns the repeat mode.
     * @return repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            // Defaults to OFF when nothing is stored; valueOf throws IllegalArgumentException for
            // a stored name that is not a RepeatMode constant.
            String repeatText = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatText);
        }
        // valueOf never returns null, so this fallback runs only when prefs itself is null; it
        // then prefers the screen's playlist, then the service, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Returns the shuffle mode.
     * @return shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String name = Playlist.ShuffleMode.SEQUENTIAL.name();
            // Defaults to SEQUENTIAL when nothing is stored; valueOf throws
            // IllegalArgumentException for a stored name that is not a ShuffleMode constant.
            String shuffleText = prefs.getString(PLAYLIST_MODE, name);
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleText);
        }
        // As with repeat, this fallback runs only when prefs is null, trying the screen's
        // playlist, then the service, then SEQUENTIAL.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Sets the text of the total time.
     * @param text text to display
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the text of the current time.
     * @param text text to display
     */
    private void setCurrentTimeText(String text) {
        // currentTimeView is cached once found; the blinker and stopBlinking use only the cached
        // field and do nothing before this first runs.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts the spinner only if the refresh action is ready.
     */
    private void startRefreshSpinner() {
        // When the menu is not built yet, refreshPending records the request and
        // onCreateOptionsMenu starts the spinner once it finds the refresh item. The spinner is
        // the refresh_progress layout set as that item's action view.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Stops the progress spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            // A null action view puts the plain refresh item back.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshPending = false;
    }

    /**
     * Expand the playlist.
     */
    private void expandPlaylistFromResources() {
        // Expansion is handed to the manager with the EXPAND action. The playlist built here holds
        // only the name, modes and owner and goes through the static setLoadedPlaylist slot, while
        // the four resource array ids and the file name travel as extras with SAVE_AFTER_EXPANDING
        // set.
        Intent intent = new Intent("com.garberex.yegorcreedsongs.Audio557392.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio557392_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio557392/playlist_1000116_683406_557392";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        expander.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        expander.repeatMode = repeatMode;
        String key = getClass().getName();
        expander.ownerClassName = key;
        Audio557392_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio557392_track_files);
        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio557392_track_titles);
        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio557392_track_descriptions);
        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio557392_track_types);
        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver, or until onStop stops it.
        startRefreshSpinner();
    }

    /**
     * Refreshes the playlist adapter and scrolls to the saved index.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // Refresh the adapter.
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as click and context-menu
            // listener; later calls only swap the playlist into the existing adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio557392));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Scrolls to the index saved by savePlaybackState in the activity's own preferences, or to
        // 0 when none is stored.
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }

        if (playlist != null) {
            // An auto-play track from the intent is played only when the service is preparing, or
            // is paused on a different playlist; once a service is known the request is cleared
            // either way. Without a service it stays set for onServiceConnected.
            if (autoPlayTrack >= 0) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    boolean isSamePlaylist = (playlist != null && playlist.matches(serviceList));
                    if (audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
            } else if (autoPlayPending) {
                // autoPlayPending follows the same rule but always starts at track 0.
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    boolean isSamePlaylist = (playlist != null && playlist.matches(serviceList));
                    if (audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Returns true if the playlist is being played by the audio service.
     * @return true if playing the current playlist
     */
    private boolean isPlayingCurrentPlaylist() {
        // The service counts as playing this screen's list when the screen's playlist matches the
        // service's; a missing service or playlist gives false.
        boolean playing = audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
        return playing;
    }

    /**
     * Returns true if the system settings can be written.
     * @return true if the Write Settings permission has been granted
     */
    private boolean canWriteSystemSettings() {
        boolean write = true;
        // Below API level M there is no Write Settings runtime check, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            write = Settings.System.canWrite(this);
        }
        return write;
    }

    /**
     * Returns true if the device has a phone.
     * @return true unless the telephony service reports no phone
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager still counts as having a phone; only PHONE_TYPE_NONE, as on
        // a tablet without a cellular radio, returns false.
        boolean hasService = (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasService;
    }

    /**
     * Sets the track title text.
     * @param statusText title, status or error message
     */
    private void setTrackTitleText(String statusText) {
        // statusText is kept even when the view is not found, so onSaveInstanceState can carry it
        // across recreation.
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Updates the track position and title, and starts progress.
     */
    private void refreshPlaybackUi() {
        // The seek bar is found again on every call because onStop nulls it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are live only when the service plays this screen's playlist; otherwise
            // everything resets to the idle no-track state.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Refresh the title.
                    if (titleView == null || statusText == null || statusText.equals(
                            getString(R.string.no_track))) {
                        // The title is taken from the service only when no title view is cached,
                        // no text is set, or the no_track text is showing, so an error or status
                        // message set by a broadcast survives the refresh.
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    // A value of -1 from getPosition or getDuration shows as 0:00; other values
                    // are formatted by TimeFormatter.
                    int position = audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);

                        // Refresh the time.
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);

                    // Start the clock.
                    if (audioService.isPlaying()) {
                        // The once-a-second clock is started only while playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on every refresh. Only user drags act: they seek the
                // service when this playlist is playing and update the time label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(position);
                            }
                            String timeText = TimeFormatter.format(position);
                            setCurrentTimeText(timeText);
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Not playing the current playlist. Disable the seekbar and hide the buttons.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                // The rows are redrawn to match the idle state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Setup AudioService service connection.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and the service taken from its serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            // Start blinking the current position time if paused.
            if (audioService != null) {
                // A paused track of this playlist starts the blinking time at once.
                boolean playing = isPlayingCurrentPlaylist();
                if (playing && audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Initialize service with current playlist and set autoplay to false.
            if (playlist != null && audioService != null) {
                // A service with no playlist or an empty one gets this one, without auto-start. If
                // the service's playlist matches this one, the screen adopts the service's
                // instance instead, so both share one object and its current track; a different
                // playlist in the service is left alone.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(serviceList)) {
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // A pending auto-play runs now that the service exists: the intent's track first,
                // otherwise track 0 when autoPlayPending is set.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Update the shuffle and repeat icons.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // The icons follow the stored modes read from preferences.
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Stores the cache service and then calls changeFile before loadInBackground with this
            // screen's cache file name.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadInBackground(AUDIO_CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The cache loader is dropped together with the lost cache service.
            cacheLoader = null;
        }
    };

    /** The audio cache service. */
    private AudioCacheService audioCacheService;
    
    /** The audio service. */
    private AudioService audioService;

    /**
     * Handles the clicks on the music controls.
     * @param view clicked view
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands this screen's playlist to the service and starts its play action at
                // the playlist's current index, or at 0 without a playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Class<?> serviceClass = audioService.getClass();
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                this, serviceClass);
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.garberex.yegorcreedsongs.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.garberex.yegorcreedsongs.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // When the service plays this list, prev and next go to it as actions; otherwise
                // only the local cursor moves and the list is redrawn so the highlighted row
                // follows.
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null,
                                this, audioService.getClass());
                        startService(intent);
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
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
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
                case R.id.indicator_shuffle:
                    // Shuffle toggles from the stored mode: SEQUENTIAL becomes SHUFFLE and
                    // anything else becomes SEQUENTIAL.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its
                    // own toast.
                    switch (repeatMode) {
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
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Called when a list item is clicked.
     * @param position 0-based position within the adapter
     */
    @Override
    public void onItemClick(final int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays the selected track.
     * @param position 0-based position in the list
     */
    private void playTrackAt(int position) {
        // The local cursor moves first, so the playlist handed to the service already points at
        // the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter; a null item, as for an out-of-range position, or a
        // missing service means nothing is sent.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            // Auto-start has just been switched off, and the play action carries the chosen index.
            intent.putExtra("com.garberex.yegorcreedsongs.extra.TRACK_INDEX", position);
            startService(intent);
            // titleView is dropped so the next title update looks the view up again.
            titleView = null;
            // An unbound service is bound with the same play intent, and onServiceConnected then
            // refreshes the controls; a bound one is refreshed right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Called when the context menu for the item is displayed.
     * @param menu context menu
     * @param position position in the playlist
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Group ids encode the action and item ids the track position: 6 info, 1 ringtone, 2
        // notification, 3 alarm, 4 share; onContextItemSelected decodes them. An invalid position
        // adds no entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden on devices without a phone, the same rule
            // setRingtoneForTrack enforces.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // The item id is the track position; -1 goes to the superclass untouched.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 6 and 1 to 4 come from onCreateTrackContextMenu; groups 11 to 19 drive downloads,
        // playback and the cache.
        switch (item.getGroupId()) {
            case 6:
                // Show the track info.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.trackType.isLiveStream();
                        // The item is stored before showDialog(3) because onPrepareDialog reads it
                        // there to start the lookup.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Groups 1 to 3 go through Write Settings first when it is not granted;
            // onActivityResult then continues with the storage check using the stored code and
            // track.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSystemSettings()) {
                        checkStoragePermissionThenSet(1, position);
                    } else {
                        checkWriteSettingsThenSet(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSystemSettings()) {
                        checkStoragePermissionThenSet(2, position);
                    } else {
                        checkWriteSettingsThenSet(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSystemSettings()) {
                        checkStoragePermissionThenSet(3, position);
                    } else {
                        checkWriteSettingsThenSet(3, position);
                    }
                }
                break;

            case 4:
                intent = null;
                if (contextShareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = getNowPlayingText(audioItem);
                            // An empty built text falls back to listening_to with the app label.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                    AppLabels.getLabel(this, appLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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

            // Downloads a track and plays it once cached; only downloadable tracks that are not
            // live streams qualify.
            case 11:
                // Download the track, then play it automatically.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // Each PendingIntent takes a fresh request code from IdGenerator; the
                        // system shares PendingIntents whose intents match apart from extras and
                        // whose codes are equal, so distinct codes keep one download's autoplay or
                        // load intent from being replaced by another's.
                        int requestCode = IdGenerator.next();
                        Playlist list = playlist;
                        String title = audioItem.title;
                        Intent autoplayIntent = new Intent("com.garberex.yegorcreedsongs.audio.action.PLAY", null,
                                Audio557392.this, AudioService.class);
                        // The autoplay intent carries the track index, the playlist id, the
                        // manager's action prefix, the title when known, and a PendingIntent for
                        // loading this playlist file.
                        autoplayIntent.putExtra("com.garberex.yegorcreedsongs.extra.TRACK_INDEX", position);
                        autoplayIntent.putExtra("com.garberex.yegorcreedsongs.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            autoplayIntent.putExtra("com.garberex.yegorcreedsongs.extra.PLAYLIST_ID",
                                    list.id);
                        }
                        autoplayIntent.putExtra("com.garberex.yegorcreedsongs.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio557392_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoplayIntent.putExtra("com.garberex.yegorcreedsongs.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio557392_PlaylistManager.
                                createLoadIntent(Audio557392.this, AUDIO_PLAYLIST_FILENAME);
                        int loadRequestCode = IdGenerator.next();
                        PendingIntent loadPendingIntent = PendingIntent.getService(Audio557392.this,
                                loadRequestCode, loadIntent, 0);
                        autoplayIntent.putExtra("com.garberex.yegorcreedsongs.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(Audio557392.this,
                                requestCode, autoplayIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service gets the download directly; otherwise the
                            // cache service is started with the DOWNLOAD action and the autoplay
                            // extras.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true,
                                        pendingIntent);
                            } else {
                                // Not bound: start it with an intent.
                                Intent cacheIntent = new Intent("com.garberex.yegorcreedsongs.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.garberex.yegorcreedsongs.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.garberex.yegorcreedsongs.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.garberex.yegorcreedsongs.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio557392.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Download the track.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Group 12 queues a download without autoplay, under the same downloadable and
                    // not-live rule.
                    final boolean canQueue = audioItem != null && audioItem.isDownloadable()
                            && !audioItem.trackType.isLiveStream();
                    if (canQueue) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            // Not bound: start it with an intent.
                            Intent cacheIntent = new Intent("com.garberex.yegorcreedsongs.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.garberex.yegorcreedsongs.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.garberex.yegorcreedsongs.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
                // Cancel the download.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the track, the same as a click on the row.
            case 14:
            case 15:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause here, and stop below, act only when the service plays this playlist and the
            // position is its current track.
            case 16:
                // Pause the track.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null,
                            Audio557392.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                // Stop the track.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null,
                            Audio557392.this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Resetting the service's current track of this playlist also seeks it to 0 and clears
            // its stored progress; for any other track only the stored progress is cleared, which
            // needs a bound cache service. The list is redrawn only if something was reset.
            case 18:
                // Reset the playback position of the track.
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletion goes to the bound cache service, or by intent with the DELETE action when
            // it is not bound.
            case 19:
                // Delete the cached file.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            // Not bound: start it with an intent.
                            Intent cacheIntent = new Intent("com.garberex.yegorcreedsongs.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.garberex.yegorcreedsongs.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 2 is the track info dialog; its view is kept in trackInfoView so
            // onPrepareDialog can fill it and onSaveInstanceState can read its scroll. OK and
            // cancel clear showingTrackInfo, which is saved with the state and checked by
            // onPrepareDialog.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            // Dialog 3 is the indeterminate progress shown while info is collected. Cancelling it
            // cancels the task and removes the dialog so the next showDialog(3) builds a fresh
            // one; once the lookup has cleared pendingTask, cancelling does nothing here.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // Show the share icon in the toolbar.
        if (shareMenuEnabled) {
            // With sharing enabled the share item is shown as an action with the share icon;
            // otherwise it is removed from the menu.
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
        
        // The refresh item exists only for expandable playlists. Storing it lets
        // startRefreshSpinner attach the spinner, and a spinner requested before the menu existed
        // is started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check marks reflect the stored modes: shuffle counts as on for any mode other than
        // SEQUENTIAL, and repeat falls back to the off item.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean consumed;
        switch (item.getItemId()) {
            // The shuffle items are reported as not consumed, so super.onOptionsItemSelected also
            // receives them after the mode is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            // The repeat items need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
                break;
            // This item only shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            // Refresh saves the list position first, then expands the playlist from resources
            // again, with the spinner.
            case R.id.refresh:
                // Expand the playlist again.
                savePlaybackState();
                expandPlaylistFromResources();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, Audio557392.this,
                        audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            // Sharing prefers the service's now-playing text when it has a track, ignoring the
            // no_track text, and appends the service item's shareable uri. Without a service track
            // it describes the playlist's current item, and an empty result falls back to the app
            // label.
            case R.id.share:
                // Share intent.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = getNowPlayingText(currentItem);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                        AppLabels.getLabel(this, appLabelId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                consumed = true;
                break;
            default:
                consumed = false;
                break;
        }
        if (!consumed) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the saved trackInfo fields, so it shows the same content after
        // recreation.
        if (id == 2) {
            // Show track info.
            if (!showingTrackInfo || trackInfoView == null) {
                // Nothing is filled when the dialog is not meant to be visible or its view was not
                // inflated.
                return;
            }
            TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                boolean valid = trackInfoTitle != null && trackInfoTitle.length() > 0;
                // An empty title shows the track_has_no_title text.
                String message = valid ? trackInfoTitle : getString(R.string.track_has_no_title);
                titleTextView.setText(message);
            }
            int visibility;
            View view;
            TextView textView;
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
            final TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each section, artist, album, year, shoutcast and description, has a heading, a
            // divider line and a text view; all three show only when its text is non-empty and are
            // GONE otherwise.
            visibility = View.VISIBLE;
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(visibility);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(visibility);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(visibility);
                }
            } else {
                visibility = View.GONE;
                if (artistHeading != null) {
                    artistHeading.setVisibility(visibility);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(visibility);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(visibility);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            view = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            visibility = View.VISIBLE;
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(visibility);
                }
                if (view != null) {
                    view.setVisibility(visibility);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(visibility);
                }
            } else {
                visibility = View.GONE;
                if (albumHeading != null) {
                    albumHeading.setVisibility(visibility);
                }
                if (view != null) {
                    view.setVisibility(visibility);
                }
                if (textView != null) {
                    textView.setVisibility(visibility);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            view = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            visibility = View.VISIBLE;
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(visibility);
                }
                if (view != null) {
                    view.setVisibility(visibility);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(visibility);
                }
            } else {
                visibility = View.GONE;
                if (yearHeading != null) {
                    yearHeading.setVisibility(visibility);
                }
                if (view != null) {
                    view.setVisibility(visibility);
                }
                if (textView != null) {
                    textView.setVisibility(visibility);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            view = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            visibility = View.VISIBLE;
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(visibility);
                }
                if (view != null) {
                    view.setVisibility(visibility);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(visibility);
                }
            } else {
                visibility = View.GONE;
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(visibility);
                }
                if (view != null) {
                    view.setVisibility(visibility);
                }
                if (textView != null) {
                    textView.setVisibility(visibility);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            view = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            visibility = View.VISIBLE;
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(visibility);
                }
                if (view != null) {
                    view.setVisibility(visibility);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(visibility);
                    // Scroll to the previous position.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after layout, when the text height is
                        // known and the saved offset can be reached.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                visibility = View.GONE;
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(visibility);
                }
                if (view != null) {
                    view.setVisibility(visibility);
                }
                if (textView != null) {
                    textView.setVisibility(visibility);
                }
            }
        } else if (id == 3) {
            // Collect metadata.
            final AudioItem item = pendingTrackItem;
            // Dialog 3 collects metadata for pendingTrackItem; each lookup path ends by opening
            // dialog 2 with what it found.
            if (item != null) {
                // A live stream is queried only when its uri differs from lastBadHtml; otherwise
                // the dialog opens at once with empty info.
                if (item.trackType.isLiveStream()) {
                    // Get the metadata from the stream.
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask task = new StreamInfoTask(new TrackInfoLoader.LoadListener() {
                            @Override
                            public void onLoaded(TrackInfo2 info) {
                                showTrackInfoDialog(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // A failed request is followed by onLoaded with empty info.
                            }
                        });
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfoDialog(item, TrackInfo2.empty());
                    return;
                }
                // Get metadata from the file or asset.
                pendingTrackItem = item;
                // The file tags go into the dialog through the screen's track info listener.
                TrackInfoListener callback = new TrackInfoLoadCallback(this, item);
                // Assets are opened as file descriptors under the playlist's audio folder.
                // Example: folder audio and uri a.mp3 give audio/a.mp3; a null or empty folder
                // uses the uri alone.
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    pendingTask = task;
                    try {
                        String assetUri = item.uri;
                        String folder = playlist != null ? playlist.audioFolder : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + assetUri : assetUri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfoDialog(item, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is read from its uri by FileMetadataTask.
                FileMetadataTask task = new FileMetadataTask(callback);
                pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item there is nothing to look up, so the progress dialog is
            // removed on the next main-thread turn.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Hands the new playlist to the audio service, keeping the current track when the service
     * plays an equivalent playlist.
     * @param newPlaylist new playlist
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Callers assign the new list to playlist before calling, so the isSameInstance test
        // compares the service's list with the new one. Without a service or a new list nothing
        // happens.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service holds another instance, it must match the new list or the
                // service keeps its own and nothing is handed over; otherwise its current track is
                // carried over.
                if (!serviceList.isSameInstance(playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if the new list has the same item there;
                    // otherwise the playing item is searched by item, then by uri. Example:
                    // service at index 3 on track X, new list with X at 5, so 5 becomes current;
                    // not found leaves the new list's index as it was.
                    int newCurrent = serviceList.getCurrentIndex();
                    if (newCurrent == -1 || !AudioItem.areSame(newPlaylist.getItem(newCurrent),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newCurrent = newPlaylist.indexOf(currentItem);
                            if (newCurrent == -1) {
                                newCurrent = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newCurrent = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newCurrent)) {
                        newPlaylist.setCurrentIndex(newCurrent);
                    }
                }
                // The service's player state is copied into the new list.
                newPlaylist.playerState = audioService.getState();
            }
            // The service also gets the new list when it had none.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives the playlist manager broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // PLAYLIST_LOADED: the manager's loaded playlist replaces the screen's, takes the
            // stored modes, is synced with the service, shown, saved back and used to refresh the
            // controls.
            if ("com.garberex.yegorcreedsongs.Audio557392.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True if the service has no playlist or plays the previous playlist.
                boolean updateService = true;
                // Evaluated before playlist is replaced, so it compares the service's list with
                // the old one.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio557392_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    // Update to the new playlist.
                    playlist = newPlaylist;
                    // The stored shuffle and repeat modes override whatever the loaded list held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    // Refresh the list view.
                    refreshPlaylistAdapter();

                    // Update the shuffle icon.
                    Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                    updateShuffleIcon(newShuffleMode);

                    // Update the repeat icon.
                    Playlist.RepeatMode newRepeatMode = getRepeatMode();
                    updateRepeatIcon(newRepeatMode);

                    // Save the playlist.
                    savePlaylistToFile();

                    // A service that had no playlist or the previous one is switched to the new
                    // instance.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update the seek bar position and blink if paused.
                    refreshPlaybackUi();
                    // Paused playback of this playlist restarts the blinking time.
                    if (audioService != null) {
                        boolean playing = isPlayingCurrentPlaylist();
                        if (playing && audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.garberex.yegorcreedsongs.Audio557392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // PLAYLIST_NOT_LOADED falls back to expanding from resources.
                expandPlaylistFromResources();
            } else if ("com.garberex.yegorcreedsongs.Audio557392.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // True if the service has no playlist or plays the previous playlist.
                boolean updateService = true;
                // PLAYLIST_EXPANDED repeats the load steps without saving, since the expand
                // request already asked the manager to save, and always stops the spinner.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio557392_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    // Refresh the list view.
                    refreshPlaylistAdapter();

                    // Update the shuffle icon.
                    Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                    updateShuffleIcon(newShuffleMode);

                    // Update the repeat icon.
                    Playlist.RepeatMode newRepeatMode = getRepeatMode();
                    updateRepeatIcon(newRepeatMode);

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.garberex.yegorcreedsongs.Audio557392.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.garberex.yegorcreedsongs.Audio557392.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with PlaylistStatus.valueOf; only ERROR_EXPANDING
                // changes the screen, by stopping the spinner.
                String status = intent.getStringExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the set ringtone service broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.garberex.yegorcreedsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.garberex.yegorcreedsongs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Saves the playlist.
     */
    private void savePlaylistToFile() {
        // The playlist travels through the manager's static setLoadedPlaylist slot; the intent
        // carries only the SAVE action and the file name.
        Intent intent = new Intent("com.garberex.yegorcreedsongs.Audio557392.PlaylistManager.action.SAVE", null, this,
                Audio557392_PlaylistManager.class);
        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
        Audio557392_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Receives the audio cache service broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the audio service broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // another screen's playback leaves these controls alone.
            boolean playing = isPlayingCurrentPlaylist();
            if (!playing) {
                return;
            }
            if ("com.garberex.yegorcreedsongs.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.garberex.yegorcreedsongs.extra.STATE");
                intent.getIntExtra("com.garberex.yegorcreedsongs.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException when the state extra is not a
                // PlayerState name.
                AudioService.PlayerState value = AudioService.PlayerState.valueOf(state);
                switch (value) {
                    // Preparing shows the service's title, the pause button and a zeroed position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused swaps to the play button and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped zeroes the controls and blanks the title unless it already shows
                    // no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.garberex.yegorcreedsongs.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates set the bar and the label directly from the extra, without
                // asking the service.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.garberex.yegorcreedsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.garberex.yegorcreedsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackText = intent.getStringExtra("com.garberex.yegorcreedsongs.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Otherwise a stopped service with a real title on
                // screen blanks it; example: Stopped while Song is shown leaves an empty title.
                if (trackText == null || trackText.length() == 0) {
                    trackText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlayerState state = audioService.getState();
                    if (state == AudioService.PlayerState.Stopped && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        trackText = "";
                    }
                }
                setTrackTitleText(trackText);
            } else if ("com.garberex.yegorcreedsongs.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.garberex.yegorcreedsongs.broadcast.ERROR".equals(action)) {
                // An error message replaces the title until the next title update.
                String errorString = intent.getStringExtra("com.garberex.yegorcreedsongs.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setTrackTitleText(errorString);
                }
            }
        }
    }

    /**
     * Stops the blinker and makes the current time visible again.
     */
    private void stopBlinking() {
        // Acts only once currentTimeView is known; the label is made visible so stopping mid-blink
        // does not leave it hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when the user returns from the Write Settings screen.
     * @param requestCode request code
     * @param resultCode result code
     * @param intent result data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the Write Settings request; the result code is ignored and the setting itself is
        // checked again. If granted, the stored code and track go on to the storage permission
        // step, otherwise both are cleared.
        if (requestCode == 50) {
            boolean can = canWriteSystemSettings();
            if (!can) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            } else {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    checkStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Called when the user responds to the storage permission request.
     * @param requestCode request code
     * @param permissions permissions
     * @param grantResults grant results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        // Codes 1 to 3 match checkStoragePermissionThenSet. An empty grantResults, as for an
        // interrupted request, counts as denied.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are cleared after every result, including codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Synchronizes the cache states of the playlist items with the cached files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground reads the playlist and both
         * services through it without a null check.
         */
        Audio557392 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Needs a playlist and a bound cache service; otherwise it reports no change.
            if (playlist != null && activity.audioCacheService != null) {
                boolean cachingAllowed = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // With another playlist playing, each item is compared with AudioItem.empty()
                    // instead of the service's current track.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String sourceUrl = audioItem.uri;
                            boolean sameTrack = audioItem.matches(currentItem);
                            if (activity.audioCacheService.isInCache(sourceUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(sourceUrl);
                                // Pinned items are unpinned when caching is off or their file is
                                // missing; unpinned DOWNLOADED items are pinned when the file is
                                // there and reset to NONE otherwise.
                                if (cacheItem.pinned) {
                                    if (!(cachingAllowed && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(sourceUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(sourceUrl, true);
                                    } else {
                                        activity.audioCacheService.setState(sourceUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, QUEUED tracks that are downloadable and
                                // not live are downloaded. A PLAYING or STREAMING mark on a track
                                // that is not the service's current one becomes STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !sameTrack)) {
                                    activity.audioCacheService.setState(sourceUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other player state it is left
                            // untouched.
                            if (samePlaylist && sameTrack) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(sourceUrl, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the pin and DOWNLOADED checks run.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String sourceUrl = audioItem.uri;
                            if (activity.audioCacheService.isInCache(sourceUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(sourceUrl);
                                if (cacheItem.pinned) {
                                    if (cachingAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(sourceUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(sourceUrl, true);
                                    } else {
                                        activity.audioCacheService.setState(sourceUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result reports whether any cache state or pin changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the task was not cancelled and something changed; a
            // null recycler view or adapter skips it.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
