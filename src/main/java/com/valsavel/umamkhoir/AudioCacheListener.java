package com.valsavel.umamkhoir;

/**
 * Implemented by the audio cache service; a screen holds one while it uses the cache.
 */
public interface AudioCacheListener {
}
