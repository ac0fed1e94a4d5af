package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service. The reference is weak, so a connection that outlives the service does
 * not keep it in memory.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
