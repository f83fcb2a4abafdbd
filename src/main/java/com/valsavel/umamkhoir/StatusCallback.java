/*
 * Lets a cache report each state change of an item to its listener.
 */
package com.valsavel.umamkhoir;

/**
 * Told of every change of a cache item, with the item's key (its URL) and its state.
 */
public interface StatusCallback {
    void onStatusChanged(String key, CacheItem.CacheItemState status);
}
