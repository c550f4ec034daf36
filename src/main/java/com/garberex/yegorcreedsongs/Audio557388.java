/*
 * Shows a list of audio tracks with a control bar, and keeps that list in step with a bound
 * AudioService that does the playing. The playlist is either built at once from resource arrays
 * or, when expandable, loaded or expanded by Audio557388_PlaylistManager and delivered through
 * PlaylistManagerReceiver, which passes it to the service through syncServicePlaylist. onStart
 * binds the service and registers three local broadcast receivers; onStop saves an expandable
 * playlist, unbinds the service and unregisters the receivers. Service broadcasts change the UI
 * only while isPlaylistPlaying holds, and the shuffle and repeat modes live in shared preferences
 * and are reapplied to each new playlist. Context-menu actions set ringtones through a two-step
 * permission flow, share tracks, fetch track info into a dialog, and drive downloads through
 * AudioCacheService.
 */
package com.garberex.yegorcreedsongs;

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

import com.garberex.yegorcreedsongs.Playlist.AdvanceReason;
import com.garberex.yegorcreedsongs.Playlist.ExpandMode;
import com.garberex.yegorcreedsongs.Playlist.RepeatMode;
import com.garberex.yegorcreedsongs.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Shows a list of audio tracks and controls their playback.
 */
public class Audio557388 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean enabled = true;

	/**
	 * -1 means the label id has not been looked up yet; onCreate fills it once through
	 * AppLabels.getLabelId. The share actions use it as fallback text when no track text is
	 * available.
	 */
	int appLabelId = -1;

	// Broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set in onCreate. onStart registers the three receivers through it and onStop unregisters
	 * them through it, so it must be set before onStart runs.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * True when Playlist.isExpandable reports that the track arrays need expanding. In that case
	 * the list comes from the json file through the playlist manager, is saved again in onStop,
	 * and may be reloaded or re-expanded in onRestart. It is kept across recreation in the saved
	 * bundle.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again whenever that item is
	 * removed from the menu.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh-spinner request made before the menu existed. onCreateOptionsMenu starts
	 * the spinner and clears the flag, and the flag is saved across recreation.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set only
	 * for expandable playlists.
	 */
	private boolean needRefreshAction;

	// Permission request handling
	private int pendingPermissionRequest = -1;
	/**
	 * Together with pendingPermissionRequest (1 ringtone, 2 notification, 3 alarm) this holds the
	 * track position while a permission dialog or the system settings screen is open. -1 in both
	 * means nothing is pending, and onActivityResult retries only when both are set.
	 */
	private int pendingTrackIndex = -1;

	// Track information dialog fields
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog. It is reset to 0 for new info, captured from the
	 * live ScrollView in onSaveInstanceState, and applied again in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * These trackInfo strings are filled by setTrackInfoFromStream and read by onPrepareDialog for
	 * dialog 2. Null or empty hides the matching section. All of them are saved to and restored
	 * from the bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. onPrepareDialog for dialog 3 reads it to choose a task,
	 * and onSaveInstanceState stores it under "GettingTrackInfo" while it is non-null.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared by showTrackInfo and endTrackInfoLookup.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * isNewHtml compares a live-stream uri against this value, and a match skips the stream task.
	 * It is saved and restored with the instance state. Being volatile, a write from any thread is
	 * visible to later reads.
	 */
	volatile String lastBad7Html;

	/**
	 * True while dialog 2 should show info. OK or cancel clears it, and onPrepareDialog fills the
	 * views only while it is true. On recreation it makes onCreate load the playlist with a max
	 * age of 0.
	 */
	boolean showingTrackInfo;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Runtime variables
	private String statusText;
	/**
	 * One Toast is reused by showToast, so each message replaces the text of the same toast object
	 * instead of creating a new one.
	 */
	private Toast toast = null;
	/**
	 * Taken from the muted swatch in onToolbarSwatchReady and used as the control bar background.
	 */
	private int toolbarColor;
	/**
	 * Both colors start as this default and are replaced in applyToolbarColors: activeColor for
	 * transport controls and times, inactiveColor for the mode indicators.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	// Playback/playlist fields
	private AudioService audioService;
	/**
	 * Set only by cacheServiceConnection. Every cache action checks it for null and, where an
	 * intent fallback exists, uses the DOWNLOAD or DELETE intent instead.
	 */
	private AudioCacheService audioCacheService;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list this screen shows. It is replaced by loaded or expanded lists, and it may become
	 * the very object the service holds when onServiceConnected adopts the service's matching
	 * list.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheLoader cacheLoader;
	/**
	 * When true, track 0 starts once both the playlist and the service are available, either in
	 * onServiceConnected or in refreshPlaylistAdapter. onCreate resets it to false.
	 */
	private boolean startPlaybackOnConnect;

	// Service connection and caching
	private boolean serviceBound = false;
	/**
	 * Prevents a second bindService call before onServiceConnected arrives. onStop unbinds if
	 * either this or serviceBound is set, because bindService has then been called.
	 */
	private boolean serviceBindRequested = false;
	private boolean cacheBound;
	/**
	 * Takes the service from the binder's serviceReference. get() can yield null, which the later
	 * null checks guard. The connection then reconciles the playlists and may start a pending
	 * auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to AudioService, cast the IBinder and get
			// AudioService instance
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Runs before the playlists are reconciled, so the UI first reflects whatever list the
			// service already holds.
			updatePlaybackUi();

			// If the service is paused on this activity's list, the current time starts blinking,
			// just as a Paused broadcast would do.
			if (audioService != null && isPlaylistPlaying()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				startTextBlink();
			}

			// Check playlists
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				// A service with no list or an empty list simply takes ours, with startIndex 0 and
				// auto-start off, so nothing starts playing by itself.
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					// Got empty list, update it
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else {
					// When the lists match, the service's instance is adopted so that the activity
					// and the service share one object with one current index and player state.
					// The adapter is rebound to that instance.
					if (playlist.matches(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}

				// An AutoPlayTrack index from the launching intent wins over
				// startPlaybackOnConnect. It is reset to -1 so that a later adapter refresh does
				// not play it again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;

					// Always override
					startPlaybackOnConnect = false;
				} else if (startPlaybackOnConnect) {
					playTrack(0);
					startPlaybackOnConnect = false;
				}
			}

			// Runs after any playlist swap, so the indicators show the stored modes rather than
			// those of the adopted list.
			updateShuffleAndRepeatIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache service switches to "audio_cache.dat" and then loads
	 * "Audio557388_cache.dat" in the background, in that order. A disconnect clears cacheLoader as
	 * well as the bound flag.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to AudioCacheService, cast the IBinder and get
			// AudioCacheService instance
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			audioCacheService.changeFile("audio_cache.dat");
			audioCacheService.loadInBackground("Audio557388_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Switches for the context-menu entries and the share menu button. onCreateTrackContextMenu
	 * and onContextItemSelected both check them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	// Current view fields
	private SeekBar seekBar;
	/**
	 * View references are looked up lazily by findViewById in the setters. onStop clears
	 * trackTitleView and seekBar, and playTrack clears trackTitleView, so the next use finds the
	 * view again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Blink the time text when paused
	private boolean textBlinkVisible = false;
	/**
	 * Each tick applies the current flag and then flips it, so the time text alternates between
	 * visible and invisible. stopTextBlink leaves it visible.
	 */
	private Blinker textBlinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				textBlinkVisible = !textBlinkVisible;
			}
		}
	});

	// Updates the seek bar and the current time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// The runnable reposts itself every 1000 ms only while the service reports playing, so
			// it stops by itself after a pause or stop. A position of -1 is shown as 0:00.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio557388.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	// Tasks
	private CacheUpdateTask cacheUpdateTask;

	/**
	 * A no-argument Handler binds to the looper of the thread that builds the activity.
	 * showTrackInfo and onPrepareDialog post dialog work to it so that work runs on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int displayRotation = -1;

	// When we set the current media item, play this track
	private int autoPlayTrack = -1;

	/**
	 * Builds the share text for an item from its title and any artist, album and year details, or
	 * from its uri alone when the title is empty. The result always goes through the
	 * R.string.listening_to format, with an empty argument when the item is null or has neither
	 * title nor uri.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Details go in parentheses, comma separated. For example, title "Song", artist
				// "A", no album, year "1999" gives "Song (A, 1999)"; with no artist, album "Live"
				// and year "1999" it gives "Song (Live, 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// For an item with a shareable uri, the uri follows the title after one space, so
				// a listener gets both the name and the address.
				text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri
						: title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Codes 1, 2 and 3 map to the ringtone, notification and alarm types. The code and track are
	 * stored first so that the dialog and permission callbacks can find them. Without
	 * WRITE_EXTERNAL_STORAGE, either a rationale dialog or a direct request is shown and the
	 * method returns; the grant arrives in onRequestPermissionsResult with the same code. When the
	 * permission is held, the service starts at once and the pending values are cleared.
	 */
	private void setRingtoneWithPermission(int requestCode, int position) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			// On the rationale path, OK requests the permission using the stored code; Cancel and
			// back both clear the pending values so that no later callback acts on them.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio557388.this,
											new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
											pendingPermissionRequest);
									break;
								default:
									pendingPermissionRequest = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}
		// Other codes start nothing but still clear the pending request below.
		switch (requestCode) {
		case 1:
			startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the json playlist, passing the maximum age as an
	 * extra. onCreate passes 0 while track info is showing or being fetched, otherwise one day.
	 * The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver, and NOT_LOADED leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.garberex.yegorcreedsongs.Audio557388.PlaylistManager.action.LOAD", null,
				this, Audio557388_PlaylistManager.class);
		intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.FILENAME", "Audio557388_playlist.json");
		intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * With usable info, the title becomes the item title, a blank line, then the stream's song
	 * title; the shoutcast block lists status, listeners, peak, maximum and bitrate, one per line.
	 * Artist, album and year are set to empty so that those dialog sections are hidden.
	 */
	private void setTrackInfoFromStream(AudioItem item, TrackInfo2 info) {
		String shoutcastText;
		// The != is a reference comparison, so only the exact object returned by
		// TrackInfo2.empty() counts as empty.
		if (info != null && info != TrackInfo2.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + separator + separator + info.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners, info.peakListeners))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners, info.maxListeners))
					.append(separator)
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
	 * Clears the task and the pending item at once, so that a save from now on records no fetch in
	 * progress. The dialog work is posted to the handler and runs in that order: drop the progress
	 * dialog, fill the fields, scroll to the top, then show dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog dismisses the managed progress dialog and discards it, so the
					// next showDialog(3) builds it again through onCreateDialog.
					removeDialog(3);
					setTrackInfoFromStream(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Ends the track-info fetch: the task and the pending item are dropped, so
	 * onSaveInstanceState no longer records a fetch in progress.
	 */
	void endTrackInfoLookup() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * Makes the next track-info dialog open scrolled to the top.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * An enabled shuffle is drawn in activeColor, sequential mode in the secondary-text
	 * inactiveColor.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		// SHUFFLE only changes the tint and keeps whatever drawable the button already has.
		// Sequential mode and any other mode restore the plain shuffle icon.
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
	 * Applies the mode to this activity's list, reshuffling it on SHUFFLE, and then to the
	 * service's list. The choice is persisted as PLAYLIST_MODE. Menu paths pass a null message, so
	 * they show no toast.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		} else {
			audioPlaylist = null;
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			// The service's list is reshuffled only if isSameOrder says it differs from ours;
			// otherwise it is left as is.
			if (shuffleMode == ShuffleMode.SHUFFLE
					&& (playlist != null ? !audioPlaylist.isSameOrder(playlist) : true)) {
				audioPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = getModePreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// Stored by enum name; getShuffleMode reads it back with valueOf, so renaming a
				// constant would break stored values. commit writes synchronously.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF uses inactiveColor, and ONE_TRACK switches to the repeat-one icon. The final
	 * setColorFilter applies to every listed mode.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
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
	 * Pushes the mode to the service first, then to the local playlist, then redraws the indicator
	 * and persists the mode as REPEAT_MODE, the key getRepeatMode reads.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getModePreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one click listener that tells them apart by which; back or a touch
	 * outside the dialog goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
	 * and the service holds this activity's list, so playback of another list shows the play
	 * button here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False without a bound cache service or with a null or empty name; otherwise true only when
	 * the path given by getFilePath exists on disk.
	 */
	private boolean isCachedFileValid(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * A null uri gives false, so onPrepareDialog shows empty info for a live stream without a uri.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBad7Html);
	}

	/**
	 * Used when Settings.System.canWrite is false. OK opens the system write-settings screen for
	 * this package with request code 50, and onActivityResult retries the stored request if access
	 * was granted; Cancel or back clears the pending values.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.garberex.yegorcreedsongs"));
							startActivityForResult(intent, 50);
							break;
						}
						default:
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	// Hands the given playlist to the audio service, keeping the track that is currently playing
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service holds no playlist, the new list is passed over as is, without an index or
		// a state copy. If the service holds a list that is neither this activity's instance nor a
		// match for the new list, the method returns and the service keeps its list.
		if (audioService != null && newPlaylist != null) {
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null) {
				Playlist.prepare();
				if (!activePlaylist.isSameInstance(playlist)) {
					if (!activePlaylist.matches(newPlaylist)) {
						return;
					}
					// Carry the playing track over. The active list's index is trusted only if
					// newPlaylist holds the service's current item there. Otherwise it is looked up
					// in newPlaylist, first as an item and then by uri. If it is not found (-1),
					// newPlaylist keeps its own index.
					int trackIndex = activePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(trackIndex),
							audioService.getCurrentItem())) {
						AudioItem activeItem = audioService.getCurrentItem();
						if (activeItem != null) {
							// Use item check, then fallback to url check
							trackIndex = newPlaylist.indexOf(activeItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(activeItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copying the service's state lets the rows drawn from newPlaylist show what is
				// actually playing.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Builds one short toast on first use and then only updates and reshows it. A null or empty
	 * message shows nothing.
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
	 * A color of -1 means the colors come from the toolbar theme, with activeColor taken from
	 * its primary text color; any other value is used directly. inactiveColor is the theme's
	 * secondary text color, or activeColor when toolbar_theme resolves to 0. Transport
	 * controls and times get activeColor, mode indicators inactiveColor.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			// When the color is -1 and no toolbar theme resolves, activeColor keeps its previous
			// value, at first 0xdfffffff.
			if (themeId != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId),
					activeColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(activeColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid item, not a live stream,
	 * phone support when the type is ringtone. Each failure shows a long toast and returns. On
	 * success it passes the item, the audio folder and the type to SetRingtoneService, which
	 * reports back through the RINGTONE_SET or ERROR broadcast.
	 */
	private void startSetRingtoneService(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// A device with no phone radio cannot take a ringtone, but notification and
					// alarm sounds are still allowed.
					if (!hasPhoneSupport() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.garberex.yegorcreedsongs.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.garberex.yegorcreedsongs.SetRingtoneService.AUDIO_FOLDER",
							playlist.audioFolder);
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

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * The current index is set even when the adapter or service is missing, so the selection
	 * survives. With both present, our list goes to the service and a play intent carries
	 * TRACK_INDEX. If the connection is not live, binding is requested with that same intent and
	 * onServiceConnected refreshes the UI; otherwise the UI refreshes now.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// recyclerView is assumed non-null here; it is set in onCreate.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.garberex.yegorcreedsongs.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Evaluates to "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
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
	 * statusText keeps the last title even when the view cannot be found. Other methods compare it
	 * with R.string.no_track, and it is saved with the instance state.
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
	 * Stores an expander with only the name, modes and owner as the manager's current playlist,
	 * then asks the manager to expand it from the four resource arrays and save it to the json
	 * file. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.garberex.yegorcreedsongs.Audio557388.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio557388_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio557388/playlist_1000116_683406_557388";
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio557388_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio557388_track_files);
		intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio557388_track_titles);
		intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio557388_track_descriptions);
		intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio557388_track_types);
		intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.FILENAME", "Audio557388_playlist.json");
		intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and rebinds it afterwards. It then restores the scroll
	 * position saved as "listIndex" and may start playback.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio557388));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on a list that does not match ours. A service paused on our
				// list keeps its paused track.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!startPlaybackOnConnect) {
					return;
				}
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			// Cleared only when both the playlist and the service exist; otherwise the request
			// stays for onServiceConnected.
			startPlaybackOnConnect = false;
		}
	}

	/**
	 * Shuffle and repeat modes live in this named file. getPreferences(MODE_PRIVATE), by contrast,
	 * holds the list scroll position.
	 */
	private SharedPreferences getModePreferences() {
		return getSharedPreferences("com.garberex.yegorcreedsongs.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE with OFF as the default. valueOf never returns null and throws for an
	 * unknown name, so the fallbacks to the playlist and the service apply only when
	 * getModePreferences returns null.
	 */
	private RepeatMode getRepeatMode() {
		SharedPreferences preferences = getModePreferences();
		RepeatMode repeatMode;
		if (preferences != null) {
			repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode, using the PLAYLIST_MODE key and SEQUENTIAL as the default.
	 */
	private ShuffleMode getShuffleMode() {
		SharedPreferences preferences = getModePreferences();
		ShuffleMode shuffleMode;
		if (preferences != null) {
			shuffleMode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		} else {
			shuffleMode = null;
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row (0 when there is none), plus the player state name and the
	 * current index, in the activity's own preferences. refreshPlaylistAdapter reads "listIndex"
	 * back. It runs in onPause and before a refresh.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the bound service holds this activity's playlist (by matches), whether
	 * or not audio is playing. The play/pause display, seeking, prev/next, pause/stop from the
	 * menu and every AudioServiceReceiver broadcast depend on it. A service busy with some other
	 * list leaves this screen reading "no track".
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Below API 23 there is no separate write-settings grant, so the answer is true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as phone support; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasPhoneSupport() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The spinner is the refresh item's action view. Without the item, the request is kept in
	 * startProgressWhenActionReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenActionReady = false;
		} else {
			// Start once the menu item exists
			startProgressWhenActionReady = true;
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenActionReady = false;
	}

	/**
	 * The seek bar is looked up again on every call. With our list in the service, it enables
	 * seeking, sets max to the duration, fills the title and times, starts the one-second updater
	 * when playing and installs the seek listener. Otherwise every control is reset to "no track".
	 */
	void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's title replaces the shown text only when no view is cached, no
					// text is set, or the text is "no track", so an error or other title already
					// shown stays.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String currentTime;
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTimeText(currentTime);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only drags by the user seek. The updater's own setProgress calls arrive
						// with fromUser false, so they never seek. The time text follows the drag
						// even when another list is playing.
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTextBlink();
			// The rows are redrawn so that no row keeps showing a playing state.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The list goes to the manager through its static current playlist, not through the intent,
	 * and is set before the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.garberex.yegorcreedsongs.Audio557388.PlaylistManager.action.SAVE", null,
				this, Audio557388_PlaylistManager.class);
		intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.FILENAME", "Audio557388_playlist.json");
		Audio557388_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startTextBlink() {
		if (textBlinker != null) {
			textBlinker.start();
		}
	}

	/**
	 * Does nothing until currentTimeView has been looked up, so a blink started before that keeps
	 * running.
	 */
	private void stopTextBlink() {
		if (textBlinker != null && currentTimeView != null) {
			textBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateShuffleAndRepeatIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
	 * and the item id carries the track position; onContextItemSelected decodes both. The
	 * track-info entry appears only for a non-null item.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneSupport()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio557388_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/////////////////////////////////////////////////
	//
	// Overrides
	//
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 returns from the write-settings screen. If access was granted, the stored
		// request is retried through setRingtoneWithPermission, which checks the storage
		// permission next.
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
						setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
					}
				} else {
					// The user still has not granted the Write Settings permission.
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}

				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands our list to the service and plays its current index, or 0 when there is no list.
	 * Pause and stop send the service's own actions.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();

			if (viewId == R.id.play) {
				// Start playing song
				if (audioService != null) {

					// Use current playlist when playing
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio557388.this,
							audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.garberex.yegorcreedsongs.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.garberex.yegorcreedsongs.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							Audio557388.this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				// Stop playing song
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							Audio557388.this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// Switch to previous song
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPrevAction(), null,
							Audio557388.this, audioService.getClass());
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
			} else if (viewId == R.id.next) {
				// Switch to next song
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							Audio557388.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
				// ALL_TRACKS, then OFF again. Each step shows a toast.
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * The item id is the track position and the group id selects the action. Groups 11 to 19 are
	 * handled too, though onCreateTrackContextMenu in this class adds only 1, 2, 3, 4 and 6. An id
	 * of -1 goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int menuId = menuItem.getGroupId();

		switch (menuId) {
		case 1: {
			// Ringtone
			if (ringtoneEnabled) {
				// Two permission steps: write-settings access first, then storage inside
				// setRingtoneWithPermission.
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, position);
				} else {
					// We don't have permissions, request and wait for callback.
					requestWriteSettingsPermission(1, position);
				}
			}

			return true;
		}
		case 2: {
			// Notification Sound
			if (notificationSoundEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}

			return true;
		}
		case 3: {
			// Alarm Sound
			if (alarmSoundEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}

			return true;
		}
		case 4: {
			// Share selected song
			if (shareEnabled) {
				Intent shareIntent = null;

				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						// The share text uses the same format as the options-menu share, falling
						// back to the app label.
						String shareMessage = buildNowPlayingText(selectedItem);
						if (shareMessage.length() == 0) {
							shareMessage = getString(R.string.listening_to,
									AppLabels.getLabel(this, appLabelId));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}

			return true;
		}
		case 6: {
			// Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.trackType.isLiveStream();

					// pendingTrackItem must be set before showDialog(3), because onPrepareDialog
					// for dialog 3 reads it to choose and start the fetch task.
					pendingTrackItem = audioItem;
					showDialog(3);
				}
			}

			return true;
		}
		case 11: {
			// download and play file
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				// Only downloadable, non-live items qualify. The play intent is wrapped in a
				// PendingIntent that the cache side fires after downloading; it carries the index,
				// playlist id, manager action prefix, title, and a second PendingIntent that
				// reloads the playlist.
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
					// A PendingIntent's identity includes its request code, so fresh codes from
					// IdGenerator.next() keep these PendingIntents from matching earlier ones.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = this.playlist;
					String trackTitle = audioItem.title;

					Intent playIntent = new Intent("com.garberex.yegorcreedsongs.audio.action.PLAY", null,
							this, AudioService.class);
					playIntent.putExtra("com.garberex.yegorcreedsongs.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.garberex.yegorcreedsongs.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.garberex.yegorcreedsongs.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.garberex.yegorcreedsongs.extra.PLAYLIST_MANAGER_PREFIX",
							Audio557388_PlaylistManager.getActionPrefix());
					if (trackTitle != null && !trackTitle.isEmpty()) {
						playIntent.putExtra("com.garberex.yegorcreedsongs.extra.TITLE", trackTitle);
					}

					Intent loadIntent = Audio557388_PlaylistManager
							.createLoadIntent(this, "Audio557388_playlist.json");
					playIntent.putExtra("com.garberex.yegorcreedsongs.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (pendingIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}

					// A bound cache service is called directly; otherwise the DOWNLOAD intent
					// starts the service with AUTOPLAY true and the same PendingIntent.
					if (audioCacheService != null) {
						// Download and play
						audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
					} else {
						// Use a service to download and play automatically
						Intent intent = new Intent("com.garberex.yegorcreedsongs.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.garberex.yegorcreedsongs.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.garberex.yegorcreedsongs.extra.AUTOPLAY", true);
						intent.putExtra("com.garberex.yegorcreedsongs.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(intent);
					}

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}

			return true;
		}
		case 12: {
			// download file
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				// Same checks as download-and-play, but with AUTOPLAY false and no play intent.
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri);
					} else {
						Intent intent = new Intent("com.garberex.yegorcreedsongs.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.garberex.yegorcreedsongs.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.garberex.yegorcreedsongs.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}

			return true;
		}
		case 13: {
			// stop file download
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}

			return true;
		}
		case 14:
		case 15: {
			// Play selected item
			playTrack(position);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();

			return true;
		}
		case 16: {
			// Selected item is playing, pause it
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, Audio557388.this,
						audioService.getClass());
				startService(intent);
			}

			return true;
		}
		case 17: {
			// Selected item is playing, stop it
			if (audioService != null && playlist != null
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.startIndex = 0;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getStopAction(), null, Audio557388.this,
						audioService.getClass());
				startService(intent);
			}

			return true;
		}
		case 18: {
			// reset track
			if (audioService != null && playlist != null) {
				boolean reset = false;
				// For the current track of our list in the service, playback seeks to 0 and the
				// cache progress is cleared. For any other track only the stored progress is
				// cleared, and only with a bound cache service. The rows are redrawn only if
				// something was reset.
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

			return true;
		}
		case 19: {
			// delete file
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					// A bound cache service deletes directly; otherwise a DELETE intent starts the
					// service.
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(audioItem.uri);
					} else {
						// Use a service to delete the file
						Intent intent = new Intent("com.garberex.yegorcreedsongs.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.garberex.yegorcreedsongs.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}

			return true;
		}
		default:
			return super.onContextItemSelected(menuItem);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Steps run in this order: inflate the control bar, wire the clicks, set up the list,
		// restore saved state, read auto-play from the intent, then obtain the playlist. The
		// toolbar colors are applied last because the control views must exist by then.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio557388_activity_title);

		// Load a layout that includes the music control bar.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID as the inflated id keeps the inflated layout's own id, which
			// onToolbarSwatchReady later looks up as R.id.music_controls.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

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

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain R.id.recycler, since later methods call
		// recyclerView.getAdapter() without a null check.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1) {
			appLabelId = AppLabels.getLabelId(this);
		}

		// Restore any play data information
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");

			// If we're getting track information, restart the task
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenActionReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get configuration values from intent
		Intent intent = getIntent();
		// Read only on first creation, so a recreated activity does not auto-play the launch track
		// again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		startPlaybackOnConnect = false;

		// Create dynamic playlist
		if (!Audio557388_PlaylistManager.isLoadingOrExpanding(this)) {
			// Load the playlist from disk if it is expandable, otherwise build it from resources.
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio557388_track_types,
					R.array.Audio557388_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio557388/playlist_1000116_683406_557388";
				Playlist.PlaylistExpander tracksExpander = expander.fromResources(this,
						R.array.Audio557388_track_files, R.array.Audio557388_track_titles,
						R.array.Audio557388_track_descriptions, R.array.Audio557388_track_types);
				tracksExpander.expandMode = ExpandMode.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.ownerClassName = getClass().getName();
				playlist = tracksExpander.build();

				refreshPlaylistAdapter();
			}
		} else {
			// While the manager is already busy, only the flags are set and the spinner is shown
			// during an expansion. The list arrives through the receiver registered in onStart.
			if (savedInstanceState == null) {
				// Loading an existing playlist
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio557388_track_types,
						R.array.Audio557388_track_files);
				needRefreshAction = playlistIsExpandable;
			}

			if (Audio557388_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Set up the audio stream type
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarColors take its colors from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2: {
			// Track information
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)

					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})

					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})

					.create();
		}
		case 3: {
			// Progress while getting track information
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancel the task
					if (trackInfoTask != null) {
						// cancel(true) may interrupt the running task. The pending item is dropped
						// so that no later save restarts it.
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});

			return progressDialog;
		}
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			// Set button options
			int showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(showAsAction);
				if (item != null) {
					item.setShowAsAction(showAsAction);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Remove or update refresh button
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Stop any running tasks
		if (trackInfoTask != null) {
			// The task is cancelled before the activity goes away. audioService is only nulled
			// here; unbinding happens in onStop.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;

		switch (menuItem.getItemId()) {
            case R.id.share: {
                // If there is an item playing, include it in the sharing
                String shareMessage = "";
                // With a track in the service, the text is "listening to" plus the now-playing
                // text, followed by the item's shareable uri after one space. Without one, the
                // playlist's current item is formatted by buildNowPlayingText. The app label is
                // the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Use track information if available
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareMessage = buildNowPlayingText(audioItem);
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to,
                            AppLabels.getLabel(this, appLabelId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);

                handled = true;

                break;
            }
            case R.id.stop: {
                // Stop the service.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio557388.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;

                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;

                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);

                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);

                break;
            }
            case R.id.repeat_mode_off: {
                // The repeat items act only when a playlist exists; otherwise they fall through to
                // the superclass.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }
            case R.id.refresh:
                // The scroll position is saved before expanding so that refreshPlaylistAdapter can
                // restore it when PLAYLIST_EXPANDED arrives.
                savePlaylistState();
                expandPlaylist();
                handled = true;

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;
		}

		if (!handled) {

			handled = super.onOptionsItemSelected(menuItem);
			if (!handled) {
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saving on every pause keeps the list position and current track even if the process is
		// killed later.
		savePlaylistState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2: {
			// Each of the five sections (artist, album, year, shoutcast, description) is shown
			// only when its text is non-empty, and hidden with its heading and rule otherwise. An
			// empty title shows R.string.track_has_no_title.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
								? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					final ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);

					// Show only the sections that are not empty
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View headingLineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (headingLineView != null) {
							headingLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (headingLineView != null) {
							headingLineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					headingLineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (headingLineView != null) {
							headingLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (headingLineView != null) {
							headingLineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					headingLineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (headingLineView != null) {
							headingLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (headingLineView != null) {
							headingLineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					headingLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (headingLineView != null) {
							headingLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (headingLineView != null) {
							headingLineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					headingLineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (headingLineView != null) {
							headingLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							if (scrollView != null) {
								// Posted instead of called directly, so the scroll runs after the
								// new text has been applied. The saved offset is restored only in
								// this branch, when a description is present.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (headingLineView != null) {
							headingLineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}

			break;
		}
		case 3: {
			// Live streams use StreamInfoTask unless isNewHtml rejects the uri, which shows empty
			// info instead. Assets use AssetMetadataTask on a descriptor opened from the assets.
			// Other items use FileMetadataTask with the uri. With no pending item, an error
			// runnable is posted.
			AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				boolean isLive = audioItem.trackType.isLiveStream();
				if (isLive) {
					// For live streams, load the stream status page
					if (isNewHtml(audioItem.uri)) {
						pendingTrackItem = audioItem;
						ItemLoadListener listener = new ItemLoadListener(this, audioItem);
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, TrackInfo2.empty());
					}
				} else {
					pendingTrackItem = audioItem;
					TrackInfoLoadListener listener = new TrackInfoLoadListener(this, audioItem);
					boolean isAssetFile = audioItem.isAsset();
					if (isAssetFile) {
						// Read the metadata from the bundled asset
						AssetMetadataTask task = new AssetMetadataTask(listener);
						trackInfoTask = task;
						try {
							String fileName = audioItem.uri;
							String audioFolder = playlist != null ? playlist.audioFolder : null;
							// The audio folder is prefixed when set: folder "music" and uri
							// "a.mp3" open "music/a.mp3".
							if (audioFolder != null && !"".equals(audioFolder)) {
								fileName = audioFolder + "/" + fileName;
							}

							AssetFileDescriptor afd = getAssets().openFd(fileName);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;

							// Show generic information
							if (handler != null) {
								handler.post(new ShowTrackInfoRunnable(this, audioItem));
							}
						}
					} else {
						FileMetadataTask task = new FileMetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}

			break;
		}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null) {
				int menuId = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				shuffleModeItem = subMenu.findItem(menuId);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				case OFF:
					menuId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				}

				repeatModeItem = subMenu.findItem(menuId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(pendingTrackIndex,
						RingtoneManager.TYPE_RINGTONE);
			}

			break;
		}
		case 2: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}

			break;
		}
		case 3: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtoneService(pendingTrackIndex,
						RingtoneManager.TYPE_ALARM);
			}

			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		}

		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		// Only expandable lists react. Status EXPANDED expands again, SAVED reloads from disk with
		// a one-day max age, and any other status does nothing.
		super.onRestart();

		if (playlistIsExpandable) {
			AdManager.reset();

			PlaylistStatus status = Audio557388_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Reload saved playlist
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
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change rather than
		// finishing.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Save any info related to track information dialog
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBad7Html);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise no
		// offset is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Save state related to progress bar
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);

		// Save playlist information
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent audioIntent = new Intent("com.garberex.yegorcreedsongs.audio.action.START", null,
					Audio557388.this, AudioService.class);
			audioIntent.putExtra("com.garberex.yegorcreedsongs.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Create the filter to listen for service broadcasts
			IntentFilter filter = new IntentFilter("com.garberex.yegorcreedsongs.broadcast.STATE_CHANGED");
			filter.addAction("com.garberex.yegorcreedsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garberex.yegorcreedsongs.broadcast.POSITION_CHANGED");
			filter.addAction("com.garberex.yegorcreedsongs.broadcast.TRACK_CHANGED");
			filter.addAction("com.garberex.yegorcreedsongs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			// Create filter to listen for ringtone setting
			IntentFilter filter = new IntentFilter("com.garberex.yegorcreedsongs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garberex.yegorcreedsongs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Create filter to listen for playlist manager broadcasts
			IntentFilter filter = new IntentFilter(
					"com.garberex.yegorcreedsongs.Audio557388.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garberex.yegorcreedsongs.Audio557388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garberex.yegorcreedsongs.Audio557388.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garberex.yegorcreedsongs.Audio557388.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garberex.yegorcreedsongs.Audio557388.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// In case we are returning before the service started, make sure we reflect current values
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save playlist information.
		if (playlistIsExpandable && !Audio557388_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// Release service
		if (serviceBound || serviceBindRequested) {
			// Unbinding when only a request was made is valid, because bindService was already
			// called and the connection is still registered.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// Release broadcast receivers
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

		// Clear UI fields
		trackTitleView = null;
		this.seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int mutedColor, int appPrimaryColor) {
		if (mutedColor != -1) {
			toolbarColor = mutedColor;
			View musicControlsView = findViewById(R.id.music_controls);
			if (musicControlsView != null) {
				musicControlsView.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(appPrimaryColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/////////////////////////////////////////////
	//
	// Audio Service Receiver
	//
	/**
	 * This class is used to listen for track progress updates and state changes from the service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get the action
			String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				// Not the playlist we're interested in, ignore it
				return;
			}
			if ("com.garberex.yegorcreedsongs.broadcast.STATE_CHANGED".equals(action)) {
				// Update the UI based on the state
				String stateString = intent
						.getStringExtra("com.garberex.yegorcreedsongs.extra.STATE");
				intent.getIntExtra("com.garberex.yegorcreedsongs.extra.PLAYER_TYPE", 0);

				// The STATE extra must be a PlayerState name; a missing extra makes valueOf throw.
				switch (AudioService.PlayerState.valueOf(stateString)) {
				case Preparing: {
					// While preparing, the title comes from the service, the pause button shows
					// early, and the progress resets to 0:00.
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopTextBlink();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");

					break;
				}
				case Playing: {
					// Update the UI
					updatePlaybackUi();

					// Restore the pause button and stop blinking the text
					updatePlayPauseButtons(true);
					stopTextBlink();

					break;
				}
				case Paused: {
					// Change the pause buttons to play, and blink the current time
					updatePlayPauseButtons(false);
					startTextBlink();

					break;
				}
				case Stopped: {
					resetProgress();
					updatePlayPauseButtons(false);
					stopTextBlink();

					// Also clear the text field if the state has not been cleared yet
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}

					break;
				}
				default:
					break;
				}

				// Update playlist to reflect playback state
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.garberex.yegorcreedsongs.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.garberex.yegorcreedsongs.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			} else if ("com.garberex.yegorcreedsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.garberex.yegorcreedsongs.extra.NOW_PLAYING_TEXT");
				// An empty text shows "no track". While stopped, a new title replaces the text
				// only if none is set or the text is "no track"; otherwise the title goes blank.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlayerState.Stopped) {
						if (statusText == null
								|| statusText.equals(getString(R.string.no_track))) {
							// If we're stopped, use the title
						} else {
							title = "";
						}
					}
				}
				setTrackTitle(title);
			} else if (!"com.garberex.yegorcreedsongs.broadcast.TRACK_CHANGED".equals(action)
					&& "com.garberex.yegorcreedsongs.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.garberex.yegorcreedsongs.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records with the playlist on a background thread and reports
	 * whether anything changed. The activity field must be set before execute, because
	 * doInBackground dereferences it at once.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio557388 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updated = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCachingEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				// Update display of cached files.
				if (activity.audioService != null) {
					boolean isPlaylistPlaying = activity.playlist.matches(activity.audioService
							.getPlaylist());
					AudioItem playingItem = isPlaylistPlaying ? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					// Check through all items in the playlist
					int playlistItemCount = activity.playlist.size();
					for (int index = 0; index < playlistItemCount && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String name = audioItem.uri;
							boolean nameEqualsPlayingItem = audioItem.matches(playingItem);

							if (activity.audioCacheService.isInCache(name)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(name);
								// A pinned entry is unpinned when caching is off or its file is
								// gone. An unpinned DOWNLOADED entry is pinned if the file is
								// valid and reset to NONE otherwise.
								if (cacheItem.pinned) {
									// File has been pinned, make sure the file still exists
									if (!(cacheEnabled && activity.isCachedFileValid(cacheItem.fileName))) {
										activity.audioCacheService.setPinned(name, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFileValid(cacheItem.fileName)) {
										// Valid, pin it
										activity.audioCacheService.setPinned(name, true);
									} else {
										activity.audioCacheService.setState(name, CacheItem.CacheState.NONE);
									}
									updated = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, QUEUED downloadable non-live items start
								// downloading. A PLAYING or STREAMING entry that is not the
								// playing item of our list is reset to STOPPED.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
										activity.audioCacheService.download(audioItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!isPlaylistPlaying || !nameEqualsPlayingItem)) {
									activity.audioCacheService.setState(name, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							if (isPlaylistPlaying && nameEqualsPlayingItem) {
								// Reflect the playback state of the playing item
								CacheItem.CacheState playState;
								// The playing item becomes STREAMING or PLAYING while playing, or
								// PAUSED; in any other service state its cache state is left
								// unchanged.
								if (activity.audioService.isPlaying()) {
									playState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING;
								} else if (activity.audioService.isPaused()) {
									playState = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								activity.audioCacheService.setState(name, playState);
								updated = true;
							}
						}
					}
				} else {
					// Check through all items in the playlist
					int playlistItemCount = activity.playlist.size();
					for (int index = 0; index < playlistItemCount && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String name = audioItem.uri;

							if (activity.audioCacheService.isInCache(name)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(name);
								if (cacheItem.pinned) {
									// File has been pinned, make sure the file still exists
									if (cacheEnabled && activity.isCachedFileValid(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setPinned(name, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.isCachedFileValid(cacheItem.fileName)) {
										// Valid, pin it
										activity.audioCacheService.setPinned(name, true);
									} else {
										activity.audioCacheService.setState(name, CacheItem.CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			}

			// The Boolean result is unboxed in onPostExecute.
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object resultObject) {
			Boolean result = (Boolean) resultObject;
			if (!isCancelled() && result) {
				// Indicate something changed
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * A loaded or expanded list replaces ours, takes the stored modes, is synced with the
		 * service and rebinds the adapter. A list that could not be loaded is expanded instead.
		 * Only ERROR_EXPANDING has an effect among the error statuses: it stops the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get the action
			String action = intent.getAction();
			if ("com.garberex.yegorcreedsongs.Audio557388.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service gets the new playlist only if it has none or already plays ours
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				// updateService was computed against the old playlist. Moving that check below this
				// assignment would compare the service's list with the newly loaded one and change
				// which lists get replaced.
				Playlist loadedPlaylist = Audio557388_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The stored repeat and shuffle modes override the modes the loaded list
					// carries.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();

					// Update the indicators
					updateShuffleAndRepeatIndicators();

					// The freshly loaded list is written back through savePlaylist; the EXPANDED
					// branch leaves saving to the manager's SAVE_AFTER_EXPANDING extra.
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlaybackUi();

					// Matches onServiceConnected: a paused service playing our list makes the time
					// blink.
					if (audioService != null && isPlaylistPlaying()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						startTextBlink();
					}
				}
			} else if ("com.garberex.yegorcreedsongs.Audio557388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.garberex.yegorcreedsongs.Audio557388.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio557388_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();

					// Update the indicators
					updateShuffleAndRepeatIndicators();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			} else if (!"com.garberex.yegorcreedsongs.Audio557388.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.garberex.yegorcreedsongs.Audio557388.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();

						break;
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Both the RINGTONE_SET and the ERROR actions are received, and both are left without
		 * effect.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get the action
			String action = intent.getAction();
			if ("com.garberex.yegorcreedsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.garberex.yegorcreedsongs.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
}
