/*
 * A serializable cache entry holding a file name, a status, a cached flag and a progress value; a
 * new entry starts with an empty file name and status NONE.
 */
package com.galbetra.FelizCumpleSobrina;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the name of the downloaded file in the cache directory, the
 * download or play status, whether the file is cached, and the saved play position.
 */
public class CacheItem implements Serializable {

    /**
     * Fixed explicitly, so saved entries still match this class after it is recompiled.
     */
    private static final long serialVersionUID = 1L;

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    boolean pinned;
    String fileName = "";
    Status status = Status.NONE;
    boolean cached;
    int progress;

    /** A new item with no file and status NONE. */
    static CacheItem empty()
    {
        return new CacheItem();
    }
}
