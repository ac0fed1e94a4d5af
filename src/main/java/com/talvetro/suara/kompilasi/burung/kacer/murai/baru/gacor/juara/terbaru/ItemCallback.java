package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

/**
 * Answers a lookup of a stream: what it found, or the URI that failed with its status.
 */
interface ItemCallback {
    void onTrackResolved(ResolvedTrack resolvedTrack);

    void onFileError(String uri, int status);
}
