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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio557389 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean cacheOptionsEnabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarSwatchColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The trackInfo fields mirror the info dialog and are saved in the instance state, so the
     * dialog can be rebuilt after a restart.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track-info lookup is pending. It is saved, so a restart shows the dialog
     * again.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTask;
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean playFirstPending;
    private boolean retainingConfig;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int appLabelId = -1;
    /**
     * -1 means no ringtone request is pending. It is set together with pendingTrackIndex, and both
     * are cleared together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int defaultColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * Cleared when the service disconnects and when unbinding in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Stays true from the bind request until onStop unbinds, so onStart never binds twice.
     */
    private boolean bindingRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Read from the launch intent. It is consumed once by whichever of onServiceConnected or
     * refreshAdapter first finds both a playlist and the service, then reset to -1.
     */
    private int autoPlayTrackIndex = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist sync below. If the service's playlist doesn't match yet,
            // the controls stay idle until a later refresh.
            refreshPlayerUi();

            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused)
                startBlinking();

            // Sync the service's playlist to the playlist we built, or vice versa.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When both describe the same tracks, the activity adopts the service's
                    // instance instead of its own, so shuffle order, current index and player
                    // state are shared by one object. The adapter is repointed to that same
                    // instance.
                    if (playlist.matches(servicePlaylist)) {
                        // The service's playlist matches my playlist, so use the service's copy of it.
                        playlist = servicePlaylist;
                        // Resets the service's auto-start index and turns auto-start off, as
                        // every hand-over in this class does, so only the explicit playTrack below
                        // or a user action starts playback here.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // The service has no playlist yet, so hand it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Auto-start a track if one was requested.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // Set up the shuffle and repeat button icons.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // One cache index file is shared across screens, and a second one is specific to this
            // screen.
            audioCacheService.changeFile("audio_cache.dat");
            audioCacheService.loadInBackground("Audio557389_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    // Toggles the current time view to make it blink while paused.
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int newVisibility;
                if (blinkVisible)
                    newVisibility = View.VISIBLE;
                else
                    newVisibility = View.INVISIBLE;
                currentTimeView.setVisibility(newVisibility);
                // Flipped after each tick, so ticks alternate hidden and shown. The first tick
                // hides the time, because blinkVisible starts false.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the position once a second and reposts itself only while playing. After a pause the
     * chain stops until refreshPlayerUi or a Playing broadcast starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio557389_activity_title);

        // Get references to the player views (if they are present).
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is inflated with the music-controls layout. NO_ID lets the inflated root keep
        // its own layout id instead of taking the stub's.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        // Play and pause are kept in fields because their visibility is switched on every state
        // change. The other buttons only need a listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        this.trackList = (RecyclerView) this.findViewById(R.id.recycler);
        // Adapter changes never resize the RecyclerView, so it can skip a full relayout.
        this.trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(layoutManager);

        // The app label id is looked up only once; -1 means not yet.
        if (appLabelId == -1)
            appLabelId = AppLabels.getLabelId(this);

        // Restore the track info dialog state, if any.
        boolean showingInfo;
        if (savedInstanceState != null) {
            // The field keeps the saved flag. The local value is also true when a lookup was in
            // progress, and it decides the playlist age allowed below.
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            // Keys must match those written in onSaveInstanceState exactly, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                showingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Without a saved scroll value, the description starts at the top.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // Restored so onCreateOptionsMenu can keep the refresh item and resume its spinner
            // after a restart.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
            showingInfo = false;

        // The track to start automatically, if one was requested.
        Intent playIntent = getIntent();
        // An index of -1 means no track was requested.
        if (playIntent != null && savedInstanceState == null) {
            autoPlayTrackIndex = playIntent.getIntExtra("AutoPlayTrack", -1);
            playIntent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;

        // While the manager is still loading or expanding, from an earlier instance for example,
        // no second request is sent. Its broadcast will deliver the playlist.
        if (!Audio557389_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio557389_track_types, R.array.Audio557389_track_files);
            // Expandable playlists are built in the background. The age limit below is one day,
            // and 0 accepts a saved copy of any age.
            if (playlistExpandable) {
                // Load/expand the playlist in the background.
                needRefreshAction = true;
                // A saved playlist up to a day old is reused unless track info was being shown.
                loadPlaylist(!showingTrackInfo && !showingInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Expand the playlist immediately.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                // Uses the same path, modes and owner as expandPlaylist, so both ways of building
                // describe the same playlist.
                pe.name = "Audio557389/playlist_1000116_683406_557389";
                Playlist.PlaylistExpander expander = pe.fromResources(this, R.array.Audio557389_track_files,
                        R.array.Audio557389_track_titles,
                        R.array.Audio557389_track_descriptions, R.array.Audio557389_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                // Built synchronously. Auto-play inside refreshAdapter waits for the service,
                // which is usually not bound yet, and onServiceConnected handles it then.
                this.playlist = expander.build();

                this.refreshAdapter();
            }
        } else {
            // After a restart the restored flags are kept. Only a fresh start computes them again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio557389_track_types, R.array.Audio557389_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The spinner is restored only for an expansion, not for a plain load.
            if (Audio557389_PlaylistManager.isExpanding(this))
                this.startRefreshAnimation();
        }

        // The hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) (findViewById(R.id.contentAdLayout)));

        // Store the initial display rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 means the colors come from the toolbar theme.
        this.applyColorTheme(-1);
    }

    /**
     * defaultColour -1 means using the toolbar theme's text color. When the theme attribute is
     * missing, the previous default is kept (initially 0xdfffffff, white at alpha 223 of 255).
     */
    private void applyColorTheme(int defaultColour) {
        if (defaultColour == -1) {
            // No custom color has been set, so determine the colour from the toolbar theme.
            int theme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                defaultColour = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
                this.defaultColor = defaultColour;
            }
        } else
            this.defaultColor = defaultColour;

        // The tint falls back to the default color when the theme is missing. Otherwise it is the
        // dimmed form used for inactive shuffle and repeat icons.
        this.tintColor = this.defaultColor;
        int theme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme),
                    this.defaultColor);

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.defaultColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.defaultColor);
        view = (ImageView) findViewById(R.id.prev);
        if (view != null)
            view.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.next);
        if (view != null)
            view.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(this.defaultColor);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Determine whether to use normal or podcast stream.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Start the audio service for the feed that is showing.
        if (!serviceBound && !bindingRequested) {
            // Set before binding, so a second onStart before the connection arrives doesn't bind
            // twice. BIND_AUTO_CREATE creates the service if it isn't running.
            bindingRequested = true;
            Intent bindIntent = new Intent("com.garberex.yegorcreedsongs.audio.action.START", null,
                    this, AudioService.class);
            bindIntent.putExtra("com.garberex.yegorcreedsongs.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Create intent filters for the broadcast receivers, and register them.
        if (this.audioServiceReceiver == null) {
            // These actions must match the strings the audio service broadcasts. Local broadcasts
            // stay inside the app.
            IntentFilter serviceFilter = new IntentFilter("com.garberex.yegorcreedsongs.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.garberex.yegorcreedsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.garberex.yegorcreedsongs.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.garberex.yegorcreedsongs.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.garberex.yegorcreedsongs.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.garberex.yegorcreedsongs.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.garberex.yegorcreedsongs.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.garberex.yegorcreedsongs.Audio557389.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.garberex.yegorcreedsongs.Audio557389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.garberex.yegorcreedsongs.Audio557389.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.garberex.yegorcreedsongs.Audio557389.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.garberex.yegorcreedsongs.Audio557389.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
        }

        // Service state may have changed while this screen was stopped.
        refreshPlayerUi();
    }

    /**
     * Looks the seek bar up on every call, because onStop drops the reference.
     */
    void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Unless the service plays this activity's playlist, every control is reset to idle,
            // and the method returns before a seek listener is attached.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The seek bar uses the same units as the service's duration and position, so its
                // progress maps straight onto seekTo.
                seekBar.setMax(audioService.getDuration());
                // Keeps an existing title, such as an error message or broadcast text, unless none
                // is shown or it is the no-track string.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                // A position of -1 means none is available, and it shows as 0:00.
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else
                seekBar.setProgress(0);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek. Progress set by code arrives with fromUser
                    // false, so polling never feeds back into seekTo. Dragging on another playlist
                    // only moves the label.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Ignore.
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Ignore.
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Starting the blinker is left to the Blinker. stopBlinking below restores visibility.
     */
    private void startBlinking() {
        if (blinkTask != null)
            blinkTask.start();
    }

    private void stopBlinking() {
        // The blinker may have stopped while the time view was hidden, so visibility is restored
        // here.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();

            // Make sure the time view is visible.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared the reference.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * An empty or null file name counts as not cached.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands the new playlist to the service. If the service holds a different playlist object
        // and that playlist doesn't match the new one, the method returns here and the service
        // keeps its own playlist, even if nothing is playing.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The index is carried over only when the service holds a playlist other than this
                // activity's object. When it holds this object, the current index is already
                // shared.
                if (!servicePlaylist.isSameInstance(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the new list holds the item that the
                    // service reports as current there. Otherwise that item is looked up in the
                    // new list, first as an item and then by its URI, because the rebuilt list
                    // holds new item objects.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                            index = -1;
                    }
                    // A lookup that fails leaves -1, which isValidIndex rejects, so the new
                    // playlist keeps whatever current index it was built with.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes the service's player state, so a list that replaces the
                // service's copy keeps reporting Playing or Paused.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0)
            return;

        // Play the track selected.
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Set up the context menu for the track that was tapped.
        if (playlist != null && playlist.isValidIndex(position)) {
            // Menu group ids select the action in onContextItemSelected: 6 track info, 1 ringtone,
            // 2 notification sound, 3 alarm sound, 4 share. The item id is the track position.
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry is offered only on devices with a phone.
            if (ringtoneMenuEnabled && hasCellularPhone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When returning from the write settings screen, continue with the pending request.
        if (requestCode == 50) {
            // Request 50 comes back from the write-settings screen opened by
            // requestWriteSettingsPermission.
            if (this.canWriteSettings()) {
                // Resumes only if both pending values survived. If write access is still missing,
                // the request is dropped.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23, apps that declared the write-settings permission have it from install.
     * Settings.System.canWrite only exists from API 23.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);
        else
            canWriteSettings = true;

        return canWriteSettings;
    }

    @Override
    public void onClick(View view) {
        // Play hands this activity's playlist to the service, replacing whatever it had, and
        // starts at the current index, or at 0 without a playlist.
        if (view == null)
            return;
        switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    // Play the current playlist starting with the current/first track.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.garberex.yegorcreedsongs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.garberex.yegorcreedsongs.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(pauseIntent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            }
            case R.id.prev: {
                // When the service is playing this playlist, the service skips. Otherwise only the
                // local cursor moves and the list is redrawn, with no playback.
                if (this.isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    this.startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.next: {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.indicator_shuffle: {
                // Toggle between Sequential and Shuffle.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                }
                break;
            }
        }
    }

    /**
     * Turning shuffle on reshuffles. Turning it off only changes the mode and keeps the current
     * order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }
        if (this.audioService != null)
            servicePlaylist = this.audioService.getPlaylist();
        // The service's list is shuffled separately only when it isn't this same playlist, so one
        // list is not shuffled twice.
        if (servicePlaylist != null) {
            // Set the service playlist's copy of the shuffle mode.
            servicePlaylist.shuffleMode = shuffleMode;

            // If the service's playlist is a different one, shuffle it as well.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (this.playlist == null || !servicePlaylist.isSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(shuffleMode);

        // Set the saved shuffle mode for future runs of this feed.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under the key that getShuffleMode reads. commit writes synchronously, so
                // the next read sees it.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The service gets the mode through its setter, and the local playlist gets it directly.
        if (this.audioService != null)
            this.audioService.setRepeatMode(repeatMode);
        if (this.playlist != null)
            this.playlist.repeatMode = repeatMode;

        this.updateRepeatIcon(repeatMode);

        // Set the saved repeat mode for future runs of this feed.
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under the key that getRepeatMode reads.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position is saved on every pause, so refreshAdapter can scroll back to it.
        this.savePlaybackState();

        this.retainingConfig = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is already busy with it.
        if (this.playlistExpandable && !Audio557389_PlaylistManager.isSavingOrExpanding(this))
            this.savePlaylist();

        // Cancel interrupts the task, and doInBackground also stops between tracks once cancelled.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbind from the playback service.
        if (serviceBound || bindingRequested) {
            // Both flags are reset so the next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            bindingRequested = false;
        }

        // Receivers exist only between onStart and onStop. A null field means not registered,
        // which the checks in onStart rely on.
        if (this.audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached view references are dropped while stopped. With seekBar null, a pending
        // progressUpdater run does nothing and doesn't repost, which ends the polling.
        titleView = null;
        seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Without an item the key is left out, and the restore reads null.
        if (this.pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is saved only while the dialog is showing. Otherwise the key is
        // absent and the restore falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollViewHost = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewHost != null) {
                trackInfoScrollY = scrollViewHost.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        // These flags rebuild the refresh menu state in onCreate.
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Note that we (partially) retain the activity.
        this.retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After a stop, the playlist is picked up again from the manager's last status. An
        // expanded list is expanded again, and a saved one is loaded if under a day old.
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio557389_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the request before asking, because the answer arrives in a different callback.
     * requestCode 1, 2 or 3 also serves as the permission request code, so
     * onRequestPermissionsResult can tell which sound type was wanted.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        boolean hasWriteExternalStoragePermission =
                (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!hasWriteExternalStoragePermission) {
            // When Android asks for an explanation, a confirm dialog comes first. Its positive
            // button goes on to the system request. Any other button, or cancelling, drops the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio557389.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio557389.this.pendingRequestCode);
                                        break;
                                    default:
                                        Audio557389.this.pendingRequestCode = -1;
                                        Audio557389.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio557389.this.pendingRequestCode = -1;
                                Audio557389.this.pendingTrackIndex = -1;
                            }
                        });
            } else
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
        } else {
            // Request codes match the context-menu groups: 1 ringtone, 2 notification sound, 3
            // alarm sound.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Permission was already granted, so the request is finished and the pending state is
            // cleared.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The track index comes from the pending state stored before the request, not from the
        // result.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending state is cleared after every result, whatever its code and whether or not it
        // was granted.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Act on the context menu item that the user selected.
        int position = item.getItemId();
        // The item id carries the track position set in onCreateTrackContextMenu, and -1 means no
        // track.
        if (position == -1)
            return super.onContextItemSelected(item);

        // The group id selects the action. Cases that break instead of returning reach the
        // analytics calls at the end.
        switch (item.getGroupId()) {
            case 6:
                if (this.playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.trackType.isLiveStream();
                        this.pendingTrackItem = selectedItem;
                        // Dialog 3 is the progress dialog, and onPrepareDialog starts the metadata
                        // lookup for pendingTrackItem.
                        this.showDialog(3);
                    }
                }
                return true;
            case 1:
                if (this.ringtoneMenuEnabled) {
                    // Without system write access, the request first goes through the
                    // write-settings screen and comes back through onActivityResult.
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                return true;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                return true;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                return true;
            case 4:
                if (this.shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String shareBody = this.describeTrack(selectedItem);
                            if (shareBody.length() == 0)
                                shareBody = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                return true;

            case 11:
                if (this.playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                        // Get a unique request code to be used for the auto-play callback.
                        int requestCode = IdGenerator.next();
                        // A fresh request code keeps this PendingIntent separate from earlier
                        // ones, because Android treats PendingIntents that differ only in extras
                        // as the same one, and flag 0 would reuse the old extras.
                        Playlist currentPlaylist = this.playlist;
                        String title = selectedItem.title;
                        Intent intent = new Intent("com.garberex.yegorcreedsongs.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.garberex.yegorcreedsongs.extra.TRACK_INDEX", position);
                        intent.putExtra("com.garberex.yegorcreedsongs.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            intent.putExtra("com.garberex.yegorcreedsongs.extra.PLAYLIST_ID", currentPlaylist.id);
                        intent.putExtra("com.garberex.yegorcreedsongs.extra.PLAYLIST_MANAGER_PREFIX", Audio557389_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.garberex.yegorcreedsongs.extra.TITLE", title);
                        // A second PendingIntent, with its own request code, starts the manager's
                        // load of the saved playlist file.
                        Intent loadPlaylistIntent = Audio557389_PlaylistManager.buildLoadIntent(this, "Audio557389_playlist.json");

                        intent.putExtra("com.garberex.yegorcreedsongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        // A null PendingIntent stops the request here, and nothing is downloaded.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise the same download
                        // request, with AUTOPLAY true, goes to AudioCacheService by intent.
                        if (audioCacheService != null)
                            audioCacheService.startDownload(selectedItem.uri, false, true, autoPlayIntent);
                        else {
                            Intent cacheServiceIntent = new Intent("com.garberex.yegorcreedsongs.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.garberex.yegorcreedsongs.extra.FROM_URI", selectedItem.uri);
                            cacheServiceIntent.putExtra("com.garberex.yegorcreedsongs.extra.AUTOPLAY", true);
                            cacheServiceIntent.putExtra("com.garberex.yegorcreedsongs.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            this.startService(cacheServiceIntent);
                        }
                        break;
                    }
                }
                return true;
            case 12:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri);
                            return true;
                        }
                        Intent cacheServiceIntent = new Intent("com.garberex.yegorcreedsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheServiceIntent.putExtra("com.garberex.yegorcreedsongs.extra.FROM_URI", selectedItem.uri);
                        cacheServiceIntent.putExtra("com.garberex.yegorcreedsongs.extra.AUTOPLAY", false);
                        startService(cacheServiceIntent);
                        return true;
                    }
                }
                return true;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                // Play the track selected.
                this.playTrack(position);
                break;
            case 16:
                // Pause and stop apply only when the tapped row is the current track of the
                // playlist the service is playing. The item is consumed either way.
                if (this.audioService != null && this.playlist != null &&
                        this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(pauseIntent);
                    return true;
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null &&
                        this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                    return true;
                }
                return true;
            case 18:
                // Resets the saved play position to 0. If the row is the one playing, the service
                // also seeks to the start.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;

                    // Reset the play position, seeking too if this track is the one playing.
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setProgress(this.playlist.getItemUri(position), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(this.playlist.getItemUri(position), 0);
                        changed = true;
                    }

                    // Redraws only when a position was actually reset.
                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            case 19:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(position);
                    if (selectedItem != null) {
                        // Deletes through the bound cache service, or through a DELETE intent when
                        // it isn't bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                            return true;
                        }
                        Intent cacheServiceIntent = new Intent("com.garberex.yegorcreedsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheServiceIntent.putExtra("com.garberex.yegorcreedsongs.extra.FROM_URI", selectedItem.uri);
                        startService(cacheServiceIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Saved first, because the answer comes back through the dialog, or later through
        // onActivityResult with code 50.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app, not
                                // the general list.
                                intent.setData(Uri.parse("package:com.garberex.yegorcreedsongs"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                Audio557389.this.pendingRequestCode = -1;
                                Audio557389.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio557389.this.pendingRequestCode = -1;
                        Audio557389.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, track not a live
     * stream, and a phone present for the ringtone type. Each failure shows a toast.
     * SetRingtoneService does the work, and its results arrive as SetRingtoneReceiver broadcasts.
     */
    private void setRingtone(int selectedItemIndex, int ringtoneType) {
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (externalStorageAvailable) {
            AudioItem selectedItem = null;
            if (this.playlist != null) {
                if (playlist.isValidIndex(selectedItemIndex))
                    selectedItem = playlist.getItem(selectedItemIndex);
                if (selectedItem != null) {
                    boolean isStream = selectedItem.trackType.isLiveStream();
                    if (isStream)
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    else {
                        if (!this.hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.garberex.yegorcreedsongs.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.garberex.yegorcreedsongs.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                            intent.putExtra("com.garberex.yegorcreedsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(intent);
                        }
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            // No external storage available.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device that reports no telephony manager is treated as having a phone.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types used by this class are valid. Any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resourceId);
    }

    private void setTrackTitle(String trackTitle) {
        // statusText follows the intended title even when no view exists, because it is saved
        // across restarts.
        statusText = trackTitle;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(trackTitle);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while the service is playing this activity's playlist.
        boolean playing = isPlaying;
        if (playing) {
            playing = isPlayingCurrentPlaylist();
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The playlist travels through the manager's static slot and is set before the service starts.
     * The intent carries only the file name.
     */
    private void savePlaylist() {
        // Ask the Playlist manager to save the playlist now.
        Intent intent = new Intent("com.garberex.yegorcreedsongs.Audio557389.PlaylistManager.action.SAVE", null,
                this, Audio557389_PlaylistManager.class);
        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.FILENAME", "Audio557389_playlist.json");
        Audio557389_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void savePlaybackState() {
        // Save the currently visible list position.
        int firstPosition;
        if (this.layoutManager != null) {
            // Saves the first fully visible row. NO_POSITION, which a list with no fully visible
            // row returns, becomes 0.
            firstPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION)
                firstPosition = 0;
            // getPreferences is a file private to this activity, read back in refreshAdapter.
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);

                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Ask the Playlist manager to load the playlist now.
        Intent intent = new Intent("com.garberex.yegorcreedsongs.Audio557389.PlaylistManager.action.LOAD", null,
                this, Audio557389_PlaylistManager.class);
        // The maximum age is in milliseconds. A saved file older than this is not used.
        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.FILENAME", "Audio557389_playlist.json");
        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private void expandPlaylist() {
        // Ask the Playlist manager to expand the playlist now.
        Intent intent = new Intent("com.garberex.yegorcreedsongs.Audio557389.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio557389_PlaylistManager.class);

        // No tracks are added here. The track-array resource ids travel in the intent, and the
        // manager fills the list.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.name = "Audio557389/playlist_1000116_683406_557389";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = this.getClass().getName();
        Audio557389_PlaylistManager.setCurrentPlaylist(pe.build());

        // Pass the resource IDs of the track arrays.
        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio557389_track_files);
        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio557389_track_titles);
        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio557389_track_descriptions);
        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio557389_track_types);
        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.FILENAME", "Audio557389_playlist.json");

        // Save the expanded playlist.
        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Uses the application context, so the request doesn't depend on this activity.
        startService(intent);

        // Show the refresh button in the toolbar progress mode.
        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // Show the refresh button in the toolbar progress mode, or remember to do so once it exists.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            // Progress is marked pending when the menu isn't built yet, and onCreateOptionsMenu
            // starts it later.
            this.progressPending = false;
        } else
            this.progressPending = true;
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null)
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        // Cleared unconditionally, so a later menu rebuild doesn't restart the spinner.
        this.progressPending = false;
    }

    /**
     * Creates the adapter once and later only swaps its playlist, so the RecyclerView keeps its
     * views. The list jumps to the saved "listIndex" row every time this runs, so callers that
     * want to keep the position must save it first.
     */
    private void refreshAdapter() {
        if (this.trackList == null)
            return;

        // Add an adapter for the tracks-list RecyclerView.
        if (this.trackList.getAdapter() == null) {
            this.trackList.setAdapter(new PlaylistAdapter(
                    this, this, this, this.playlist, R.layout.audio_list_row_audio557389));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(this.playlist);
        }

        // Move to the most recently saved list position.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstPosition = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(firstPosition);
        }

        // Start a requested track if the service is free to play it.
        if (this.playlist != null && this.audioService != null) {
            // Auto-play only takes over a service that is stopped, or paused on some other
            // playlist. It never interrupts playback, or a pause that belongs to this playlist.
            if (this.autoPlayTrackIndex >= 0) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !samePlaylist))
                    this.playTrack(this.autoPlayTrackIndex);
                // The request is consumed even when the service was busy and nothing played, so it
                // is never applied late.
                this.autoPlayTrackIndex = -1;
            } else {
                if (!this.playFirstPending)
                    return;
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist))
                    this.playTrack(0);
            }
            this.playFirstPending = false;
        }
    }

    /**
     * The local current index moves even when the service is absent, so the list highlights the
     * chosen row.
     */
    private void playTrack(int trackIndex) {
        // Play the track selected.
        if (this.playlist != null)
            this.playlist.setCurrentIndex(trackIndex);

        AudioItem track = null;
        // The track comes from the adapter. With no adapter attached, nothing is sent to the
        // service.
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null)
            track = adapter.getItem(trackIndex);
        if (track != null && audioService != null) {
            // Play the current playlist starting with the selected track.
            audioService.setPlaylist(this.playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.garberex.yegorcreedsongs.extra.TRACK_INDEX", trackIndex);
            this.startService(playIntent);

            // Clearing titleView lets the next setTrackTitle look the view up again, and
            // refreshPlayerUi then replaces the title with the service's now-playing text.
            titleView = null;

            // If not bound, binds with the same play intent. onServiceConnected then refreshes the
            // controls instead of refreshPlayerUi here.
            if (!serviceBound) {
                bindingRequested = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else
                refreshPlayerUi();
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Updates the player controls from the audio service's local broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent incomingIntent) {
            // Every broadcast, errors included, is dropped while the service is on some other
            // playlist, so another screen's playback never changes these controls.
            String intentAction = incomingIntent.getAction();

            // Ignore notifications for other than my current playlist.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.garberex.yegorcreedsongs.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateValue = incomingIntent.getStringExtra("com.garberex.yegorcreedsongs.extra.STATE");
                incomingIntent.getIntExtra("com.garberex.yegorcreedsongs.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the name of an AudioService.PlayerState constant.
                switch (AudioService.PlayerState.valueOf(stateValue)) {
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stop clears a real track title but leaves the no-track text in place.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // A full refresh sets the seek bar maximum for the new track and restarts
                        // the one-second position polling.
                        Audio557389.this.refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                }

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.garberex.yegorcreedsongs.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    int position = incomingIntent.getIntExtra("com.garberex.yegorcreedsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.garberex.yegorcreedsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String status = incomingIntent.getStringExtra("com.garberex.yegorcreedsongs.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. Text arriving after the player has stopped
                // is replaced by a blank title, unless the no-track string is showing.
                if (status == null || status.length() == 0)
                    status = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    status = "";
                setTrackTitle(status);
            } else if ("com.garberex.yegorcreedsongs.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // Nothing to do.
            } else if ("com.garberex.yegorcreedsongs.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = incomingIntent.getStringExtra("com.garberex.yegorcreedsongs.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent incomingIntent) {
            String intentAction = incomingIntent.getAction();
            if ("com.garberex.yegorcreedsongs.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                // Nothing to do.
            } else if ("com.garberex.yegorcreedsongs.SetRingtoneService.ERROR".equals(intentAction)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Receives the results of the playlist manager's load, expand, save and error operations, as
     * local broadcasts registered in onStart.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent incomingIntent) {
            String intentAction = incomingIntent.getAction();
            if ("com.garberex.yegorcreedsongs.Audio557389.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Decided before the playlist is replaced. The service is resynced only if it has
                // no playlist, or holds one matching the playlist about to be replaced.
                boolean serviceShouldResync = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)))
                    serviceShouldResync = false;
                // The modes are read from preferences before the loaded list is adopted, so the
                // user's current settings override those saved in the file.
                Playlist.RepeatMode existingRepeatMode = getRepeatMode();
                Playlist.ShuffleMode existingShuffleMode = getShuffleMode();
                // The manager passes the playlist object through a static slot, not through the
                // intent.
                Playlist loadedList = Audio557389_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    // The loaded playlist replaces any existing one.
                    playlist = loadedList;

                    // Make sure the loaded playlist reflects the existing settings.
                    playlist.repeatMode = existingRepeatMode;
                    playlist.shuffleMode = existingShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    // Set up the shuffle and repeat button icons.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saves the adopted list straight back, so the file records the modes just
                    // applied.
                    savePlaylist();

                    if (serviceShouldResync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused)
                        startBlinking();
                }
            } else if ("com.garberex.yegorcreedsongs.Audio557389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // Builds the playlist from the bundled track arrays when no saved copy could be
                // loaded.
                expandPlaylist();
            } else if ("com.garberex.yegorcreedsongs.Audio557389.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same resync rule as for a loaded playlist. There is no savePlaylist call here
                // because expandPlaylist asks the manager to save once it has expanded.
                boolean serviceShouldResync = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)))
                    serviceShouldResync = false;
                Playlist.RepeatMode existingRepeatMode = getRepeatMode();
                Playlist.ShuffleMode existingShuffleMode = getShuffleMode();
                Playlist expandedList = Audio557389_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null) {
                    playlist = expandedList;

                    // Make sure the expanded playlist reflects the existing settings.
                    playlist.repeatMode = existingRepeatMode;
                    playlist.shuffleMode = existingShuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    // Set up the shuffle and repeat button icons.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceShouldResync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stop showing the refresh button in the toolbar progress mode.
                stopRefreshAnimation();
            } else if ("com.garberex.yegorcreedsongs.Audio557389.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
                // Nothing to do.
            } else if ("com.garberex.yegorcreedsongs.Audio557389.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String statusString = incomingIntent.getStringExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status must be a PlaylistStatus name. Only an expansion error ends the
                    // refresh spinner, because only expansion starts it.
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(statusString);
                    switch (statusValue) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio557389.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent incomingIntent) {
        }
    }

    // Synchronizes the cache states with the playlist's tracks.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute. doInBackground reads this activity's fields from a
         * background thread.
         */
        Audio557389 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Nothing is reconciled without both a playlist and a bound cache service. The result
            // is then false, so the list is not redrawn.
            if (this.owner.playlist != null && this.owner.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                // With the service bound, each track's cache entry is reconciled and the playback
                // state is marked on the current track. Without it, only the pins are reconciled.
                if (this.owner.audioService != null) {
                    boolean isCurrentPlaylist = this.owner.playlist.matches(this.owner.audioService.getPlaylist());
                    AudioItem playingItem = isCurrentPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = this.owner.playlist.size();
                    for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String trackURI = item.uri;
                            boolean playingThisItem = item.matches(playingItem);
                            if (this.owner.audioCacheService.isInCache(trackURI)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(trackURI);

                                // A pin survives only while caching is enabled and the cached file
                                // still exists on disk.
                                if (cacheItem.pinned) {
                                    if (!(cachingEnabled && this.owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.owner.audioCacheService.setPinned(trackURI, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned entry in DOWNLOADED state is pinned if its file
                                    // exists, and otherwise falls back to NONE.
                                    if (cachingEnabled && this.owner.isCachedFileAvailable(cacheItem.fileName))
                                        this.owner.audioCacheService.setPinned(trackURI, true);
                                    else
                                        this.owner.audioCacheService.setState(trackURI, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a queued cacheable track that is not a
                                // live stream is queued with the cache service again.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream())
                                        this.owner.audioCacheService.download(item.uri);
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !playingThisItem)) {
                                    // A PLAYING or STREAMING mark left on a track the service is
                                    // not playing is turned into STOPPED.
                                    this.owner.audioCacheService.setState(trackURI, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Reflect the playback state of the track the service is playing.
                            if (isCurrentPlaylist && playingThisItem) {
                                // Only the service's current item gets a playback state. Streaming
                                // takes precedence over playing, and a paused service gives
                                // PAUSED.
                                CacheItem.CacheState newState;
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                } else {
                                    // A service that is neither playing nor paused (stopped, for
                                    // example) leaves the entry's state as it is.
                                    if (!this.owner.audioService.isPaused())
                                        continue;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.owner.audioCacheService.setState(trackURI, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // The same download checks as above, with no playback marks, because there is
                    // no service to ask.
                    int trackCount = this.owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String trackURI = item.uri;
                            if (this.owner.audioCacheService.isInCache(trackURI)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(trackURI);

                                if (cacheItem.pinned) {
                                    if (cachingEnabled && this.owner.isCachedFileAvailable(cacheItem.fileName))
                                        continue;
                                    this.owner.audioCacheService.setPinned(trackURI, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cachingEnabled && this.owner.isCachedFileAvailable(cacheItem.fileName))
                                        this.owner.audioCacheService.setPinned(trackURI, true);
                                    else
                                        this.owner.audioCacheService.setState(trackURI, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The result reports whether any entry changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws only for a run that wasn't cancelled and changed something.
            if (!this.isCancelled() && changed && this.owner.trackList != null) {
                RecyclerView.Adapter adapter = this.owner.trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from getPreferences(),
     * which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.garberex.yegorcreedsongs.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (this.playlist != null)
                repeatMode = this.playlist.repeatMode;
            else if (this.audioService != null)
                repeatMode = this.audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (this.playlist != null)
                shuffleMode = this.playlist.shuffleMode;
            else if (this.audioService != null)
                shuffleMode = this.audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // Sequential shows the dimmed tint, and shuffle the full default color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // Off shows the dimmed repeat icon. All tracks shows the full-color repeat icon, and
            // one track the full-color repeat-one icon.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio557389_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColour, int textColour) {
        // A swatch of -1 means none, and the controls keep their background.
        if (swatchColour != -1) {
            this.toolbarSwatchColor = swatchColour;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.toolbarSwatchColor);
        }

        this.applyColorTheme(textColour);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * One toast is reused, so rapid toggles replace its text instead of queueing more toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelHandler);
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Fills the track-info dialog (id 2) from the trackInfo fields, or starts the metadata lookup
     * behind the progress dialog (id 3).
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the no-title string.
                    titleView.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are hidden together when its value is
                // empty. The same applies to album, year, stream details and description below.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(this.trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(this.trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(this.trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(this.trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(this.trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Restore the scroll position of the Description scrollview.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posted so the scroll runs after the new text has been laid out.
                        // Scrolling earlier would be clamped to the old, shorter content.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 is shown for pendingTrackItem only, and with none set it is closed again.
            final AudioItem currentTrack = this.pendingTrackItem;
            if (currentTrack != null) {
                boolean isStream = currentTrack.trackType.isLiveStream();
                if (isStream) {
                    // Retrieve the stream information in the background, unless this address failed last time.
                    if (this.isDifferentFromLastBadHtml(currentTrack.uri)) {
                        // A stream whose URI equals lastBadHtml is not looked up again and shows
                        // only its basic info.
                        this.pendingTrackItem = currentTrack;
                        StreamInfoTask streamInfoTask =
                                new StreamInfoTask(new Audio557389$16(this, currentTrack));
                        this.pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{currentTrack.uri});
                        return;
                    }
                    // showTrackInfo tells this value apart by identity, so the no-details branch
                    // relies on TrackInfo2.empty() returning the same instance.
                    this.showTrackInfo(currentTrack, TrackInfo2.empty());
                    return;
                }

                // Retrieve the track metadata in the background.
                this.pendingTrackItem = currentTrack;
                // The pending fields are cleared before the info dialog opens, so a saved state
                // from then on no longer restarts the lookup.
                TrackInfoListener callback = new Audio557389$17(this, currentTrack);
                if (currentTrack.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    this.pendingTask = assetTask;
                    try {
                        String fileName = currentTrack.uri;
                        String folder = this.playlist != null ? this.playlist.audioFolder : null;
                        // A null or empty folder means the URI is the asset path itself. Folder
                        // "audio" with URI "a.mp3" gives "audio/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        // Without the asset, just show the basic info.
                        this.pendingTask = null;
                        this.pendingTrackItem = null;
                        // Posted so removeDialog(3) runs after onPrepareDialog for that same
                        // dialog has returned.
                        if (this.handler != null)
                            this.handler.post(new Audio557389$18(this, currentTrack));
                        return;
                    }
                }
                FileMetadataTask fileTask = new FileMetadataTask(callback);
                this.pendingTask = fileTask;
                fileTask.execute(new String[]{currentTrack.uri});
                return;
            }

            // Nothing to show, so dismiss the progress dialog and say so.
            if (this.handler != null)
                this.handler.post(new Audio557389$19(this));
        }
    }

    /**
     * Ends the track-info lookup for the helpers: the task and the pending item are dropped.
     */
    void endTrackInfoLookup() {
        this.pendingTask = null;
        this.pendingTrackItem = null;
    }

    /**
     * Makes the track-info dialog that the helpers open start at the top.
     */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Refreshes the playback views for the helpers.
     */
    void refreshTrackInfoState() {
        refreshPlayerUi();
    }

    private boolean isDifferentFromLastBadHtml(String resourceUri) {
        // A null URI returns false, so a stream without an address is never looked up.
        return resourceUri != null && !resourceUri.equals(this.lastBadHtml);
    }

    /**
     * Shows stream details in dialog 2. Posted to the handler, created with the activity, so the
     * dialog switch runs after the lookup callback returns.
     */
    void showTrackInfo(final AudioItem currentTrack, final TrackInfo2 result) {
        this.pendingTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Show the stream details when they were retrieved.
                    String curInfo;
                    // Identity comparison: only the shared empty instance counts as having no
                    // details.
                    if (result != null && result != TrackInfo2.empty()) {
                        String nl = System.getProperty("line.separator");
                        Audio557389.this.trackInfoTitle = result.getSongTitle().length() > 0
                                ? currentTrack.title + nl + nl + result.getSongTitle() : currentTrack.title;
                        // A non-zero status reads as online.
                        curInfo = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                nl +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                nl +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                nl +
                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                nl +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        Audio557389.this.trackInfoTitle = currentTrack.title;
                        curInfo = "";
                    }

                    Audio557389.this.trackInfoShoutcast = curInfo;
                    Audio557389.this.trackInfoArtist = "";
                    Audio557389.this.trackInfoAlbum = "";
                    Audio557389.this.trackInfoYear = "";
                    Audio557389.this.trackInfoDescription = currentTrack.description;
                    Audio557389.this.trackInfoScrollY = 0;
                    Audio557389.this.showingTrackInfo = true;
                    Audio557389.this.showDialog(2);

                    Audio557389.this.isDifferentFromLastBadHtml(currentTrack.uri);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item stays only for expandable playlists. Spinner requests made before the
        // menu existed are replayed now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending)
                startRefreshAnimation();
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) (findViewById(R.id.contentAdLayout)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.share: {
                String shareBody = "";
                // The service's now-playing text is shared first, then the local current track. If
                // both are empty, the app name is shared.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlayingTitle = audioService.getNowPlayingText();
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 &&
                            !nowPlayingTitle.equals(getString(R.string.no_track))) {
                        shareBody = getString(R.string.listening_to, nowPlayingTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareBody.length() > 0)
                            shareBody += " ";
                        shareBody += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareBody = describeTrack(playlist.getCurrentItem());
                }
                if (shareBody.length() == 0) {
                    shareBody = getString(R.string.listening_to, AppLabels.getLabel(this, this.appLabelId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                break;

            case R.id.refresh:
                // Saves the scroll position first, because refreshAdapter scrolls to the saved row
                // once expansion finishes.
                this.savePlaybackState();

                // Expand the playlist again.
                expandPlaylist();

                getEventName();
                this.getActivityTitleForAnalytics();

                handled = true;
                break;
        }

        return !handled ? super.onOptionsItemSelected(item) : true;
    }

    private String describeTrack(AudioItem item) {
        String trackDesc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Additional information to insert inside parentheses.
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Extras go in parentheses in album, artist, year order. Title "Song" with album
                // "Live" and artist "Band" gives "Song (Live, Band)". A shareable URI is appended
                // after a space, and with no title the URI alone is used.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasShareableUri())
                    trackDesc = (title.length() > 0 ? title + " " : title) + item.uri;
                else
                    trackDesc = title;
            } else {
                String location = item.uri;
                if (location != null && location.length() > 0)
                    trackDesc = item.uri;
            }
        }
        return getString(R.string.listening_to, trackDesc);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the correct shuffle mode menu item as checked.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        // The checked menu entries come from the saved preferences, so they match the toolbar
        // buttons.
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem checkedItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        // Set the correct repeat mode menu item as checked.
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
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
                MenuItem checkedItem = repeatMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The pending lookup is cancelled so its callback does not open dialogs on a destroyed
        // activity.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Dialog 2 keeps its inflated view in trackInfoView, which onPrepareDialog fills and
     * onSaveInstanceState reads the scroll position from. Dialog 3 is the progress dialog for the
     * lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Inflate the dialog box view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Create the dialog box.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Clearing the flag when the dialog closes, by button or cancel,
                                // keeps a later restore from reopening it.
                                Audio557389.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio557389.this.showingTrackInfo = false;
                            }
                        });
                return dialogBuilder.create();
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancel the info retrieval when the user cancels the dialog.
                        if (pendingTask != null) {
                            // Cancelling the dialog cancels the lookup too, so its callback does
                            // not open the info dialog afterwards.
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }
}
