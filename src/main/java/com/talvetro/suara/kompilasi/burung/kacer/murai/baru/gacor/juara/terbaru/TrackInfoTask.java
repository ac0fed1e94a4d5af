package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

import android.os.AsyncTask;

/**
 * A track info lookup in the background. It answers its Response on the main thread, keyed by the
 * URL it was given: onSuccess with what it found, onFailure when it found nothing or failed. A
 * cancelled lookup answers nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, ResolvedTrack> {
    private final Response<String, ResolvedTrack> response;
    private String key;

    TrackInfoTask(Response<String, ResolvedTrack> response) {
        this.response = response;
    }

    /**
     * The track found for the source, or null for none.
     */
    abstract ResolvedTrack resolve(P source) throws Exception;

    @SafeVarargs
    @Override
    protected final ResolvedTrack doInBackground(P... sources) {
        P source = sources[0];
        key = source instanceof String ? (String) source : null;
        try {
            return resolve(source);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ResolvedTrack track) {
        if (track != null) {
            response.onSuccess(key, track);
        } else {
            response.onFailure(key, null);
        }
    }
}
