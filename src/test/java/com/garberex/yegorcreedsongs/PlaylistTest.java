/*
 * Checks the Playlist, PlaylistExpander, PlaylistFile and AudioItem behaviour that the screens and
 * AudioService depend on, using AudioServiceTest.threeTracks as the shared fixture. It covers
 * track type parsing, matching by value against identity, next and previous under each repeat
 * mode, and the play order shuffle makes. It also covers saving and loading a playlist file in the
 * app's private files, with missing, broken and cancelled files, and an item's round trip through
 * a Parcel. Each test builds its own playlists, so no state passes between tests.
 */
package com.garberex.yegorcreedsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/** The Playlist and AudioItem rules the screens and AudioService rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void buildsItemsFromTheArraysAndTellsTheTracksApart() {
        Playlist playlist = AudioServiceTest.threeTracks("Audio557387");
        // audioFolder holds the id given first to the expander.
        assertEquals("Audio557387", playlist.audioFolder);
        assertEquals(3, playlist.size());
        // Kept so the same track can be looked up by value in a rebuilt list.
        AudioItem url = playlist.getItem(2);

        // Words, and the type taken from the uri when a list has no types.
        assertEquals(AudioItem.TrackType.STREAM, AudioItem.TrackType.parse(" Stream ", "x"));
        assertEquals(AudioItem.TrackType.URL, AudioItem.TrackType.parse(null, "https://localhost/a.mp3"));
        assertEquals(AudioItem.TrackType.FILE, AudioItem.TrackType.parse("", "/sdcard/a.mp3"));
        assertEquals(AudioItem.TrackType.ASSET, AudioItem.TrackType.parse("", "a.mp3"));
        // An unknown word throws rather than falling back on the uri.
        assertThrows(IllegalArgumentException.class, () -> AudioItem.TrackType.parse("radio", "a.mp3"));

        // A rebuilt list is the same playlist but new objects; items are found by value.
        Playlist rebuilt = AudioServiceTest.threeTracks("Audio557387");
        assertTrue(playlist.matches(rebuilt) && !playlist.isSameInstance(rebuilt));
        // Another id means no match, even with identical tracks.
        assertFalse(playlist.matches(AudioServiceTest.threeTracks("Audio557388")));
        assertEquals(2, rebuilt.indexOf(url));
        assertEquals(1, rebuilt.indexOfUri(playlist.getItemUri(1)));
        assertTrue(AudioItem.areSame(url, rebuilt.getItem(2)));
        assertFalse(AudioItem.areSame(null, url) || url.matches(null));
        // Empty items never match, not even each other.
        assertFalse(AudioItem.empty().matches(AudioItem.empty()));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = AudioServiceTest.threeTracks("Audio557387");
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // With repeat off, next fails at the last track for either reason and leaves the index at
        // 2.
        assertFalse(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK a completed track stays in place, while a manual next moves on and wraps
        // from 2 to 0.
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS lets previous wrap from 0 to 2; with repeat off it fails at 0.
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
        // An index outside the list (7 of three tracks) is stored as -1.
        playlist.setCurrentIndex(7);
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void shufflingMakesAPlayOrderFromTheCurrentTrackAndKeepsTheList() {
        String[] files = new String[12];
        for (int i = 0; i < files.length; i++) {
            files[i] = "track" + i + ".mp3";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "music/list");
        // Null descriptions and types, so each type comes from its uri and all twelve are assets.
        Playlist playlist = expander.addTracks(files, files, null, null).build();
        Playlist other = new Playlist.PlaylistExpander("id", "music/list")
                .addTracks(files, files, null, null).build();
        assertTrue(playlist.isSameOrder(other));

        playlist.setCurrentIndex(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Only the play order changes: item 0 is still track0.mp3.
        playlist.shuffle();
        assertTrue(playlist.isSameOrder(playlist));
        assertFalse(playlist.isSameOrder(other));
        assertEquals("track0.mp3", playlist.getItem(0).uri);
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        // With repeat off, following COMPLETED from the current track visits every track once: add
        // fails on any repeat, and the loop ends after twelve distinct indices.
        while (playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(12, played.size());
    }

    @Test
    public void playlistFileSavesLoadsAndReportsMissingBadAndCancelledFiles() throws IOException {
        Playlist playlist = AudioServiceTest.threeTracks("Audio557387");
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        // Shuffle and repeat modes plus a current index are set, so the file must keep order, mode
        // and index.
        playlist.shuffle();
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFile(playlist).save(app, "test_playlist.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "test_playlist.json");
        // lastModified is stamped at save time, so it is no earlier than the time taken just
        // before.
        assertTrue(file.lastModified >= before);
        Playlist loaded = file.readPlaylist(app);
        assertNotSame(playlist, loaded);
        assertTrue(loaded.matches(playlist) && loaded.isSameOrder(playlist));
        assertEquals("Audio557387", loaded.audioFolder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(AudioItem.areSame(playlist.getItem(2), loaded.getItem(2)));

        assertThrows(FileNotFoundException.class, () -> new Playlist.PlaylistFile().load(app, "none.json"));
        try (OutputStream out = app.openFileOutput("bad.json", 0)) {
            // A truncated object: load reads it without throwing but marks the file failed.
            out.write("{\"id\":".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistFile bad = new Playlist.PlaylistFile();
        bad.load(app, "bad.json");
        assertTrue(bad.isFailed());
        Playlist.PlaylistFile cancelled = new Playlist.PlaylistFile();
        // Marked CANCELLED before loading, the file still loads without throwing, but reading a
        // playlist from it throws.
        cancelled.state = Playlist.PlaylistFile.FileState.CANCELLED;
        cancelled.load(app, "test_playlist.json");
        assertThrows(IOException.class, () -> cancelled.readPlaylist(app));
    }

    @Test
    public void cancelledExpanderBuildsNothingAndItemsSurviveAParcel() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name")
                .addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"d"}, new String[] {"asset"});
        // Cancelling before build makes build return null instead of a playlist.
        expander.cancel();
        assertNull(expander.build());

        AudioItem item = AudioServiceTest.threeTracks("x").getItem(1);
        // year is set by hand so the round trip is checked for it as well.
        item.year = "2019";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // The read must start from position 0, and the class loader has to find AudioItem to
        // rebuild it.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertTrue(copy.matches(item));
        assertEquals("2019", copy.year);
        // Item 1 was declared with the word "file", and its type survives the parcel.
        assertEquals(AudioItem.TrackType.FILE, copy.trackType);
    }
}
