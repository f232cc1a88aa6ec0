/*
 * Keeps one cache as an access-ordered map from key to CacheItem, guarded by the object's own
 * lock: public methods are synchronized, and the private helpers run under their caller's lock.
 * Lookups go through findKey. Every write goes through obtain, which may call trim to evict
 * entries and delete their files, and then through changed to notify the status listener.
 * AudioCacheSaver serializes the whole object while holding the same lock.
 */
package com.galbetra.FelizCumpleSobrina;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries by url, at most maxSize of them. The least recently used entry is pushed out
 * first, and its downloaded file is deleted with it. Members that take a file name or url find an
 * entry by its url or by its file name. The map is stored by AudioCacheSaver and read back by
 * AudioCacheLoader; the listeners are not stored.
 */
public class AudioCacheMap implements Serializable {

    private static final long serialVersionUID = 1L;

    public interface EntryDeleteListener {
        void onEntryDeleted(String fileName, String filePath, boolean working);
    }

    /**
     * With maxSize 0, trim removes any entry as soon as obtain adds it. Writes to EMPTY therefore
     * keep nothing: setStatus puts a new item, trim evicts it, and only the detached item is
     * updated.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int maxSize;
    /**
     * The true argument selects access order: get and put move an entry to the end, so iteration
     * starts at the least recently used. The get in find counts as a use; the containsKey and the
     * scan in findKey do not.
     */
    private final LinkedHashMap<String, CacheItem> items =
            new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    /**
     * Transient, so a map read back by AudioCacheLoader has no listeners until they are set again;
     * trim and changed skip a null listener.
     */
    transient EntryDeleteListener deleteListener;
    transient AudioCacheStatusListener statusListener;

    AudioCacheMap(int maxSize, EntryDeleteListener deleteListener)
    {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * The downloaded files of every cache live in one directory of the app's external storage,
     * or of its internal storage while there is none.
     */
    String getDirectory()
    {
        Context context = AndromoApplication.getAppContext();
        File base = context.getExternalFilesDir(null);
        if (base == null)
            base = context.getFilesDir();
        return new File(base, "audio_cache").getAbsolutePath();
    }

    private String findKey(String fileNameOrUrl)
    {
        // A null argument returns null, and an exact key returns itself. Otherwise the scan runs
        // from the least recently used entry and returns the key of the first one whose file name
        // equals the argument. An empty argument that is not a key matches an entry with an empty
        // file name.
        if ((fileNameOrUrl == null) || items.containsKey(fileNameOrUrl))
            return fileNameOrUrl;
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (fileNameOrUrl.equals(entry.getValue().fileName))
                return entry.getKey();
        }
        return null;
    }

    private CacheItem find(String fileNameOrUrl)
    {
        String key = findKey(fileNameOrUrl);
        return (key != null) ? items.get(key) : null;
    }

    synchronized boolean hasItem(String fileNameOrUrl)
    {
        return (find(fileNameOrUrl) != null);
    }

    synchronized boolean isCached(String fileNameOrUrl)
    {
        CacheItem item = find(fileNameOrUrl);
        return (item != null) && item.cached;
    }

    synchronized CacheItem getItem(String fileNameOrUrl)
    {
        CacheItem item = find(fileNameOrUrl);
        // A missing entry gives CacheItem.empty() instead of null; getStatus, getFileName and
        // getFilePath read its fields directly.
        return (item != null) ? item : CacheItem.empty();
    }

    synchronized CacheItem.Status getStatus(String fileNameOrUrl)
    {
        return getItem(fileNameOrUrl).status;
    }

    synchronized String getFileName(String url)
    {
        return getItem(url).fileName;
    }

    /** Empty while the entry has no file name. */
    synchronized String getFilePath(String fileNameOrUrl)
    {
        String fileName = getItem(fileNameOrUrl).fileName;
        return (fileName.length() > 0) ? new File(getDirectory(), fileName).getPath() : "";
    }

