package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

/**
 * The audio cache as AudioCacheService offers it. Its callers use the service's own members, so
 * nothing is called through this type.
 */
interface AudioCacheControl {
}
