package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title in the metadata of a track at a URL.
 */
public class GetMPDataAsyncTask extends TrackInfoTask<String> {

    public GetMPDataAsyncTask(Response<String, ResolvedTrack> response) {
        super(response);
    }

    @Override
    ResolvedTrack resolve(String url) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            return titleOf(retriever);
        } finally {
            retriever.release();
        }
    }

    /**
     * The title the retriever's source holds, or null when it holds none.
     */
    static ResolvedTrack titleOf(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        return title != null && title.trim().length() > 0 ? new ResolvedTrack(title.trim()) : null;
    }
}
