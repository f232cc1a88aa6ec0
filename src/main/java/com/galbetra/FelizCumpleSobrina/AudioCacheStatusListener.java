/*
 * Told by AudioCacheMap, under the map's lock, after each entry change.
 */
package com.galbetra.FelizCumpleSobrina;

public interface AudioCacheStatusListener {
    void onStatusChanged(String file, CacheItem.Status status);
}
