package com.zentavik.dj;

/**
 * What the screen needs of the download cache. Every url is a track's source URI.
 */
public interface CacheController {

    /**
     * Stores the playback position of url.
     */
    void setPlaybackPosition(String url, int progress);

    void setProgressStatus(String url, int progress, CacheItem.CacheStatus status);

    void setStatus(String url, CacheItem.CacheStatus status);

    /**
     * Deletes the downloaded file of url. The result arrives later as a broadcast.
     */
    boolean deleteCached(String url);

    void setItemFlag(String url, boolean flag);

    CacheItem getItem(String url);

    boolean hasItem(String url);

    boolean isCached(String url);

    String getFilePath(String url);

    String getFileName(String url);

    interface StatusListener {
        void onStatusChanged(String url, CacheItem.CacheStatus status);
    }
}
