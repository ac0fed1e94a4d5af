package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

/**
 * The cache's record of one track: its file in the cache folder, whether that file is complete,
 * its status and the play position.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    public boolean downloaded;
    public CacheStatus status = CacheStatus.NONE;
    /**
     * The file's name in the cache folder, "" until one is allocated.
     */
    public String filename = "";
    /**
     * The play position in milliseconds.
     */
    public int position;

    CacheItem() {
    }

    CacheItem(CacheItem other) {
        downloaded = other.downloaded;
        status = other.status;
        filename = other.filename;
        position = other.position;
    }

    /**
     * A record of a track the cache doesn't hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