    /**
     * A file name from the url that no entry uses and no file in the directory has; a number is
     * added before the extension when the plain name is taken.
     */
    synchronized String newFileName(String url)
    {
        // Example: for a url ending in song.mp3 the guessed name is song.mp3. If an entry or a
        // file already has that name, song-1.mp3 and then song-2.mp3 are tried, each built from
        // the stem so suffixes don't pile up. A name with no dot, or only a leading one, gets the
        // number at its end.
        String name = URLUtil.guessFileName(url, null, null);
        int dot = name.lastIndexOf('.');
        String stem = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        File directory = new File(getDirectory());
        for (int n = 1; (findKey(name) != null) || new File(directory, name).exists(); n++)
            name = stem + "-" + n + extension;
        return name;
    }

    /** The entry for fileNameOrUrl, added under that key when there is none. */
    private CacheItem obtain(String fileNameOrUrl)
    {
        // When the argument is a file name that no entry has, the new entry is keyed by that file
        // name, not by a url.
        CacheItem item = find(fileNameOrUrl);
        if (item == null) {
            item = new CacheItem();
            items.put(fileNameOrUrl, item);
            // The new entry is the most recently used, so older entries go first; with maxSize 3
            // and three entries, adding a fourth evicts the oldest.
            trim();
        }
        return item;
    }

    private void trim()
    {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while ((items.size() > maxSize) && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            iterator.remove();
            String fileName = eldest.getValue().fileName;
            // Only an entry that has a file name and an existing file is reported to the listener,
            // with working set to whether the delete succeeded.
            if (fileName.length() > 0) {
                File file = new File(getDirectory(), fileName);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    if (deleteListener != null)
                        deleteListener.onEntryDeleted(eldest.getKey(), file.getPath(), deleted);
                }
            }
        }
    }

    private void changed(String fileNameOrUrl, CacheItem item)
    {
        // Runs while the caller holds this map's lock, so the listener is called under that lock.
        if (statusListener != null)
            statusListener.onStatusChanged(fileNameOrUrl, item.status);
    }

    synchronized void setFileName(String url, String fileName)
    {
        CacheItem item = obtain(url);
        // A null name is stored as empty, which getFilePath and trim treat as having no file.
        item.fileName = (fileName != null) ? fileName : "";
        changed(url, item);
    }

    synchronized void setCached(String fileNameOrUrl, boolean cached)
    {
        CacheItem item = obtain(fileNameOrUrl);
        item.cached = cached;
        changed(fileNameOrUrl, item);
    }

    /** NONE means the entry has no downloaded file any more, so it is no longer cached. */
    synchronized void setStatus(String fileNameOrUrl, CacheItem.Status status)
    {
        CacheItem item = obtain(fileNameOrUrl);
        item.status = status;
        if (status == CacheItem.Status.NONE)
            item.cached = false;
        changed(fileNameOrUrl, item);
    }

    /** The status together with the play position it was reached at. */
    synchronized void setStatusAt(String fileNameOrUrl, int index, CacheItem.Status status)
    {
        obtain(fileNameOrUrl).progress = index;
        setStatus(fileNameOrUrl, status);
    }

    synchronized void setProgress(String fileNameOrUrl, int progress)
    {
        CacheItem item = obtain(fileNameOrUrl);
        item.progress = progress;
        changed(fileNameOrUrl, item);
    }

    /**
     * Adds the entries of other, replacing this map's entries for the same urls, and keeps their
     * order of use.
     */
    void merge(AudioCacheMap other)
    {
        // Copies other's entries under other's lock and adds them under this map's lock, never
        // holding both, so two maps merging into each other can't deadlock. The CacheItem objects
        // are shared, not copied. Entries arrive in other's use order, so its most recent entry
        // becomes the most recent here. A single trim at the end evicts entries and deletes files
        // as needed; no status listener is told.
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries)
                items.put(entry.getKey(), entry.getValue());
            trim();
        }
    }
}
