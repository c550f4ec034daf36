/*
 * Models a screen's track list with a current position and shuffle and repeat rules, plus two
 * helpers. PlaylistExpander turns parallel string arrays into a Playlist. PlaylistFile saves a
 * Playlist as JSON in app-private storage and loads it back through an expander. Navigation works
 * on a play order, which is an array of list indices: the identity while sequential, and a stored
 * random permutation while shuffling. next and previous move through that array, while
 * currentIndex always holds a list index. Only build adds items, so a stored order stays valid as
 * long as its length matches the list.
 */
package com.garberex.yegorcreedsongs;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks, built from its four parallel string arrays (files, titles,
 * descriptions, track types). The screen and AudioService share one instance: both move its
 * current index and the service keeps its player state.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the list moves on: the user asked for the next track, or the last one ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** How a list with live streams is expanded: by its playlist manager, on its own. */
    public enum ExpandMode { AUTOMATIC }

    /** The screen's class name. */
    public String id;
    /** "&lt;audio folder&gt;/&lt;playlist name&gt;". */
    public String name;
    /** Folder under assets holding the list's bundled tracks: the part of the name before '/'. */
    public String audioFolder = "";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** The arrays the list was built from, entry i of each describing track i. */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;
    ExpandMode expandMode = ExpandMode.AUTOMATIC;

    /**
     * Filled by PlaylistExpander.build with one entry per file; indices into this list are the
     * list indices used throughout.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Kept at -1 or a list index by setCurrentIndex; next, previous and the file loader set it
     * from the play order.
     */
    private int currentIndex = -1;
    /** Play order while shuffling (list indices); null until the list is first shuffled. */
    private int[] order;

    /**
     * Left empty; build fills the fields and the items.
     */
    Playlist() {
    }

    /**
     * True when the types array lists a live stream for one of the files: such a list is built by
     * its playlist manager. A list with no types at all has no streams.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        // Stops at the shorter array, so a type without a file, or a file without a type, is never
        // checked.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i], files[i]).isLiveStream()) {
                return true;
            }
        }
        return false;
    }

    /** Nothing needs setting up before lists are compared; the screens call it first. */
    public static void prepare() {
    }

    /** The same playlist (same id), whether or not it is the same object. */
    public boolean matches(Playlist other) {
        // Compares ids only. Two lists built for the same screen match even when their tracks or
        // order differ, and a list with a null id matches nothing, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** This very object. */
    public boolean isSameInstance(Object other) {
        return this == other;
    }

    /** The same tracks in the same play order; always true for this object itself. */
    public boolean isSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        // Lists of different sizes can never play the same sequence.
        if (other == null || other.size() != size()) {
            return false;
        }
        // Each side is walked in its own play order, so the same tracks shuffled differently
        // compare unequal. While a list is shuffling without an order, this call creates one as a
        // side effect.
        int[] mine = playOrder();
        int[] theirs = other.playOrder();
        for (int i = 0; i < mine.length; i++) {
            String uri = items.get(mine[i]).uri;
            // Compares uris only, with two nulls counting as equal; titles and types are ignored.
            if (uri == null ? other.items.get(theirs[i]).uri != null
                    : !uri.equals(other.items.get(theirs[i]).uri)) {
                return false;
            }
        }
        return true;
    }

    public int size() {
        return items.size();
    }

    /** The item at a list index, or null outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the item at a list index (its cache key), or null outside the list. */
    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, so a call with -1 returns false even when nothing is
        // selected.
        return index != -1 && index == currentIndex;
    }

    /** The current list index, -1 for none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Sets the current index; an index outside the list means none (-1). */
    public void setCurrentIndex(int index) {
        // With 3 items, both 3 and -5 become -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /** First index of an item that matches the given one, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /** First index of an item with the given uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri finds nothing, even when an item's uri is also null.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. When the last track ended, ONE_TRACK stays on it; at
     * the end of the list OFF stops there and the other modes start again from the top.
     *
     * @return true when the current index names a track to play
     */
    public boolean next(AdvanceReason reason) {
        // An empty list clears the selection, so later calls see no current track.
        if (items.isEmpty()) {
            currentIndex = -1;
            return false;
        }
        // Repeat-one only holds for a track that ended; a manual next moves on as usual.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        int[] play = playOrder();
        // With no current track, positionOf gives -1, so position + 1 is 0 and the first entry of
        // the play order is chosen.
        int position = positionOf(play, currentIndex);
        // Example: with play order [2,0,1] and current 0 at position 1, next picks 1. From 1, at
        // position 2, the end is reached.
        if (position + 1 < play.length) {
            currentIndex = play[position + 1];
            return true;
        }
        // At the end with repeat off, the index stays on the last track and false tells the caller
        // to stop.
        if (repeatMode == RepeatMode.OFF) {
            return false;
        }
        // ALL_TRACKS wraps here, and so does ONE_TRACK on a manual advance.
        currentIndex = play[0];
        return true;
    }

    /**
     * Moves to the previous track in play order; from the first track it goes to the last one
     * unless repeat is off.
     *
     * @return true when the current index names a track to play
     */
    public boolean previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
            return false;
        }
        int[] play = playOrder();
        int position = positionOf(play, currentIndex);
        // Example: with play order [2,0,1], current 1 is at position 2 and moves back to 0.
        if (position > 0) {
            currentIndex = play[position - 1];
        } else if (position == -1 || repeatMode != RepeatMode.OFF) {
            currentIndex = play[position == -1 ? 0 : play.length - 1];
        } else {
            // Repeat is off and the first track is current: the index is left unchanged.
            return false;
        }
        return true;
    }

    /**
     * Makes a new random play order that starts with the current track. The list itself (what
     * the screen shows) keeps its order.
     */
    public void shuffle() {
        // Starts from the identity order 0..n-1; an empty list gives an empty order.
        int n = items.size();
        int[] shuffled = new int[n];
        for (int i = 0; i < n; i++) {
            shuffled[i] = i;
        }
        Random random = new Random();
        // Fisher–Yates: each step swaps slot i with a random slot at or below it, which gives
        // every order the same chance.
        for (int i = n - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = shuffled[i];
            shuffled[i] = shuffled[j];
            shuffled[j] = swap;
        }
        // The current track is swapped into the first slot so that it keeps playing and the rest
        // follow it. Example: [3,1,0,2] with current 0 at position 2 becomes [0,1,3,2]. With no
        // current track, or when it is already first, nothing moves.
        int position = positionOf(shuffled, currentIndex);
        if (position > 0) {
            shuffled[position] = shuffled[0];
            shuffled[0] = currentIndex;
        }
        order = shuffled;
    }

    /** List indices in the order they play: shuffled while shuffling, else the list order. */
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A missing order, or one whose length no longer matches the list, is rebuilt by a
            // fresh shuffle, which also moves the current track to the front.
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            return order;
        }
        // The sequential order is rebuilt on every call. The stored shuffle order is left
        // untouched, so it is reused when shuffle mode is turned back on.
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    /**
     * Linear search; -1 when the index is absent, which callers treat as having no current track.
     */
    private static int positionOf(int[] play, int index) {
        for (int i = 0; i < play.length; i++) {
            if (play[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a Playlist. Screens name it and fill it from their resource arrays; the playlist
     * managers fill it from the arrays on their worker thread and may cancel it from the main
     * thread.
     */
    public static class PlaylistExpander {
        private enum Stage { PENDING, RUNNING, DONE }

        /** "&lt;audio folder&gt;/&lt;playlist name&gt;". */
        public String name;
        /** The id of the playlist: the class name of the screen that owns it. */
        public String ownerClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;

        /**
         * Both fields are volatile, so a cancel from one thread and the stage written by the
         * building thread are seen by the other without locking.
         */
        private volatile boolean cancelled;
        private volatile Stage stage = Stage.PENDING;

        /** An empty expander for a screen, which names it and may add its resource arrays. */
        public PlaylistExpander(Context context) {
        }

        /** An expander for the playlist with this id and name. */
        public PlaylistExpander(String id, String name) {
            this.ownerClassName = id;
            this.name = name;
        }

        /** Adds the tracks of four parallel string-array resources. */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        /**
         * Adds tracks after those already set: entry i of each array describes one track. Missing
         * entries (a short or empty array) are left null.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // Both counts come from the files arrays, and the other three arrays are cut or padded
            // with nulls to match, so all four stay the same length. Example: with 2 files held,
            // adding 3 files and 1 title gives titles [t0, t1, new, null, null].
            int had = this.files != null ? this.files.length : 0;
            int added = files != null ? files.length : 0;
            this.files = append(this.files, had, files, added);
            this.titles = append(this.titles, had, titles, added);
            this.descriptions = append(this.descriptions, had, descriptions, added);
            this.trackTypes = append(this.trackTypes, had, trackTypes, added);
            return this;
        }

        /**
         * Always returns a new array of had + added entries; at() supplies null for a null source
         * or for any index past its end.
         */
        private static String[] append(String[] old, int had, String[] more, int added) {
            String[] result = new String[had + added];
            for (int i = 0; i < had; i++) {
                result[i] = at(old, i);
            }
            for (int i = 0; i < added; i++) {
                result[had + i] = at(more, i);
            }
            return result;
        }

        private static String at(String[] array, int i) {
            return array != null && i < array.length ? array[i] : null;
        }

        /**
         * Makes the playlist, one item per file. Returns null when cancelled.
         *
         * @throws IllegalArgumentException for a track type word that names no type
         */
        public Playlist build() {
            // Marks the build as running for isRunning; the finally block sets DONE on every exit,
            // including a cancel or a bad type word.
            stage = Stage.RUNNING;
            try {
                Playlist playlist = new Playlist();
                playlist.id = ownerClassName;
                playlist.name = name;
                // The folder is the text before the last '/', not the first: "music/live/set"
                // gives "music/live". A name with no slash, or one that starts with '/', gives "".
                int slash = name != null ? name.lastIndexOf('/') : -1;
                playlist.audioFolder = slash > 0 ? name.substring(0, slash) : "";
                playlist.expandMode = expandMode;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                // The arrays are handed over by reference, so later changes to the expander's
                // arrays show in the playlist's fields.
                playlist.files = files;
                playlist.titles = titles;
                playlist.descriptions = descriptions;
                playlist.trackTypes = trackTypes;
                // Tracks are counted from files alone; a title, description or type missing for a
                // file becomes null through at().
                int count = files != null ? files.length : 0;
                for (int i = 0; i < count; i++) {
                    // Checked before each item, so a cancel from another thread stops the loop
                    // quickly; the check after the loop catches a cancel made after the last item.
                    if (cancelled) {
                        return null;
                    }
                    String uri = files[i];
                    playlist.items.add(new AudioItem(uri, at(titles, i), at(descriptions, i),
                            AudioItem.TrackType.parse(at(trackTypes, i), uri)));
                }
                return cancelled ? null : playlist;
            } finally {
                stage = Stage.DONE;
            }
        }

        /** May be called from another thread; a build in progress stops and returns null. */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return stage == Stage.RUNNING;
        }

        /** Not built yet. */
        public boolean isPending() {
            return stage == Stage.PENDING;
        }
    }

    /**
     * A playlist file in the app's files, as JSON: one task loads it (then readPlaylist makes the
     * Playlist) or saves the playlist given to the constructor. The state may be set to
     * CANCELLED from another thread, which stops a load.
     */
    public static class PlaylistFile {
        public enum FileState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        private static final String LAST_MODIFIED = "lastModified";

        public volatile FileState state = FileState.PENDING;
        /** When the loaded file was saved (ms since the epoch). */
        public long lastModified;

        private final Playlist playlist;
        /**
         * Set by load once the text parses as JSON, even if lastModified is then missing;
         * readPlaylist cannot run without it.
         */
        private JSONObject json;

        /** A task that loads a file. */
        public PlaylistFile() {
            this(null);
        }

        /** A task that saves this playlist. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. Unreadable JSON leaves the task failed; a cancel leaves it cancelled.
         *
         * @throws FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws FileNotFoundException, IOException {
            // A task cancelled before it starts does nothing and stays CANCELLED.
            if (state == FileState.CANCELLED) {
                return;
            }
            state = FileState.LOADING;
            StringBuilder text = new StringBuilder();
            try (Reader reader = new InputStreamReader(context.openFileInput(filename),
                    StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    // A cancel seen mid-read returns at once, leaving the state CANCELLED and json
                    // unset.
                    if (state == FileState.CANCELLED) {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
            } catch (IOException e) {
                end(FileState.FAILED);
                throw e;
            }
            // Text that is not JSON, or that has no lastModified, ends as FAILED without an
            // exception, so callers must check isFailed after load returns.
            try {
                json = new JSONObject(text.toString());
                lastModified = json.getLong(LAST_MODIFIED);
                end(FileState.DONE);
            } catch (JSONException e) {
                end(FileState.FAILED);
            }
        }

        /** The playlist of the loaded file. */
        public Playlist readPlaylist(Context context) throws IOException {
            if (json == null) {
                throw new IOException("No playlist file loaded");
            }
            try {
                // optString with a null fallback gives null for a missing id or name; save leaves
                // these keys out when they were null.
                PlaylistExpander expander = new PlaylistExpander(
                        json.optString("id", null), json.optString("name", null));
                // The three modes are required. A missing key raises JSONException and an unknown
                // name raises IllegalArgumentException from valueOf, and both become an
                // IOException below.
                expander.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                expander.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                expander.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // The array keys are optional: save drops a key whose array was null, because put
                // with a null value removes it, and strings turns a missing key back into null.
                expander.files = strings(json.optJSONArray("files"));
                expander.titles = strings(json.optJSONArray("titles"));
                expander.descriptions = strings(json.optJSONArray("descriptions"));
                expander.trackTypes = strings(json.optJSONArray("trackTypes"));
                // Runs on the caller's thread. This expander is never cancelled, so build returns
                // a playlist unless a type word fails to parse.
                Playlist result = expander.build();
                // The key is required; an index outside the rebuilt list becomes -1 through
                // setCurrentIndex.
                result.setCurrentIndex(json.getInt("currentIndex"));
                JSONArray order = json.optJSONArray("order");
                // A saved order is kept only when its length matches the item count; otherwise it
                // stays null and the first shuffle makes a new one.
                if (order != null && order.length() == result.size()) {
                    result.order = new int[order.length()];
                    for (int i = 0; i < order.length(); i++) {
                        result.order[i] = order.getInt(i);
                    }
                }
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Bad playlist file", e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the time now. */
        public void save(Context context, String filename) throws IOException {
            state = FileState.SAVING;
            try {
                JSONObject out = new JSONObject();
                // Stamped at save time; load reads it back into lastModified, and a file without
                // it fails to load.
                out.put(LAST_MODIFIED, System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("expandMode", playlist.expandMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                // The position and the shuffle order are saved with the arrays, so a load restores
                // the same track and the same play sequence.
                out.put("currentIndex", playlist.currentIndex);
                out.put("files", json(playlist.files));
                out.put("titles", json(playlist.titles));
                out.put("descriptions", json(playlist.descriptions));
                out.put("trackTypes", json(playlist.trackTypes));
                // Written only after a shuffle has made an order; readPlaylist keeps it only if
                // its length still fits the list.
                if (playlist.order != null) {
                    JSONArray order = new JSONArray();
                    for (int index : playlist.order) {
                        order.put(index);
                    }
                    out.put("order", order);
                }
                // MODE_PRIVATE replaces any earlier file of the same name.
                try (OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                end(FileState.DONE);
            } catch (JSONException e) {
                end(FileState.FAILED);
                throw new IOException("Playlist cannot be written", e);
            } catch (IOException e) {
                end(FileState.FAILED);
                throw e;
            }
        }

        /** Keeps a cancel made from another thread. */
        private synchronized void end(FileState end) {
            if (state != FileState.CANCELLED) {
                state = end;
            }
        }

        private static JSONArray json(String[] array) {
            if (array == null) {
                return null;
            }
            JSONArray result = new JSONArray();
            for (String s : array) {
                // Null entries become JSON null so that positions are kept and strings can turn
                // them back into null.
                result.put(s != null ? s : JSONObject.NULL);
            }
            return result;
        }

        private static String[] strings(JSONArray array) throws JSONException {
            if (array == null) {
                return null;
            }
            String[] result = new String[array.length()];
            for (int i = 0; i < result.length; i++) {
                // The isNull check makes JSON null come back as null rather than the text "null".
                result[i] = array.isNull(i) ? null : array.getString(i);
            }
            return result;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /** Ended without a usable file (and without an exception, or after one). */
        public boolean isFailed() {
            return state == FileState.FAILED;
        }

        /** Loading, or a load task not started yet. */
        public boolean isLoading() {
            // Whether a pending task loads or saves depends on the constructor: no playlist means
            // a load.
            return state == FileState.LOADING || (state == FileState.PENDING && playlist == null);
        }

        /** Saving, or a save task not started yet. */
        public boolean isSaving() {
            return state == FileState.SAVING || (state == FileState.PENDING && playlist != null);
        }
    }
}
