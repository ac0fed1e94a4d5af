package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file of the app's files, in the foreground
 * while it runs. Broadcasts SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends AudioCacheWorker {

    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result;
        if (map == null) {
            result = "ERROR";
        } else if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        sendResult(result, intent);
    }
}
