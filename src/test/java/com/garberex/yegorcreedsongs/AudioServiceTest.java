/*
 * Drives AudioService under Robolectric the way a client would. setUp records every state,
 * now-playing-text and error broadcast, creates the service and reaches the instance through its
 * binder. Each test then sends start intents through send, which also drains the main looper, so
 * the service's posted work and its broadcasts have already happened when the assertions run.
 * ShadowMediaPlayer gives every track a one-second duration, so moving the looper clock on by 1000
 * ms ends the current track. states() and lastText() read the recorded broadcasts; only states()
 * clears them, so each call to states() sees only what came after the previous one.
 */
package com.garberex.yegorcreedsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService driven through its binder and intents, with Robolectric's MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The third track's uri; the error test makes ShadowMediaPlayer fail on this exact data
     * source.
     */
    private static final String URL = "http://localhost/three.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every intent the receiver saw, in arrival order; states() empties it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Raised before each startCommand, so every command arrives with a new start id.
     */
    private int startId;

    @Before
    public void setUp() {
        // Every track plays for one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Intent filter matching requires every category an incoming intent carries to be listed,
        // so the default category is added for broadcasts that carry it.
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // create() runs onCreate only; the tests then call the instance that the binder holds,
        // just as a bound client would.
        controller = Robolectric.buildService(AudioService.class).create();
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(
                new Intent(app, AudioService.class));
        service = (AudioService) binder.serviceReference.get();
    }

    /**
     * Builds a new playlist each call with one asset, one file path and one url track, and empty
     * descriptions. Two calls with the same id give matching but distinct objects, which
     * PlaylistTest relies on.
     */
    static Playlist threeTracks(String id) {
        return new Playlist.PlaylistExpander(id, "Audio557387/playlist_test").addTracks(
                new String[] {"morning_tone.ogg", "/sdcard/Music/two.wav", URL},
                new String[] {"One", "Two", "Three"},
                new String[] {"", "", ""},
                new String[] {"asset", "file", "url"}).build();
    }

    /**
     * Idling the main looper runs whatever the service posted, so its broadcasts are recorded
     * before send returns.
     */
    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The track index travels as an extra beside the action, on an intent aimed at the service
     * class.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        send(intent);
    }

    /**
     * Only state changes are returned, but the whole list is cleared, so lastText must be read
     * before states is called.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }
        broadcasts.clear();
        return states;
    }

    /**
     * Returns the text of the last now-playing broadcast, or null if there was none; nothing is
     * cleared.
     */
    private String lastText() {
        String text = null;
        for (Intent intent : broadcasts) {
            if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(intent.getAction())) {
                text = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
            }
        }
        return text;
    }

    @Test
    public void anEndedTrackPlaysAgainOrTheNextAsRepeatSaysAndTheLastOneStops() {
        Playlist playlist = threeTracks("Audio557387");
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        // Drops the states from the start itself, so the next assertion sees only what follows the
        // end of the track.
        states();
        // One second ends track 1; under ONE_TRACK the service prepares and plays it again, so the
        // states are Preparing then Playing and the index stays 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(1, playlist.getCurrentIndex());

        // The new mode applies at the next completion: a second later playback moves to index 2,
        // and when that last track ends there is no next one and the service stops.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(service.isStopped());
    }

    @Test
    public void unplayableTrackReportsAnErrorAndStops() {
        // Setting this uri as the data source now throws, so preparing track index 2 fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL), new IOException("offline"));
        service.setPlaylist(threeTracks("Audio557387"));
        send(service.getPlayAction(), 2);
        // Errors are read straight from the list without clearing it, so states() afterwards still
        // sees the same broadcasts.
        List<String> errors = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (AudioService.BROADCAST_ERROR.equals(intent.getAction())) {
                errors.add(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
            }
        }
        // Exactly one error, whose text is the resource string formatted with the track title
        // "Three".
        assertEquals(List.of(app.getString(R.string.audio_service_unable_to_play, "Three")), errors);
        // The service reports Preparing and goes straight to Stopped, never Playing.
        assertEquals(List.of("Preparing", "Stopped"), states());
        assertTrue(service.isStopped());
    }

    @Test
    public void downloadAndPlayLoadsItsPlaylistFirst() {
        // The held playlist has another id, so a play request naming Audio557387 can't be served
        // from it.
        service.setPlaylist(threeTracks("Audio557392"));
        String prefix = "com.garberex.yegorcreedsongs.Audio557387.PlaylistManager.";
        Intent load = new Intent(prefix + "action.LOAD");
        load.setClassName(app, "com.garberex.yegorcreedsongs.Audio557387_PlaylistManager");
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio557387");
        play.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, prefix);
        play.putExtra(AudioService.EXTRA_TITLE, "Two");
        // Immutable PendingIntent around the manager's LOAD request; the service is expected to
        // send it instead of playing.
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        send(play);
        // Robolectric records the sent pending intent as a started service, and the title from the
        // extra is shown while the service stays stopped.
        assertEquals(prefix + "action.LOAD", shadowOf(app).getNextStartedService().getAction());
        assertEquals("Two", lastText());
        assertTrue(service.isStopped());

        // The manager hands over the loaded playlist, then broadcasts that it is loaded.
        Playlist loaded = threeTracks("Audio557387");
        // The playlist is handed over through the static method before the broadcast. The
        // broadcast's action is built from the prefix given in the play intent, and it carries the
        // default category.
        AudioService.onPlaylistLoaded(loaded);
        Intent done = new Intent(prefix + "broadcast.PLAYLIST_LOADED");
        done.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).sendBroadcast(done);
        shadowOf(Looper.getMainLooper()).idle();
        // The very instance handed over is used, not a copy, and the track index from the pending
        // request is played.
        assertSame(loaded, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals(1, loaded.getCurrentIndex());
    }
}
