/*
 * Holds one CacheItem per track key in an insertion-ordered map guarded by the map's own monitor.
 * Callers change entries through setState, setFilePath, setPinned and setProgress, and read them
 * back as copies. Listeners are volatile fields called outside the lock. write and read store
 * entries in a versioned binary form that the loader thread parses.
 */
package com.garberex.yegorcreedsongs;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by key (the track's URI). Shared between AudioCacheService and its
 * loader, saver and updater threads, so every access is synchronized. Downloads go to
 * getDirectory() in the app's files.
 */
public class AudioCacheMap {

    /** Told when a cached file was deleted. */
    public interface CacheMapListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /** Shared empty map; AudioCacheService never attaches its listeners to it. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Written first; read rejects any other value with an IOException.
     */
    private static final int FORMAT_VERSION = 1;

    /**
     * volatile lets other threads see a listener that was set without taking the lock.
     */
    volatile CacheMapListener cacheMapListener;
    volatile CacheLoader.AudioCacheListener audioCacheListener;

    /**
     * Insertion order is kept, so write emits entries in the order they were first added; guarded
     * by this.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(CacheMapListener listener) {
        cacheMapListener = listener;
    }

    /** Copies the other map's entries into this one; theirs replace entries with the same key. */
    void mergeFrom(AudioCacheMap other) {
        // Entries are copied under other's monitor and added under this one, so both monitors are
        // never held together; two maps merging into each other cannot deadlock.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet())
                copies.put(e.getKey(), e.getValue().copy());
        }
        synchronized (this) {
            // An existing key keeps its position in the insertion order; only its value is
            // replaced.
            items.putAll(copies);
        }
    }

    synchronized boolean isInCache(String key) {
        return items.containsKey(key);
    }

    /** The entry's file was downloaded: pinned, or DOWNLOADED and not yet pinned. */
    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && (item.pinned || item.state == CacheItem.CacheState.DOWNLOADED);
    }

    /**
     * The absolute path of a key's file, or of a CacheItem.fileName (a name in getDirectory() or
     * an absolute path); "" for none.
     */
    synchronized String getFilePath(String keyOrFileName) {
        // The argument is tried as a key first; otherwise it is the name itself, so "a.mp3" gives
        // getDirectory()/a.mp3.
        CacheItem item = items.get(keyOrFileName);
        String name = item != null ? item.fileName : keyOrFileName;
        if (name == null || name.length() == 0)
            return "";
        return new File(name).isAbsolute() ? name : new File(getDirectory(), name).getAbsolutePath();
    }

    /** A path in getDirectory() for the key's download: its hash and its URI's last segment. */
    String createFilePath(String key) {
        // The result is null for a URI without a path; then the name is only the hash.
        String segment = Uri.parse(key).getLastPathSegment();
        // toHexString prints negative hashes unsigned, so the name never starts with '-'.
        String name = Integer.toHexString(key.hashCode());
        if (segment != null && segment.length() > 0)
            name += "_" + segment.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /** Sets the key's file; a path in getDirectory() is kept as its name. */
    synchronized void setFilePath(String key, String path) {
        File file = new File(path);
        String directory = getDirectory();
        // A path from createFilePath has getDirectory() as its parent, so only its name is stored,
        // and getFilePath rebuilds it. Missing entries are created.
        entry(key).fileName = directory.equals(file.getParent()) ? file.getName() : path;
    }

    String getDirectory() {
        // Not synchronized because it reads no map state; it is rebuilt on every call.
        return new File(AndromoApplication.getAppContext().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** Sets the state, adding the entry if it is new, and tells audioCacheListener. */
    void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            entry(key).state = state;
        }
        // Read once so a concurrent change cannot null it between the check and the call; the
        // listener runs without this monitor held.
        CacheLoader.AudioCacheListener listener = audioCacheListener;
        if (listener != null)
            listener.onStatusChanged(key, state);
    }

    synchronized void setPinned(String key, boolean pinned) {
        CacheItem item = items.get(key);
        // Unlike setState, an unknown key is ignored rather than added.
        if (item != null)
            item.pinned = pinned;
    }

    synchronized void setProgress(String key, int progress) {
        CacheItem item = items.get(key);
        if (item != null)
            item.progress = progress;
    }

    /** A copy of the key's entry; CacheItem.empty() for an unknown key. */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * Callers must hold this monitor; every caller is synchronized.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    /** Writes the entries: key, file name, state, pinned, position. */
    synchronized void write(OutputStream out) throws IOException {
        // The stream is not closed, so the caller still owns it.
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(FORMAT_VERSION);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            // writeUTF throws UTFDataFormatException for strings over 65535 encoded bytes.
            data.writeUTF(e.getKey());
            data.writeUTF(item.fileName);
            data.writeUTF(item.state.name());
            data.writeBoolean(item.pinned);
            data.writeInt(item.progress);
        }
        // Flushes the underlying stream, since the wrapper is left open.
        data.flush();
    }

    /**
     * Reads what write wrote into a new map without listeners. An unknown state name throws
     * IllegalArgumentException.
     */
    static AudioCacheMap read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        if (data.readInt() != FORMAT_VERSION)
            throw new IOException("Unknown audio cache format");
        // No lock is needed while the new map is not yet visible to other threads.
        AudioCacheMap map = new AudioCacheMap(null);
        // A count of zero or less yields an empty map.
        for (int count = data.readInt(); count > 0; count--) {
            String key = data.readUTF();
            CacheItem item = CacheItem.empty();
            item.fileName = data.readUTF();
            item.state = CacheItem.CacheState.valueOf(data.readUTF());
            item.pinned = data.readBoolean();
            item.progress = data.readInt();
            // A repeated key replaces the earlier entry.
            map.items.put(key, item);
        }
        return map;
    }
}
