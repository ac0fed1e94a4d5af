package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

/**
 * Type of Audio215433's cacheUpdater field, which belongs to the cache service connection and is
 * dropped with it. Nothing is called through it.
 */
interface CacheUpdater {
}
