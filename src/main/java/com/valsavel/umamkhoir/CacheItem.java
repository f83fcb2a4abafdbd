/*
 * Holds one cache entry per audio URL. It keeps the download and playback state, the file location
 * and whether that file is complete, and a saved playback position. A copy constructor lets
 * callers take an entry's values without sharing the object.
 */
package com.valsavel.umamkhoir;

/**
 * One entry of an AudioCacheMap: the state of an audio URL, whether its file is cached, where the
 * file is and the stored playback progress.
 */
public class CacheItem {

    public enum CacheItemState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * All four fields are public or package-visible, so callers that get this shared instance must
     * leave them unchanged.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * True while the file at filePath holds the complete download.
     */
    public boolean marked;
    public CacheItemState state = CacheItemState.NONE;
    public String filePath = "";
    /**
     * Stored playback position of the item.
     */
    int progress;

    CacheItem() {
    }

    /**
     * Copies field by field, so later changes to the copy do not reach the source entry.
     */
    CacheItem(CacheItem other) {
        marked = other.marked;
        state = other.state;
        filePath = other.filePath;
        progress = other.progress;
    }

    /**
     * The shared item returned for URLs without an entry: not marked, state NONE, no path. It is
     * only read, never changed.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
