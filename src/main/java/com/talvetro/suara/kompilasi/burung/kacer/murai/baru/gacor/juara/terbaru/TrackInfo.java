package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

/**
 * The tags a track's file carries.
 */
class TrackInfo {
    String artist;
    String album;
    String year;
}
