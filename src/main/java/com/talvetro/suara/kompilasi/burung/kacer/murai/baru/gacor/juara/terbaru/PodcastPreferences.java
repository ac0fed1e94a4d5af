package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The download mode stored under "download_mode" in the default preferences, STREAM when none
     * or an unknown name is stored.
     */
    static DownloadMode getDownloadMode(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("download_mode", DownloadMode.STREAM.name());
        try {
            return DownloadMode.valueOf(name);
        } catch (IllegalArgumentException e) {
            return DownloadMode.STREAM;
        }
    }
}
