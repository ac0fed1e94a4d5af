/*
 * Base of the cache file workers: IntentService runs each request on its worker thread, where the
 * subclass does its file work and ends with sendResult. Subclasses built with foreground true
 * enter the foreground on every start command, and onDestroy raises cancelled for the subclass to
 * check before it commits its work.
 */
package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What the cache file services share: they stop work when stopped, may run in the foreground, and
 * answer each request with a local broadcast "…terbaru.<service>.broadcast.<result>" that carries
 * the request's extras.
 */
abstract class AudioCacheWorker extends IntentService {
    private final boolean foreground;
    /**
     * Written on the main thread by onDestroy and read on the worker thread, hence volatile.
     */
    volatile boolean cancelled;

    AudioCacheWorker(String name, boolean foreground) {
        super(name);
        this.foreground = foreground;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (foreground) {
            Notification notification = new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.app_name))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setOngoing(true)
                    .build();
            startForeground(R.id.audio_cache_notification, notification);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    void sendResult(String result, Intent request) {
        // AudioCacheSaver with SAVED gives the action
        // "...terbaru.AudioCacheSaver.broadcast.SAVED"; the copied request extras let receivers
        // tell which FILENAME the result belongs to.
        Intent broadcast = new Intent("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru."
                + getClass().getSimpleName() + ".broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
