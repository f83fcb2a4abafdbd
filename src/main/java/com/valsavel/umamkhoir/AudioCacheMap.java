/*
 * Holds the download state of each track, keyed by URL, behind a lock on the entry map, and turns
 * changes into callbacks on statusCallback. Each mutator gets or creates its entry through obtain
 * under the lock, notes whether anything changed, and calls out only after releasing the lock, so
 * a listener can call back into the map without deadlock. Loading and saving use putItem and
 * copyItems, which fire no callbacks, and mergeFrom combines two maps. The static directory, set
 * by init, is shared by all maps and feeds buildPath.
 */
package com.valsavel.umamkhoir;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Cache items by URL. Every change to an item is reported to statusCallback; deletions of files
 * the map performs itself are reported to deleteListener. Items may be read and changed from
 * worker threads, so access to the entries is synchronized. Callbacks run outside the lock.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String from, String to, boolean result);
    }

    /**
     * A shared map without listeners, stands for "no map chosen yet".
     */
    public static final AudioCacheMap DEFAULT = new AudioCacheMap(null);

    /**
     * The folder downloads go to, set from a Context by init.
     */
    private static volatile String directory = "";

    /**
     * Public and reassignable; notifyChanged reads it once into a local, so swapping it from
     * another thread cannot break between the null check and the call.
     */
    public StatusCallback statusCallback;
    public DeleteListener deleteListener;

    /**
     * Also serves as the lock object for every access to the entries.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Sets the download folder: "audio" in the app's external files, or in its internal files when
     * external storage is not available.
     */
    static void init(Context context) {
        File dir = context.getExternalFilesDir("audio");
        if (null == dir) {
            dir = new File(context.getFilesDir(), "audio");
        }
        directory = dir.getAbsolutePath();
    }

    public boolean hasEntry(String key) {
        synchronized (items) {
            return items.containsKey(key);
        }
    }

    /**
     * CacheItem.empty() when there is no entry for key.
     */
    public CacheItem getItem(String key) {
        synchronized (items) {
            CacheItem item = items.get(key);
            return (null != item) ? item : CacheItem.empty();
        }
    }

    public CacheItem.CacheItemState getState(String key) {
        return getItem(key).state;
    }

    /**
     * Creates the entry when missing and always reports the state to statusCallback.
     */
    public void setState(String key, CacheItem.CacheItemState state) {
        synchronized (items) {
            // Reports even when the state is unchanged, unlike the setters below.
            obtain(key).state = state;
        }
        notifyChanged(key, state);
    }

    /**
     * Marks the item's file as cached or not; a change is reported with the item's state.
     */
    public void setFlag(String key, boolean isFlagged) {
        CacheItem.CacheItemState state = null;
        synchronized (items) {
            CacheItem item = obtain(key);
            // Only a real change is reported, and the state to report is captured under the lock
            // so the callback gets a consistent value.
            if (item.marked != isFlagged) {
                item.marked = isFlagged;
                state = item.state;
            }
        }
        if (null != state) {
            notifyChanged(key, state);
        }
    }

    public void setProgress(String key, int progress) {
        CacheItem.CacheItemState state = null;
        synchronized (items) {
            CacheItem item = obtain(key);
            if (item.progress != progress) {
                item.progress = progress;
                state = item.state;
            }
        }
        if (null != state) {
            notifyChanged(key, state);
        }
    }

    /**
     * True when the item's file is marked as cached.
     */
    public boolean isCached(String key) {
        return getItem(key).marked;
    }

    /**
     * "" when there is no entry.
     */
    public String getPath(String key) {
        return getItem(key).filePath;
    }

    public void setPath(String key, String path) {
        CacheItem.CacheItemState state = null;
        synchronized (items) {
            CacheItem item = obtain(key);
            // path is the receiver of equals, so it must not be null; a null stored path simply
            // counts as a change.
            if (!path.equals(item.filePath)) {
                item.filePath = path;
                state = item.state;
            }
        }
        if (null != state) {
            notifyChanged(key, state);
        }
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * The cache directory plus the file name taken from the URL, for example
     * ".../audio/track.mp3" for "http://example.com/files/track.mp3?x=1".
     */
    public String buildPath(String uri) {
        return new File(getDirectory(), URLUtil.guessFileName(uri, null, null)).getAbsolutePath();
    }

    /**
     * Adds copies of the other map's entries that this map lacks, and takes the other's entry
     * where only the other's file is cached. Where both hold a cached file under different paths,
     * this map's file is kept and the other's copy is deleted; that deletion is reported to
     * deleteListener.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems = other.copyItems();
        Map<String, String> duplicates = new HashMap<>();
        synchronized (items) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                String key = entry.getKey();
                CacheItem theirs = entry.getValue();
                CacheItem mine = items.get(key);
                // Takes the other map's entry when this map has none, or when only theirs is
                // cached; for example, mine unmarked and theirs marked at /b/x.mp3 leaves this map
                // pointing to /b/x.mp3.
                if (null == mine || (!mine.marked && theirs.marked)) {
                    // theirs is already a copy made by copyItems, so the two maps never share an
                    // item object.
                    items.put(key, theirs);
                } else if (mine.marked && theirs.marked && !mine.filePath.equals(theirs.filePath)
                        && new File(mine.filePath).exists()) {
                    // When both are cached at different paths and mine still exists on disk, their
                    // file is queued for deletion; if mine's file is gone, nothing changes and
                    // mine is kept.
                    duplicates.put(key, theirs.filePath);
                }
            }
        }
        // Files are deleted after the lock is released; for example, mine at /a/x.mp3 and theirs
        // at /b/x.mp3 deletes /b/x.mp3 and calls onFileDeleted(key, "/b/x.mp3", result).
        for (Map.Entry<String, String> duplicate : duplicates.entrySet()) {
            File file = new File(duplicate.getValue());
            if (file.exists()) {
                boolean result = file.delete();
                DeleteListener listener = deleteListener;
                if (null != listener) {
                    listener.onFileDeleted(duplicate.getKey(), duplicate.getValue(), result);
                }
            }
        }
    }

    /**
     * Copies of all entries, for writing the map to a file.
     */
    Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copy = new HashMap<>();
        synchronized (items) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                copy.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
        return copy;
    }

    /**
     * Stores an item read from a file, without reporting it.
     */
    void putItem(String key, CacheItem item) {
        synchronized (items) {
            items.put(key, item);
        }
    }

    /**
     * The caller must hold the lock on items; a new entry starts with CacheItem's default values.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (null == item) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyChanged(String key, CacheItem.CacheItemState state) {
        StatusCallback callback = statusCallback;
        if (null != callback) {
            callback.onStatusChanged(key, state);
        }
    }
}
