/*
 * The calls that bound clients make on AudioCacheService to query the entries of its current
 * cache, change their state, and request downloads or deletes.
 */
package com.galbetra.FelizCumpleSobrina;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers its bound clients about the entries of its current cache.
 */
public interface AudioCacheControl {
    boolean hasItem(String fileNameOrUrl);

    boolean isItemCached(String fileNameOrUrl);

    CacheItem getItem(String fileNameOrUrl);

    String getCacheDirectory();

    String getItemFilePath(String fileNameOrUrl);

    String getItemFileName(String url);

    void setItemCached(String fileName, boolean isCached);

    void setItemStatus(String fileName, CacheItem.Status status);

    void setItemStatusAt(String fileName, int index, CacheItem.Status status);

    void setItemProgress(String fileName, int progress);

    boolean downloadItem(String url);

    /**
     * Unlike downloadItem, this request also says whether to overwrite an existing file, whether
     * to play once the download is done, and which PendingIntent to use for that.
     */
    boolean requestDownload(String url, boolean overwrite, boolean autoplay,
            PendingIntent autoplayIntent);

    boolean deleteItem(String url);
}
