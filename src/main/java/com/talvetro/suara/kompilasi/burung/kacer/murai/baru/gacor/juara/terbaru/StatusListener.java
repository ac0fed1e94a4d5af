package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

/**
 * Told of each status an AudioCacheMap sets for a key.
 */
interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
