package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

/**
 * The answer to a lookup of key: its value, or a failure.
 */
public interface Response<K, V> {
    void onSuccess(K key, V value);

    void onFailure(K key, V value);
}
