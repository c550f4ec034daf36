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
 * Acts as the click listener for its own control buttons and as the row-click and context-menu
 * listener that refreshPlaylistView hands to PlaylistAdapter, so taps on controls and rows reach
 * onClick and onItemClick, and long-press menus reach onCreateTrackContextMenu and
 * onContextItemSelected.
 */
public class Audio557394 extends AndromoActivity
                                    implements View.OnClickListener,
                                               PlaylistAdapter.ItemClickListener,
                                               PlaylistAdapter.ContextMenuListener {

    private static boolean initialised = true;

    /* handling parent class
     */
    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the static parentChecker, which all instances of this screen share, passing
        // this activity and a fixed key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // A color of -1 leaves toolbarColor and the controls' background unchanged; textColor is
        // still applied, and a textColor of -1 makes applyThemeColors resolve the colours from the
        // toolbar theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu theMenu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, theMenu);

        // With sharing enabled the share item is pinned to the action bar with the share icon;
        // otherwise it is removed, so it does not show in the overflow either.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = theMenu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            theMenu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. If expandPlaylist ran before
        // this menu existed, showRefreshAction could not reach the item and set
        // startProgressWhenReady instead, so the spinner is attached now.
        if (needRefreshAction) {
            refreshItem = theMenu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            // A null refreshItem makes showRefreshAction and hideRefreshAction skip the action
            // view and only update startProgressWhenReady.
            refreshItem = null;
            theMenu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, theMenu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu theMenu)
    {
        boolean retval = true;

        // onPrepareOptionsMenu runs each time the menu opens, so the checked radio items follow
        // the modes stored in preferences, not the fields of the playlist object.
        MenuItem shuffleItem = theMenu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int selectedId;
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                // Only SEQUENTIAL maps to the off item; any other shuffle mode checks the on item.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    selectedId = R.id.shuffle_mode_off;
                }
                else {
                    selectedId = R.id.shuffle_mode_on;
                }

                shuffleItem = shuffleMenu.findItem(selectedId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = theMenu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                // OFF is the default selection, so OFF and any mode without a case below check
                // repeat_mode_off.
                int selectedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                }

                repeatItem = repeatMenu.findItem(selectedId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        // retval is still true here, so the method returns whatever the parent's
        // onPrepareOptionsMenu returns.
        retval = super.onPrepareOptionsMenu(theMenu) && retval;

        return retval;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog theDialog)
    {
        // onPrepareDialog runs on every showDialog call, after onCreateDialog has built the
        // managed dialog, so the track info views are refilled from the trackInfo fields each time
        // and the progress dialog starts a new lookup each time it is shown.
        super.onPrepareDialog(id, theDialog);

        if (id == TRACK_INFO_DIALOG) {
            // trackInfoView is the layout inflated in onCreateDialog; showingTrackInfo is set just
            // before showDialog by showTrackInfo or the file lookup callback, and cleared by the
            // dialog's OK and cancel handlers.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title text instead, so the
                    // title row stays visible, unlike the optional rows below.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional section below (artist, album, year, stream details, description)
                // follows one rule: a non-empty value shows its heading, underline and text; null
                // or empty hides all three with GONE, so the dialog collapses around missing
                // fields. titleText is reused for each section's text view.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View underline = trackInfoView.findViewById(R.id.artist_line);
                titleText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (titleText != null) {
                        titleText.setText(trackInfoArtist);
                        titleText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                underline = trackInfoView.findViewById(R.id.album_line);
                titleText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (titleText != null) {
                        titleText.setText(trackInfoAlbum);
                        titleText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                underline = trackInfoView.findViewById(R.id.year_line);
                titleText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (titleText != null) {
                        titleText.setText(trackInfoYear);
                        titleText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                underline = trackInfoView.findViewById(R.id.shoutcast_line);
                titleText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (titleText != null) {
                        titleText.setText(trackInfoShoutcast);
                        titleText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                underline = trackInfoView.findViewById(R.id.description_line);
                titleText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.VISIBLE);
                    }
                    if (titleText != null) {
                        titleText.setText(trackInfoDescription);
                        titleText.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // layout, when the height of the new description text is known.
                        // trackInfoScrollY is 0 for a fresh dialog and the value stored by
                        // onSaveInstanceState after recreation.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (underline != null) {
                        underline.setVisibility(View.GONE);
                    }
                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == PROGRESS_DIALOG) {
            // pendingInfoItem is set by the track info context menu entry or restored from the
            // saved bundle in onCreate; the final local lets the callbacks below use the item
            // after the field has been cleared.
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                // Live streams are queried with StreamInfoTask unless their uri equals
                // lastBadHtml; in that case only the title and description are shown.
                if (item.trackType.isLiveStream()) {
                    if (differsFromLastHtml(item.uri)) {
                        // The field stays set while the lookup runs, so onSaveInstanceState can
                        // store it and onCreate can treat the activity as recreated during a
                        // lookup.
                        pendingInfoItem = item;

                        TrackInfoLoader.LoadListener callback = new TrackInfoLoader.LoadListener() {
                            public void onLoaded(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }

                            public void onError(String url, int code) {
                                // A failed request is followed by onLoaded with empty info.
                            }
                        };

                        StreamInfoTask shoutcastTask = new StreamInfoTask(callback);
                        // infoTask holds the running lookup so the progress dialog's cancel
                        // listener and onDestroy can cancel it.
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] {item.uri});
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    pendingInfoItem = item;

                    // Shared by the asset and file lookups. It closes the progress dialog first; a
                    // null result or the TrackInfo.empty() instance falls back to showTrackInfo
                    // with empty TrackInfo2, which shows only the title and the description.
                    final TrackInfoListener callback = new TrackInfoListener() {
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            removeDialog(PROGRESS_DIALOG);
                            // != compares references, so only the exact object returned by
                            // TrackInfo.empty() counts as empty; any other instance is shown even
                            // if its fields are blank.
                            if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                                trackInfoTitle = trackInfo.title;
                                // album and artist are read without a null check, so TrackInfo
                                // must supply non-null strings; only year may be null.
                                if (trackInfo.album.length() > 0) {
                                    trackInfoAlbum = trackInfo.album;
                                }
                                else {
                                    trackInfoAlbum = "";
                                }

                                if (trackInfo.artist.length() > 0) {
                                    trackInfoArtist = trackInfo.artist;
                                }
                                else {
                                    trackInfoArtist = "";
                                }

                                if (trackInfo.year != null && trackInfo.year.length() > 0) {
                                    trackInfoYear = trackInfo.year;
                                }
                                else {
                                    trackInfoYear = "";
                                }

                                // File and asset metadata carry no stream details, so that section
                                // is hidden.
                                trackInfoShoutcast = "";

                                // The description comes from the playlist item, not from the
                                // file's metadata.
                                if (item.description != null && item.description.length() > 0) {
                                    trackInfoDescription = item.description;
                                }
                                else {
                                    trackInfoDescription = "";
                                }

                                // A new lookup opens the dialog scrolled to the top.
                                trackInfoScrollY = 0;

                                showingTrackInfo = true;
                                showDialog(TRACK_INFO_DIALOG);
                                differsFromLastHtml(item.uri);
                            }
                            else {
                                showTrackInfo(item, TrackInfo2.empty());
                            }
                        }
                    };

                    // Assets are read through an AssetFileDescriptor from the app's AssetManager;
                    // any other item is passed to FileMetadataTask as its uri string.
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        infoTask = assetTask;

                        try {
                            String path = item.uri;

                            String folder = playlist != null ? playlist.audioFolder : null;
                            if (folder != null && !"".equals(folder)) {
                                // Asset uris are relative to the playlist folder when it is set.
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a
                                // null or empty folder, or no playlist yet after a recreation,
                                // opens the uri unchanged.
                                path = folder + "/" + path;
                            }

                            // openFd throws IOException when the path is not among the assets or
                            // cannot be opened as a file descriptor, which lands in the catch
                            // below.
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        } catch (IOException exc) {
                            // On failure the lookup state is cleared and the fallback dialog is
                            // posted to the handler, so it runs after this onPrepareDialog call
                            // returns and the progress dialog is on screen; showTrackInfo then
                            // removes the progress dialog.
                            exc.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        FileMetadataTask fileTask = new FileMetadataTask(callback);
                        infoTask = fileTask;
                        fileTask.execute(new String[] {item.uri});
                    }
                }
            }
            else {
                // With no pending item there is nothing to look up; the removal is posted so it
                // happens after the progress dialog has finished being shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(PROGRESS_DIALOG);
                        }
                    });
                }
            }
        }
    }

    /**
     * handled marks items consumed here and anything else goes to the parent. The shuffle items
     * leave handled false, so after their mode change the parent also receives them and its result
     * is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        boolean retval = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists; without one the mode
                // is not changed and the parent gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                // The stop action string and the service class come from the bound instance;
                // without a bound service nothing is sent, yet the item still counts as handled.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // Refresh stores the list scroll position and playback state, then starts a new
                // expansion; expandPlaylist shows the spinner, and PLAYLIST_EXPANDED or an
                // ERROR_EXPANDING status hides it.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.share:
                // With a loaded service track, listening_to wraps the service's now-playing text
                // unless it is the no_track placeholder, followed by a space and the uri when the
                // item's uri is shareable. Example: now playing Song with a shareable uri gives
                // the listening_to text for Song, a space, then the uri. Without a service track
                // the playlist's current item is formatted instead.
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = formatNowPlaying(playlist.getCurrentItem());
                    }
                }

                // Empty text, for example a service track whose title is the no_track placeholder
                // and whose uri is not shareable, or no playlist with a current index, falls back
                // to the app's label.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                }

                // ACTION_SEND with text/plain lets any installed app that accepts plain text
                // receive the share.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.goto_current_track:
                // This item only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled) {
            retval = super.onOptionsItemSelected(item);
        }
        else {
            retval = true;
        }

        return retval;
    }

    @Override
    public boolean onContextItemSelected(MenuItem theMenuItem)
    {
        Intent intent = null;
        boolean refreshNeeded = false;

        // onCreateTrackContextMenu adds each entry with the track position as item id and the
        // action as group id, so the position is read from the id and the action from the group.
        // An id of -1 goes straight to the parent.
        final int trackIndex = theMenuItem.getItemId();
        if (trackIndex != -1) {
            int group = theMenuItem.getGroupId();
            switch (group) {
                case RINGTONE_GROUP:
                    if (ringtoneEnabled) {
                        // From Android M, changing ringtone settings needs the user to grant
                        // write-settings in a system panel; without it,
                        // requestWriteSettingsPermission records the request and onActivityResult
                        // resumes it with requestSetAsSound once the user comes back with the
                        // grant.
                        if (canWriteSettings()) {
                            requestSetAsSound(RINGTONE_REQUEST, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(RINGTONE_REQUEST, trackIndex);
                        }
                    }
                    break;

                case NOTIFICATION_GROUP:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetAsSound(NOTIFICATION_REQUEST, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(NOTIFICATION_REQUEST, trackIndex);
                        }
                    }
                    break;

                case ALARM_GROUP:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetAsSound(ALARM_REQUEST, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(ALARM_REQUEST, trackIndex);
                        }
                    }
                    break;

                case SHARE_GROUP:
                    // Share text comes from formatNowPlaying. The share activity is started only
                    // when an item was found.
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                String text = formatNowPlaying(item);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                case TRACK_INFO_GROUP:
                    // Only the pending item is set here; showing PROGRESS_DIALOG makes
                    // onPrepareDialog start the lookup for it.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            item.trackType.isLiveStream();
                            pendingInfoItem = item;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    break;

                case ADD_TO_CACHE_AND_PLAY_GROUP:
                {
                    // Downloads the track through the cache service and plays it afterwards. The
                    // PLAY intent for AudioService carries the track index, playlist id, manager
                    // prefix and title, plus a PendingIntent that reloads the playlist file, and
                    // is itself wrapped in a PendingIntent handed over as the autoplay action.
                    // Live streams and items that are not downloadable skip all this and end as
                    // handled.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                            int intentId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;

                            Intent playIntent = new Intent("com.garberex.yegorcreedsongs.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.garberex.yegorcreedsongs.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.garberex.yegorcreedsongs.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.garberex.yegorcreedsongs.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.garberex.yegorcreedsongs.extra.PLAYLIST_MANAGER_PREFIX", Audio557394_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.garberex.yegorcreedsongs.extra.TITLE", title);
                            }

                            Intent loadPlaylistIntent = Audio557394_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            // Each getService call takes its own IdGenerator.next() request code.
                            // With flags 0, a PendingIntent matching an existing one (same intent
                            // and request code) returns the existing one with its old extras, so
                            // separate codes keep these two apart.
                            playIntent.putExtra("com.garberex.yegorcreedsongs.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, intentId, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service takes the PendingIntent directly;
                                // otherwise the DOWNLOAD action starts AudioCacheService with the
                                // uri, the autoplay flag and the PendingIntent as extras.
                                if (cacheService != null) {
                                    cacheService.startDownload(item.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent startIntent = new Intent("com.garberex.yegorcreedsongs.AudioCache.action.DOWNLOAD",
                                                                            null,
                                                                            this.getApplicationContext(),
                                                                            AudioCacheService.class);
                                    startIntent.putExtra("com.garberex.yegorcreedsongs.extra.FROM_URI", item.uri);
                                    startIntent.putExtra("com.garberex.yegorcreedsongs.extra.AUTOPLAY", true);
                                    startIntent.putExtra("com.garberex.yegorcreedsongs.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(startIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            else {
                                // A null PendingIntent shows the audio service error but still
                                // reports the item as handled.
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                }

                case ADD_TO_CACHE_GROUP:
                {
                    // Same download path as above without autoplay, so nothing is played when it
                    // finishes.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri);
                            }
                            else {
                                Intent startIntent = new Intent("com.garberex.yegorcreedsongs.AudioCache.action.DOWNLOAD",
                                                                        null,
                                                                        this.getApplicationContext(),
                                                                        AudioCacheService.class);
                                startIntent.putExtra("com.garberex.yegorcreedsongs.extra.FROM_URI", item.uri);
                                startIntent.putExtra("com.garberex.yegorcreedsongs.extra.AUTOPLAY", false);
                                startService(startIntent);
                            }
                            return true;
                        }
                    }
                    break;
                }

                case REMOVE_FROM_CACHE_GROUP:
                    // Cancelling needs a bound cache service; without one nothing happens and the
                    // item still counts as handled.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                case PLAY_GROUP:
                // Both groups play the track the same way: playTrack makes it the current index
                // and asks the service to play it.
                case STREAM_GROUP:
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case DELETE_CACHE_GROUP:
                {
                    // Deletes the cached file through the bound service, or through the DELETE
                    // action on AudioCacheService when it is not bound.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                            }
                            else {
                                Intent startIntent = new Intent("com.garberex.yegorcreedsongs.AudioCache.action.DELETE",
                                                                        null,
                                                                        this.getApplicationContext(),
                                                                        AudioCacheService.class);
                                startIntent.putExtra("com.garberex.yegorcreedsongs.extra.FROM_URI", item.uri);
                                startService(startIntent);
                            }
                            return true;
                        }
                    }
                    break;
                }

                case PAUSE_GROUP:
                    // Pause and stop act only on the track the service is currently playing from
                    // this screen's list. startIndex is reset and auto start turned off before the
                    // action is sent; any other track falls to break and still returns true.
                    if (audioService != null && playlist != null && isPlayingCurrentPlaylist() && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    break;

                case STOP_GROUP:
                    if (audioService != null && playlist != null && isPlayingCurrentPlaylist() && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    break;

                case SEEK_TO_START_GROUP:
                    // Rewinds a track's saved position. The current track of the playing list is
                    // also seeked to 0 on the service; any other track only has its cache progress
                    // reset, which needs a bound cache service. The list is redrawn only when
                    // something changed.
                    if (audioService != null && playlist != null) {
                        if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                            }
                            refreshNeeded = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                            refreshNeeded = true;
                        }
                        if (refreshNeeded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                default:
                    // Group ids not listed here belong to the parent's menus.
                    return super.onContextItemSelected(theMenuItem);
            }
        }
        else {
            return super.onContextItemSelected(theMenuItem);
        }

        // Groups that did not return earlier, including those that did nothing, end here as
        // handled.
        return true;
    }

    /* methods specific to Audio557394
     */
    private Blinker blinker = new Blinker(new Runnable() {
        // Each run flips currentTimeView between visible and invisible so the elapsed time blinks;
        // blinker.start is called when playback pauses, and stopBlinking stops it and leaves the
        // view visible.
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Sets a track as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is
     * granted. The request and track are stored first so onRequestPermissionsResult, which
     * receives requestCode as its request code, knows which type and track to use after the user
     * answers.
     */
    private void requestSetAsSound(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        int writePermissionCheck = ContextCompat.checkSelfPermission(this,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermissionCheck == PackageManager.PERMISSION_GRANTED) {
            // Request constants map to RingtoneManager types; any other code does nothing but
            // still clears the pending request below.
            switch (requestCode) {
                case RINGTONE_REQUEST:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST:
                    setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
        else {
            // When the platform reports that a rationale is due, which happens after an earlier
            // denial, a dialog explains first and OK triggers the system request; Cancel, other
            // buttons and dismissing clear the pending request. Otherwise the system request is
            // made at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Audio557394.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingRequestCode);
                                                break;

                                            case DialogInterface.BUTTON_NEGATIVE:
                                                pendingRequestCode = -1;
                                                pendingItemIndex = -1;
                                                break;

                                            default:
                                                pendingRequestCode = -1;
                                                pendingItemIndex = -1;
                                        }
                                    }
                                }, new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                    }
                                });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /* PlaylistManager and PlaylistManagerReceiver
     */
    private void loadPlaylistIfStale(long theMaxIntervalMillisecs)
    {
        // Asks the playlist manager service to load the saved PLAYLIST_FILENAME, passing the
        // maximum acceptable age in milliseconds; the outcome arrives later as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED and is handled by PlaylistManagerReceiver. onCreate passes 0 after
        // recreation or with the track info dialog showing, and one day otherwise.
        Intent intent = new Intent("com.garberex.yegorcreedsongs.Audio557394.PlaylistManager.action.LOAD",
                null, this, Audio557394_PlaylistManager.class);
        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", theMaxIntervalMillisecs);
        startService(intent);
    }

    // Hands the new playlist to the audio service, keeping the current track if the lists match.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a bound service or without a new list. When the service has no
        // list yet, the new list is set directly.
        if (audioService != null && newPlaylist != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.prepare();

                // The receiver has already assigned the new list to playlist before calling here,
                // so this test skips the index search when the service already holds that very
                // object.
                if (!oldList.isSameInstance(playlist)) {
                    // A service list that does not match the new one keeps playing untouched:
                    // returning here skips setPlaylist.
                    if (!oldList.matches(newPlaylist)) {
                        return;
                    }

                    // The old list's current index is kept only while the new list holds the item
                    // the service is playing at that index. Otherwise the playing item is searched
                    // for in the new list, first as an item and then by uri. Example: the new list
                    // has the playing track at 5, not at the old index 3, so index becomes 5. If
                    // neither search finds it, index is -1.
                    int index = oldList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied so the rows of the new list show the service's
                // current state.
                newPlaylist.playerState = audioService.getState();
            }

            // startIndex is reset to 0 each time the service receives a list from this screen.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /* inner class, SetRingtoneReceiver - handles broadcast calls
     * from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garberex.yegorcreedsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.garberex.yegorcreedsongs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results while the screen is started. LOADED and EXPANDED
     * both install the manager's current list with the saved modes, sync it to the service and
     * redraw; only LOADED saves it back, rebuilds the player UI and restarts the pause blink, and
     * only EXPANDED hides the refresh spinner. NOT_LOADED falls back to a fresh expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garberex.yegorcreedsongs.Audio557394.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // resuming is computed before playlist is replaced: it is false with no service,
                // or when the service holds a list that does not match the old one; a service with
                // no list counts as resuming.
                boolean resuming = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    resuming = false;
                }
                // The modes come from preferences, so the loaded list follows the user's current
                // settings rather than the values stored with it.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // The manager hands the list over through its static getCurrentPlaylist, not
                // through the intent; a null list leaves the screen unchanged.
                Playlist newPlaylist = Audio557394_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs before the view is refreshed, so the rows see the
                    // index and player state taken from the service.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // The freshly loaded list is written back through savePlaylist, which the
                    // manager answers with PLAYLIST_SAVED.
                    savePlaylist();

                    if (resuming) {
                        // When resuming, the service gets the new object even if
                        // syncServicePlaylist returned early, so both sides share one list.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null) {
                        // A paused player of this list restarts the blink, since the UI has just
                        // been rebuilt.
                        if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.garberex.yegorcreedsongs.Audio557394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: the list is built again from the resource arrays.
                expandPlaylist();
            }
            else if ("com.garberex.yegorcreedsongs.Audio557394.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean resuming = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    resuming = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist newPlaylist = Audio557394_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (resuming) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hidden even when the manager returned no list, so the spinner does not stay on
                // after an expansion result.
                hideRefreshAction();
            }
            else if ("com.garberex.yegorcreedsongs.Audio557394.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.garberex.yegorcreedsongs.Audio557394.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant, and valueOf throws
                // IllegalArgumentException for an unknown name. Only expansion errors change the
                // screen, by hiding the spinner; load and save errors leave it as it is.
                String stat = intent.getStringExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.STATUS");

                if (stat != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stat);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /* body of Audio557394 class
     */
    private static final int RINGTONE_REQUEST = 1;
    /**
     * Request codes shared by requestPermissions, onRequestPermissionsResult and
     * pendingRequestCode, each standing for one RingtoneManager type.
     * WRITE_SETTINGS_PERMISSION_REQUEST is the startActivityForResult code for the system settings
     * panel and has to differ from them.
     */
    private static final int NOTIFICATION_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * bindRequested is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true, so
     * a bind still pending at onStop is also released.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries the service through serviceReference; once it is set, the UI is
            // rebuilt and a paused player of this list restarts the blink.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Reconciles lists on connect. A service with no list or an empty one receives this
            // screen's list without starting; a matching service list replaces this screen's
            // object, so both share one list and the adapter shows the service's index and state.
            // A different, non-empty service list is left alone.
            if (playlist != null && audioService != null) {
                Playlist oldList = audioService.getPlaylist();
                if (oldList == null || oldList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.matches(oldList)) {
                    playlist = oldList;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(oldList);
                    }
                }

                // A track requested by the launching intent plays now that the service is
                // available, and the request is cleared so it plays only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    /**
     * On connect the cache service is pointed at CACHE_FILENAME and told to load in the
     * background; on disconnect cacheLoader is dropped along with the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            cacheService.changeFile(CACHE_FILENAME);
            cacheService.loadInBackground("Audio557394_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Both service references come from the binders in the connections above and are null until
     * connected; onDestroy drops audioService.
     */
    private AudioCacheService cacheService;
    private AudioService audioService;
    private View trackInfoView;

    /**
     * Track info dialog state. onPrepareDialog reads these fields, onSaveInstanceState stores them
     * and onCreate restores them, so an open dialog survives recreation with its text and scroll
     * offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * Non-null from the moment a lookup is requested until showTrackInfo, a failure or cancelling
     * the progress dialog clears it.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask infoTask;
    /**
     * volatile makes writes visible across threads without locking; differsFromLastHtml compares
     * uris with it.
     */
    volatile String lastBadHtml;

    /**
     * This screen's list. After a connection or sync it may be the very object the service plays,
     * so changes such as setCurrentIndex or shuffle are seen by both.
     */
    private Playlist playlist;
    /**
     * -1 means nothing should start; otherwise it holds the launching intent's AutoPlayTrack
     * position.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * needRefreshAction keeps the refresh menu item; playlistExpandable says the list is built by
     * expansion and is loaded, expanded and saved through the manager. Both survive recreation
     * through the saved bundle.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean retainingInstance;
    private CacheLoader cacheLoader;
    private CacheSyncTask cacheSyncTask;

    /**
     * CACHE_FILENAME is handed to the cache service; PLAYLIST_FILENAME is the file the manager
     * loads this screen's list from and saves it to.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String PLAYLIST_FILENAME = "Audio557394_playlist.json";

    /**
     * Receivers are created and registered in onStart, then unregistered and set to null in
     * onStop; the null check in onStart prevents a second registration.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Player views are looked up on first use and cached; onStop clears trackTitleView and seekBar
     * so they are looked up again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Mirrors the last text passed to setTrackTitle, even when the view was missing; several
     * places compare it with the no_track string.
     */
    private String statusText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * -1 in both means no ringtone request is waiting for a permission answer.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Switches for the context menu entries and the share menu item; blinkOn holds the visibility
     * the next blink step applies.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkOn = false;

    /**
     * refreshItem is null until the options menu exists; startProgressWhenReady remembers a
     * spinner request made before that.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private int displayRotation = -1;

    /**
     * -1 until onCreate asks AppLabels for this app's label id.
     */
    int appLabelId = -1;
    private int toolbarColor;
    /**
     * Defaults until applyThemeColors sets them: activeColor for controls and text, accentColor
     * for the shuffle and repeat icons in their off state.
     */
    private int activeColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Created on the thread that constructs the activity, the main thread, so posted runnables run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Shows the track info dialog for a live stream, or as a fallback with only title and
     * description. Lookup state is cleared at once; the UI work is posted so it runs on the main
     * thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(PROGRESS_DIALOG);

                    String shoutcast;
                    if (info != null && info != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");

                        // The stream's current song follows the item title after a blank line.
                        // Example: item title Radio and song title Tune give Radio, two line
                        // separators, then Tune; an empty song title leaves just Radio.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Builds the stream details block, one line each: online state (status 0
                        // is offline, any other value online), current and unique listeners, peak,
                        // maximum and bitrate, using the metadata format strings.
                        String status = getString((info.status == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online);
                        shoutcast = status + newline;

                        shoutcast += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + newline;

                        shoutcast += getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + newline;

                        shoutcast += getString(R.string.metadata_max_listeners,
                                info.maxListeners) + newline;

                        shoutcast += getString(R.string.metadata_bitrate,
                                info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    // Artist, album and year do not apply here and are emptied so their sections
                    // hide; the description is the item's own and may be null, which also hides
                    // its section.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    // showingTrackInfo is set before showDialog so onPrepareDialog fills the
                    // views.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /** Ends the track info lookup: the task and the pending item become null. */
    void endTrackInfoLookup()
    {
        infoTask = null;
        pendingInfoItem = null;
    }

    /** Starts the track info dialog at the top. */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /** Refreshes the playback views. */
    void refreshTrackInfoState()
    {
        updatePlayerUi();
    }

    /**
     * True only for a non-null url that differs from lastBadHtml. Example: with lastBadHtml null,
     * any non-null url gives true; a null url always gives false, so a live stream without a uri
     * gets only the fallback dialog.
     */
    private boolean differsFromLastHtml(String url)
    {
        boolean retval = false;

        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                retval = true;
            }
        }
        return retval;
    }

    /**
     * The same listener serves both buttons and switches on which; the cancel listener covers the
     * back key and outside touches, which press neither button.
     */
    private void showPermissionDialog(String msg,
                                            DialogInterface.OnClickListener okButtonHandler,
                                            DialogInterface.OnCancelListener cancelHandler)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, okButtonHandler)
            .setNegativeButton(android.R.string.cancel, okButtonHandler)
            .setOnCancelListener(cancelHandler)
            .create()
            .show();
    }

    /**
     * Write-settings is a runtime grant only from Android M; earlier versions return true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Stores the request first so onActivityResult can resume it; OK opens the system panel for
     * this app, while Cancel or dismissing clears the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        DialogInterface.OnClickListener okButtonHandler = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // open the "Can modify system settings" panel
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri selects this app's entry in the panel; the result
                        // arrives in onActivityResult under WRITE_SETTINGS_PERMISSION_REQUEST.
                        intent.setData(Uri.parse("package:com.garberex.yegorcreedsongs"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                }
            }
        };

        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                okButtonHandler, cancelHandler);
    }

    /**
     * Keeps one Toast and changes its text, so repeated shuffle or repeat taps reuse it. Null or
     * empty messages show nothing.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Exactly one of play and pause is visible: pause only while isPlaying is true and the service
     * plays this screen's list, play otherwise. The buttons are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPlayer = false;
        if (isPlaying) {
            if (isPlayingCurrentPlaylist()) {
                showPlayer = true;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlayer) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlayer) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the manager service to rebuild the list from this screen's resource arrays of files,
     * titles, descriptions and track types, with SAVE_AFTER_EXPANDING so the result is written to
     * PLAYLIST_FILENAME. The expander starts empty and carries the name, modes and owner class;
     * the result arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.garberex.yegorcreedsongs.Audio557394.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio557394_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio557394/playlist_1000116_683406_557394";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The list travels through the manager's static setCurrentPlaylist, not through the
        // intent, so it is set before the service is started.
        Audio557394_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio557394_track_files);
        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio557394_track_titles);
        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio557394_track_descriptions);
        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio557394_track_types);
        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner stays until the receiver calls hideRefreshAction.
        showRefreshAction();
    }

    /**
     * Hands the current list to the manager through its static setter, then asks it to save to
     * PLAYLIST_FILENAME; the answer is a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.garberex.yegorcreedsongs.Audio557394.PlaylistManager.action.SAVE",
                null, this, Audio557394_PlaylistManager.class);
        intent.putExtra("com.garberex.yegorcreedsongs.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio557394_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Makes position current in this screen's list and plays it on the service. Nothing is sent
     * when the adapter returns no item for position or no service is bound, though the current
     * index has been set regardless.
     */
    private void playTrack(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                // The service gets this screen's list object before the PLAY action, so
                // TRACK_INDEX refers to that list's order.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.garberex.yegorcreedsongs.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;

                // When not bound yet, binding with the same PLAY intent lets onServiceConnected
                // refresh the UI; when bound, the UI refreshes at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
                else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Shows playlist in the RecyclerView: the first call creates the adapter with this activity as
     * both row listeners, and later calls swap the list in. It then restores the saved scroll row
     * and handles a waiting autoplay request.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio557394));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is written by savePlaybackState into this activity's own preferences, not into
        // the shared AudioActivity file.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }

        // player support
        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is preparing, or paused on a list that does
            // not match this one; otherwise nothing starts. The track request is dropped either
            // way.
            if (autoPlayTrack >= 0) {
                boolean differentPlaylist = !playlist.matches(audioService.getPlaylist());

                if (audioService.isPreparing() || (audioService.isPaused() && differentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean differentPlaylist = !playlist.matches(audioService.getPlaylist());

                if (audioService.isPreparing() || (audioService.isPaused() && differentPlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // With no autoplay request the method ends here.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named file, kept apart from getPreferences, which
     * holds this activity's list scroll and player state.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.garberex.yegorcreedsongs.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        // A missing key reads as OFF, and valueOf throws IllegalArgumentException for a stored
        // name that is not a RepeatMode constant. The fallback chain below runs only when
        // preferences are unavailable: the playlist's mode, then the service's, then OFF.
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                                                            Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        // Same scheme as getSavedRepeatMode under the PLAYLIST_MODE key, with SEQUENTIAL as the
        // default.
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                                                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Runs in onPause and before a manual refresh. Stores the first fully visible row, the
     * playlist's player state name and its current index in this activity's preferences; commit
     * writes synchronously. Nothing is stored before the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, for example in an empty list, and is saved
            // as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * A device without telephony reports PHONE_TYPE_NONE, so the ringtone entry is hidden and
     * setting a ringtone is refused; a null TelephonyManager counts as having a phone.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tman = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tman == null || tman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Puts a progress layout on the refresh item when the menu exists; otherwise
     * startProgressWhenReady is set so onCreateOptionsMenu attaches it later.
     */
    private void showRefreshAction()
    {
        boolean progress = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progress = false;
        }
        startProgressWhenReady = progress;
    }

    /**
     * Removes the progress view and clears any deferred request, so a menu created later shows the
     * plain refresh item.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Reconciles the cache entry of each playlist track with the files on disk and the player
     * state, off the main thread, and returns whether anything changed. Cancellation is checked
     * per track, and onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(final Object... theParams)
        {
            boolean changed = false;

            if (playlist != null && cacheService != null)
            {
                boolean enabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    // playing means the service holds this list; otherwise currentItem is
                    // AudioItem.empty(), so no track counts as current.
                    boolean playing = playlist.matches(audioService.getPlaylist());
                    AudioItem currentItem = playing ? audioService.getCurrentItem() : AudioItem.empty();

                    AudioItem item = null;

                    int listSize = playlist.size();
                    for (int i = 0; i < listSize; i++)
                    {
                        if (isCancelled()) {
                            break;
                        }

                        item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        boolean currentTrack = item.matches(currentItem);
                        if (cacheService.isInCache(uri)) {
                            CacheItem ci = cacheService.getItem(uri);

                            // A pinned entry is unpinned when caching is disabled, it has no file
                            // name, or its file is gone.
                            if (ci.pinned) {
                                boolean cacheExists = false;

                                if (enabled && cacheService != null) {
                                    if (ci.fileName != null && ci.fileName.length() > 0) {
                                        File fileToCheck = new File(cacheService.getFilePath(ci.fileName));
                                        if (fileToCheck.exists()) {
                                            cacheExists = true;
                                        }
                                    }
                                }

                                if (!cacheExists) {
                                    cacheService.setPinned(uri, false);
                                    changed = true;
                                }
                            }
                            else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED entry whose file is present becomes pinned;
                                // otherwise it goes back to NONE, and both count as a change.
                                // Example: with caching disabled, each such entry becomes NONE.
                                boolean cacheExists = false;
                                if (enabled && cacheService != null) {
                                    if (ci.fileName != null && ci.fileName.length() > 0) {
                                        File fileToCheck = new File(cacheService.getFilePath(ci.fileName));
                                        if (fileToCheck.exists()) {
                                            cacheExists = true;
                                        }
                                    }
                                }

                                if (cacheExists) {
                                    cacheService.setPinned(uri, true);
                                }
                                else {
                                    cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // With auto download on, QUEUED tracks that are downloadable and not
                            // live start downloading; a PLAYING or STREAMING mark on a track that
                            // is not the current one of the playing list becomes STOPPED.
                            CacheItem.CacheState state = ci.state;
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                    cacheService.download(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!playing || !currentTrack) {
                                    cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Only the current track of the playing list gets its state from the
                        // player: STREAMING or PLAYING while playing, PAUSED while paused,
                        // unchanged otherwise.
                        if (!playing || !currentTrack) {
                            continue;
                        }

                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                            }
                            else {
                                cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        }
                        else if (audioService.isPaused()) {
                            cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
                else {
                    // Without a service only the pinned and downloaded checks run; player states
                    // are left as they are.
                    AudioItem item = null;

                    int listSize = playlist.size();
                    for (int i = 0; i < listSize; i++)
                    {
                        if (isCancelled()) {
                            break;
                        }

                        item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (cacheService.isInCache(uri)) {
                            CacheItem ci = cacheService.getItem(uri);

                            boolean cacheExists = false;

                            if (ci.pinned) {
                                if (enabled && cacheService != null) {
                                    if (ci.fileName != null && ci.fileName.length() > 0) {
                                        File fileToCheck = new File(cacheService.getFilePath(ci.fileName));
                                        if (fileToCheck.exists()) {
                                            cacheExists = true;
                                        }
                                    }
                                }

                                if (!cacheExists) {
                                    cacheService.setPinned(uri, false);
                                    changed = true;
                                }
                            }
                            else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                if (enabled && cacheService != null) {
                                    if (ci.fileName != null && ci.fileName.length() > 0) {
                                        File fileToCheck = new File(cacheService.getFilePath(ci.fileName));
                                        if (fileToCheck.exists()) {
                                            cacheExists = true;
                                        }
                                    }
                                }

                                if (cacheExists) {
                                    cacheService.setPinned(uri, true);
                                }
                                else {
                                    cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(final Object param)
        {
            // The list is redrawn only when the task was not cancelled and at least one entry
            // changed.
            Boolean changed = (Boolean)param;
            if (!isCancelled() && changed.booleanValue()) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // service receiver
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles broadcasts from AudioService while the screen is started. Each broadcast is
         * ignored unless the service plays this screen's list, so playback of another list does
         * not move these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.garberex.yegorcreedsongs.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.garberex.yegorcreedsongs.extra.STATE");
                intent.getIntExtra("com.garberex.yegorcreedsongs.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown STATE extra. Preparing shows the pause
                // button and resets time; Playing rebuilds the player UI, which posts the progress
                // poll while playing; Paused shows play and starts the blink; Stopped resets the
                // bar, time and buttons.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                    {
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

                    case Playing:
                    {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }

                    case Stopped:
                    {
                        // seekBar is null after onStop until the UI is rebuilt, so it is looked up
                        // again.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked unless it shows the no_track placeholder, which
                        // stays.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                }

                // Rows are redrawn after each state change so they show the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.garberex.yegorcreedsongs.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is updated only once updatePlayerUi or a Stopped broadcast has
                // found it.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.garberex.yegorcreedsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.garberex.yegorcreedsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.garberex.yegorcreedsongs.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. While stopped, non-empty text is
                // blanked unless the title already shows the placeholder. Example: stopped with
                // title Song, new text Next gives an empty title; stopped with the placeholder
                // shown, Next is shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }

                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);

            }
            else if ("com.garberex.yegorcreedsongs.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.garberex.yegorcreedsongs.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the track title.
                String errorText = intent.getStringExtra("com.garberex.yegorcreedsongs.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" from the parts present, adds the uri for shareable
     * items, and wraps the result in listening_to. Example: title "Song", artist "B", year "2019"
     * and no album give "Song (B, 2019)". Without a title the uri alone is used, and it is not
     * added a second time. A null item still returns listening_to with an empty argument.
     */
    private String formatNowPlaying(AudioItem item)
    {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;

                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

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
                    }
                    else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                text = title;

                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * OFF and unknown modes use the plain repeat icon in accentColor; ONE_TRACK uses the
     * repeat-one icon and ALL_TRACKS the plain icon, both in activeColor, so colour marks repeat
     * as on. The final SRC_IN filter sets that colour, and a null mode throws in the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            int color;

            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;

                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
            }

            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, this screen's list, the icon and
     * preferences, then shows message. Menu choices pass null, so only the icon button shows a
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL and unknown modes set the shuffle icon in accentColor; SHUFFLE keeps the current
     * drawable and recolours it with activeColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton image = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
            }

            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * This screen's list is reshuffled when SHUFFLE is chosen. The service's list always gets the
     * new mode flag, but it is reordered only when isSameOrder reports the same order as this
     * screen's list, or when this screen has no list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        Playlist audioServicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Choosing SEQUENTIAL only sets the flag; neither list is reordered here.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (audioServicePlaylist.isSameOrder(playlist)) {
                        audioServicePlaylist.shuffle();
                    }
                }
                else {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        // Stored under PLAYLIST_MODE, the key getSavedShuffleMode reads.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The time views are looked up on first use and cached; a missing view makes the call do
     * nothing.
     */
    private void setCurrentTime(String timeString)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is recorded before the view lookup, so it holds the last title even when the
        // view is missing.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Needs currentTimeView; the blink may have left it invisible, so it is shown again after
     * stopping.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the controls from the service. Without a service, or when the service plays another
     * list, everything is reset and disabled and the title shows no_track. Otherwise the seek bar
     * is enabled and, with a track loaded, sized to the duration, with title, position and times
     * taken from the service and polling started while playing.
     */
    private void updatePlayerUi()
    {
        // seekBar is looked up on every call, since onStop clears it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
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
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title is used only when no title has been set or the
                    // placeholder is shown, so other text such as an error message stays.
                    if (trackTitleView == null || statusText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    else if (statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String timeText = "0:00";

                    // A position of -1 means none is known; the bar and label show the start.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime(timeText);

                    int duration = audioService.getDuration();
                    timeText = "0:00";

                    // A duration of -1 shows 0:00 as total time.
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    }

                    setTotalTime(timeText);

                    if (audioService.isPlaying()) {
                        // progressUpdater is posted one second later and keeps rescheduling itself
                        // while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Only drags by the user seek, so progress set by code does not feed back
                        // into seekTo. The time label follows the drag even while another list
                        // plays; the service seeks only for this list.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Polls the service position once a second: posted after 1000 ms, it reposts only while the
     * service is playing, and it stops once seekBar is null, as after onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Checks external storage, the list, the index and the track type, then starts
     * SetRingtoneService with the item, the playlist's audio folder and the RingtoneManager type.
     * Live streams cannot be used for any type, and a ringtone needs a device with phone service;
     * each failed check shows a toast instead.
     */
    private void setRingtoneFromTrack(int trackindex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem currentItem = null;
                if (playlist.isValidIndex(trackindex)) {
                    currentItem = playlist.getItem(trackindex);
                }

                if (currentItem != null) {
                    if (currentItem.trackType.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garberex.yegorcreedsongs.SetRingtoneService.AUDIO_ITEM", currentItem);
                        intent.putExtra("com.garberex.yegorcreedsongs.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.garberex.yegorcreedsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                                    getRingtoneTypeLabel(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here are known; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type)
    {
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

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled) {
            if (hasPhoneService()) {
                menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationEnabled) {
            menu.add(NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        // Returning from the write-settings panel: if granted, the stored request is resumed and
        // may then ask for storage permission; if not, it is dropped. A request with either value
        // at -1 is not resumed.
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        requestSetAsSound(pendingRequestCode, pendingItemIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are created once per id and reused until removeDialog; their contents
        // are refreshed in onPrepareDialog.
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel clear showingTrackInfo, so onPrepareDialog stops refilling
                        // the views and onSaveInstanceState stores the dialog as closed.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case PROGRESS_DIALOG:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup, clears its state and
                // removes the dialog, so the next request builds a new one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onClick(View v)
    {
        int id = -1;
        if (v != null) {
            id = v.getId();
        }

        // Play hands this screen's list to the service and starts at its current index, or 0 when
        // there is no list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int position = 0;
                if (playlist != null) {
                    position = playlist.getCurrentIndex();
                }
                intent.putExtra("com.garberex.yegorcreedsongs.extra.TRACK_INDEX", position);
                intent.putExtra("com.garberex.yegorcreedsongs.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go to the service while it plays this list; otherwise only the
            // list's current index moves and the rows are redrawn, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles the stored mode and shows a toast naming the new state.
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Example: a
            // stored ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs toast.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Builds the screen: controls from a ViewStub, listeners, the list, restored dialog and title
     * state, and the playlist. When the manager is idle, expandable lists are loaded from the
     * saved file and fixed lists are built straight from resources; when it is busy, its result
     * broadcast delivers the list.
     */
    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio557394_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout rather than the
            // stub's.
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks appLabelId as not yet set.
        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }

        boolean recreated = false;

        // Restores what onSaveInstanceState wrote. A pending lookup item marks the activity as
        // recreated during a lookup.
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingInfoItem = savedState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                recreated = true;
            }

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedState == null) {
            // The autoplay request is read only on first creation, so recreation does not replay
            // it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        if (!Audio557394_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                        R.array.Audio557394_track_types,
                                        R.array.Audio557394_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: with the track info dialog open or a lookup pending, the maximum age is
                // 0; otherwise it is DAY_IN_MILLIS, one day.
                loadPlaylistIfStale(showingTrackInfo || recreated ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else {
                // Fixed lists need no manager: the expander reads the four resource arrays and the
                // list is shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio557394/playlist_1000116_683406_557394";
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio557394_track_files,
                        R.array.Audio557394_track_titles,
                        R.array.Audio557394_track_descriptions,
                        R.array.Audio557394_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getSavedShuffleMode();
                trackBuilder.repeatMode = getSavedRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // The manager is busy loading or expanding and its broadcast will supply the list.
            // Without saved state the flags are recomputed; with it they were restored above.
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                R.array.Audio557394_track_types,
                                R.array.Audio557394_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already under way shows the spinner again.
            if (Audio557394_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // A running lookup is cancelled with interruption and the pending item cleared before the
        // activity goes away; audioService is dropped as well.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio557394_activity_title);
    }

    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Context menu group ids read by onContextItemSelected, whose item id holds the track
     * position. The values have to differ, since each selects one switch case.
     */
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;
    private static final int ADD_TO_CACHE_AND_PLAY_GROUP = 11;
    private static final int ADD_TO_CACHE_GROUP = 12;
    private static final int REMOVE_FROM_CACHE_GROUP = 13;
    private static final int PLAY_GROUP = 14;
    private static final int STREAM_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int SEEK_TO_START_GROUP = 18;
    private static final int DELETE_CACHE_GROUP = 19;

    /**
     * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    protected void onPause()
    {
        // Saving in onPause keeps the scroll row and player state current whenever the screen
        // leaves the foreground.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the platform asks for a retained instance during recreation; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True only when both exist and the service's list matches this screen's; it gates the
        // controls and the service broadcast handling.
        if (audioService != null && playlist != null) {
            if (playlist.matches(audioService.getPlaylist())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                    int[] grantResults)
    {
        switch (requestCode) {
            // The request code picks the RingtoneManager type, and pendingItemIndex, stored when
            // the request was made, selects the track. A denied or cancelled request does nothing.
            case RINGTONE_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes passed to the parent.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Keys here mirror those read in onCreate. The scroll offset is taken from the live
        // ScrollView only while the dialog is shown; otherwise it is not stored and onCreate reads
        // 0.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are refreshed on restart: an EXPANDED status from the manager
        // triggers a new expansion, and a SAVED status reloads the file if it is older than one
        // day.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio557394_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is read on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start with the START action; bindRequested prevents a second bind while
        // the first is pending.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.garberex.yegorcreedsongs.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.garberex.yegorcreedsongs.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Local receivers for the service, ringtone and playlist broadcasts; the null checks keep
        // each from being registered twice before onStop unregisters it.
        if (audioServiceReceiver == null) {
            IntentFilter serviceIntentFilter = new IntentFilter("com.garberex.yegorcreedsongs.broadcast.STATE_CHANGED");
            serviceIntentFilter.addAction("com.garberex.yegorcreedsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceIntentFilter.addAction("com.garberex.yegorcreedsongs.broadcast.POSITION_CHANGED");
            serviceIntentFilter.addAction("com.garberex.yegorcreedsongs.broadcast.TRACK_CHANGED");
            serviceIntentFilter.addAction("com.garberex.yegorcreedsongs.broadcast.ERROR");
            serviceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, serviceIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.garberex.yegorcreedsongs.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.garberex.yegorcreedsongs.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garberex.yegorcreedsongs.Audio557394.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garberex.yegorcreedsongs.Audio557394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garberex.yegorcreedsongs.Audio557394.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garberex.yegorcreedsongs.Audio557394.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garberex.yegorcreedsongs.Audio557394.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The UI is drawn now and again in onServiceConnected once the service is bound.
        updatePlayerUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio557394_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService runs when bound or when a bind is still pending, so the connection is
        // released in both cases.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing seekBar also ends the progressUpdater loop, which stops once seekBar is null.
        trackTitleView = null;
        seekBar = null;

        // The spinner is removed while the screen is stopped.
        hideRefreshAction();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets activeColor from color, or from the toolbar theme's primary text colour when color is
     * -1, and derives accentColor as the theme's secondary text colour based on activeColor. Play,
     * pause, prev, next, title and times get activeColor; shuffle and repeat get accentColor.
     * Example: -1 with no toolbar theme keeps the previous activeColor and makes accentColor equal
     * to it.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = color;
            }
        }
        else {
            activeColor = color;
        }
        accentColor = activeColor;

        int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

}
