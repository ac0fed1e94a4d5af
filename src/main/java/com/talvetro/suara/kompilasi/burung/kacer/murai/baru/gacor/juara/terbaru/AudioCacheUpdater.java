package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is not
 * the open one, and saves that file; in the foreground while it runs. Broadcasts SAVED, CANCELLED
 * or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheWorker {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.KEY");
        String path = intent.getStringExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.PATH");
        String result;
        try {
            // A map registered for the file is updated in place; otherwise the file itself is read.
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                try {
                    map.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A file not written yet starts with this record.
                }
            }
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                map.write(this, filename);
                result = "SAVED";
            }
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        sendResult(result, intent);
    }
}
