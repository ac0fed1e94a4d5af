package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

/**
 * Whether remote tracks are streamed or downloaded to the audio cache first.
 */
enum DownloadMode {
    STREAM,
    DOWNLOAD
}
