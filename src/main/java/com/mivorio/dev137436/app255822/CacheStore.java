/*
 * Declares the cache's lookups and setters, all keyed by the URL string passed as item, plus a
 * listener set through setListener that is told of state changes. Where files live and how entries
 * are kept is left to implementations.
 */
package com.mivorio.dev137436.app255822;

/**
 * Cache of audio files, keyed by the URL each file was downloaded from.
 */
public interface CacheStore {
    boolean contains(String item);

    /**
     * True when the item is marked downloaded, whether or not its file is still present.
     */
    boolean isCached(String item);

    CacheItem.CacheState getStatus(String item);

    String getFilePath(String item);

    String getFileName(String item);

    String getCacheDirPath();

    CacheItem getCacheItem(String item);

    /**
     * Returns the path inside the cache directory where the file of the URL is stored.
     */
    String generatePath(String item);

    void setListener(CacheStore.CacheListener listener);

    void setProgress(String item, int progress);

    /**
     * Sets progress and state in one call instead of setProgress followed by setStatus.
     */
    void setItemStatus(String item, int progress, CacheItem.CacheState status);

    void setStatus(String item, CacheItem.CacheState status);

    void setPath(String item, String path);

    void setDownloaded(String item, boolean downloaded);

    interface CacheListener {
        void onStatusChanged(String item, CacheItem.CacheState status);
    }
}
