package com.zentavik.dj;

/**
 * One entry of an AudioCacheMap.
 */
public class CacheItem {

    public enum CacheStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    /** Name of the downloaded file, the last part of filePath. */
    public String fileName = "";
    public String filePath = "";
    public CacheStatus status = CacheStatus.NONE;
    /** The flag that setFlag sets: set once the file is downloaded, cleared when it is deleted. */
    public boolean downloaded;
    /** Stored playback position. */
    public int progress;

    /**
     * A fresh item with no file, status NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
