/*
 * Keeps one CacheItem per uri key in an access-ordered LinkedHashMap whose removeEldestEntry hook
 * enforces the limit and deletes the file of the item it pushes out. Writers go through obtain(),
 * which creates an item on first use, so setting progress, state, flag or path for an unknown uri
 * adds it; getItem, hasItem, isSaved and getState never add. setState calls statusListener outside
 * the lock, and deleteFile reports to deleteCallback. AudioCacheLoader and AudioCacheSaver use the
 * items field directly while holding the map's lock.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.os.Environment;

import com.evtalia.ceramahUstadzDRFiranda.KajianIslam.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache: one CacheItem per uri, at most maxEntries of them. When an item is pushed
 * out, or gets a new file path, its old file is deleted here and the result goes to the
 * deleteCallback. Every state change goes to the statusListener. The methods are synchronized:
 * AudioCacheService uses the map on the main thread while AudioCacheUpdater writes and
 * AudioCacheSaver reads the items on their workers.
 */
public class AudioCacheMap {

    /**
     * Called for every existing file that deleteFile tried to remove, with the key, the full path
     * and whether File.delete succeeded.
     */
    public interface DeleteCallback {
        void onDeleted(String fromUri, String toPath, boolean deleted);
    }

    /** Holds nothing: with a limit of 0 every item put in is pushed out again at once. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both callbacks are copied to a local before use, so one call never sees the field change
     * halfway through.
     */
    StatusListener statusListener;
    DeleteCallback deleteCallback;

    /**
     * Keyed by getKey(uri), least recently used first. AudioCacheSaver and AudioCacheLoader read
     * and fill it while holding the map's lock.
     */
    final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxEntries, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // The third argument, true, makes the order access order: get and put move an entry to the
        // end. With a limit of 2, keys A and B, then get(A) and put(C), B is the eldest and is
        // pushed out. containsKey does not count as a use.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Asked after every put; the eldest is dropped, after its file is deleted, only
                // when the size has gone over the limit.
                if (size() <= maxEntries) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue().fileName);
                return true;
            }
        };
    }

    public String getKey(String fromUri) {
        // A null uri maps to the empty key, so every null-uri call shares a single item.
        return fromUri == null ? "" : fromUri;
    }

    /**
     * The app's own folder on external storage, which needs no Context to find.
     */
    public String getCacheDirectory() {
        // Rebuilt on every call from the external storage root that Environment reports at that
        // moment.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.evtalia.ceramahUstadzDRFiranda.KajianIslam/files/audio_cache").getPath();
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(getKey(fromUri));
        // Never null. An unknown uri gets CacheItem.empty() and is not added, while a known one is
        // moved to the most recently used end.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String fromUri) {
        return items.containsKey(getKey(fromUri));
    }

    /**
     * True when the download of the item has finished and its file is kept.
     */
    public synchronized boolean isSaved(String fromUri) {
        CacheItem item = items.get(getKey(fromUri));
        // A flag without a file name still counts as not saved; AudioCacheUpdater sets both when
        // it records a download.
        return item != null && item.flagged && item.fileName.length() > 0;
    }

    /**
     * Takes a uri of the cache or a file name (CacheItem.fileName) and returns the full path of
     * the file; "" when there is none.
     */
    public synchronized String getFilePath(String fromUriOrFileName) {
        CacheItem item = items.get(getKey(fromUriOrFileName));
        // When the argument is not a key, it is taken as the file name itself;
        // getFilePath("x.mp3") with no item keyed x.mp3 gives "<cache dir>/x.mp3".
        String fileName = item != null ? item.fileName : fromUriOrFileName;
        if (fileName == null || fileName.length() == 0) {
            return "";
        }
        return new File(getCacheDirectory(), fileName).getPath();
    }

    public synchronized void setProgress(String fromUri, int progress) {
        obtain(fromUri).progress = progress;
    }

    public void setProgressState(String fromUri, int progress, CacheState cacheState) {
        // These are two separately locked steps, so another thread can see the new progress before
        // the new state.
        setProgress(fromUri, progress);
        setState(fromUri, cacheState);
    }

    public void setState(String fromUri, CacheState cacheState) {
        synchronized (this) {
            CacheItem item = obtain(fromUri);
            // Setting the state an item already has changes nothing and does not reach the
            // listener.
            if (item.state == cacheState) {
                return;
            }
            item.state = cacheState;
        }
        // The listener is called after the lock is released, so the map's lock is not held while
        // the listener runs; it receives the normalised key.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(getKey(fromUri), cacheState);
        }
    }

    public synchronized void setFlag(String fromUri, boolean flag) {
        obtain(fromUri).flagged = flag;
    }

    public synchronized CacheState getState(String fromUri) {
        CacheItem item = items.get(getKey(fromUri));
        // An unknown uri gives NONE and no item is added.
        return item != null ? item.state : CacheState.NONE;
    }

    /**
     * A new file in the cache directory for a download of fromUri, named after the last part of
     * the uri with the current time in front.
     */
    public String getTempPath(String fromUri) {
        String name = getKey(fromUri);
        int end = name.length();
        int query = name.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        name = name.substring(name.lastIndexOf('/', end - 1) + 1, end).replaceAll("[^A-Za-z0-9._-]", "_");
        // A uri ending in '/' or a null uri leaves nothing, so a generic name is used.
        if (name.length() == 0) {
            name = "audio";
        }
        // The millisecond prefix keeps two downloads of the same uri from sharing a file unless
        // they start in the same millisecond.
        return new File(getCacheDirectory(), System.currentTimeMillis() + "_" + name).getPath();
    }

    /**
     * The item keeps only the file's name; a file it had before under another name is deleted.
     */
    public void setFilePath(String fromUri, String toPath) {
        String oldName;
        // Only the last part of toPath is kept, so getFilePath finds the file only if it lies in
        // getCacheDirectory(); a null path clears the name.
        String newName = toPath == null ? "" : new File(toPath).getName();
        synchronized (this) {
            CacheItem item = obtain(fromUri);
            oldName = item.fileName;
            item.fileName = newName;
        }
        // The old file is deleted outside the lock, and setting the same name again deletes
        // nothing.
        if (!oldName.equals(newName)) {
            deleteFile(getKey(fromUri), oldName);
        }
    }

    /**
     * Puts every item of other into this map; an item this map has under the same key is
     * replaced.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            // other's entries are copied while holding other's lock and put while holding this
            // map's lock. The two locks are never held together, so two maps merging into each
            // other cannot deadlock.
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // The CacheItem objects are shared rather than copied, so later changes through
                // either map show in both. These puts also obey this map's limit and may push out
                // older items and delete their files.
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Callers hold the lock. A new item takes CacheItem's defaults, and adding it may push out the
     * eldest item.
     */
    private CacheItem obtain(String fromUri) {
        String key = getKey(fromUri);
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void deleteFile(String key, String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return;
        }
        File file = new File(getCacheDirectory(), fileName);
        // A file that no longer exists is skipped without calling the callback.
        if (!file.exists()) {
            return;
        }
        boolean deleted = file.delete();
        DeleteCallback callback = deleteCallback;
        if (callback != null) {
            callback.onDeleted(key, file.getPath(), deleted);
        }
    }
}
