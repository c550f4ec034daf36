/*
 * Models a playlist track and the kind of source it comes from, and carries it between components
 * as a Parcelable. The TrackType enum turns a types-array word into a type, or guesses the type
 * from the uri when the word is blank. Screens and the player ask the item what it is (asset,
 * downloadable, shareable) rather than looking at its uri themselves. Two items count as the same
 * track when their uri, title and type agree.
 */
package com.garberex.yegorcreedsongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset file name (relative to the playlist's audio
 * folder), a file path, or a web URL; the track type says which.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of a track, written as a plain word in the screens' track-types arrays:
     * {@code asset} (a file bundled in the app's assets, under the playlist's audio folder),
     * {@code file} (a file on the device), {@code url} (a file on the web, which can be
     * downloaded) and {@code stream} (a live stream on the web).
     */
    public enum TrackType {
        /**
         * The word is matched without regard to case, so "Asset" and "ASSET" also give ASSET.
         */
        ASSET("asset"),
        FILE("file"),
        URL("url"),
        STREAM("stream");

        /** The word used in the track-types arrays and the playlist files. */
        public final String word;

        TrackType(String word) {
            this.word = word;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * The type that a types-array word names. A missing or blank word (a playlist may list no
         * types at all) is taken from the uri: web addresses are url tracks, absolute paths and
         * file: uris are files, other names are assets.
         *
         * @throws IllegalArgumentException for a word that names no type
         */
        public static TrackType parse(String word, String uri) {
            if (word == null || word.trim().isEmpty()) {
                if (uri != null && (uri.startsWith("http://") || uri.startsWith("https://"))) {
                    return URL;
                }
                if (uri != null && (uri.startsWith("/") || uri.startsWith("file:"))) {
                    return FILE;
                }
                return ASSET;
            }
            // Surrounding spaces are ignored, so " url " gives URL.
            String trimmed = word.trim();
            for (TrackType type : values()) {
                if (type.word.equalsIgnoreCase(trimmed)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + word);
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    /**
     * artist, album and year start out null and are set directly on the fields.
     */
    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** The item that stands for "no track": it matches no item, itself included. */
    public static AudioItem empty() {
        // Because the uri is null, matches() is false for this item against anything, itself
        // included.
        return new AudioItem(null, "", "", TrackType.ASSET);
    }

    /** A file bundled in the app's assets. */
    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** The asset path of a bundled track: uri inside the playlist's audio folder, if it has one. */
    public String getAssetPath(String folder) {
        // With folder "audio" and uri "a.mp3" this gives "audio/a.mp3". A null or empty folder
        // gives "a.mp3".
        return folder != null && !folder.isEmpty() ? folder + "/" + uri : uri;
    }

    /** A web file, which can be downloaded into the cache; live streams cannot. */
    public boolean isDownloadable() {
        return trackType == TrackType.URL;
    }

    /** The uri is a web address worth sharing: url tracks and live streams. */
    public boolean hasShareableUri() {
        return trackType == TrackType.URL || trackType == TrackType.STREAM;
    }

    /** The same track: same uri, title and type. */
    public boolean matches(AudioItem other) {
        // Description, artist, album and year are ignored. Two null titles count as equal, but a
        // null uri never matches.
        return other != null && uri != null && uri.equals(other.uri)
                && (title == null ? other.title == null : title.equals(other.title))
                && trackType == other.trackType;
    }

    /** Null-safe form of {@link #matches}: false when either item is null. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel field for field. The type
        // is written by constant name, and null is kept as null.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(trackType != null ? trackType.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first three reads fill uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            // valueOf throws for a name that is not a current constant.
            item.trackType = type != null ? TrackType.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
