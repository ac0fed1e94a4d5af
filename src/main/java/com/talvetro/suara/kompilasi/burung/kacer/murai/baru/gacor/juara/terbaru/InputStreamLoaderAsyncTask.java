/*
 * Opens a MediaMetadataRetriever on the descriptor's byte range and passes it to
 * GetMPDataAsyncTask.titleOf, so assets and URLs follow one title rule.
 */
package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title in an asset track's own metadata.
 */
public class InputStreamLoaderAsyncTask extends TrackInfoTask<AssetFileDescriptor> {

    public InputStreamLoaderAsyncTask(Response<String, ResolvedTrack> response) {
        super(response);
    }

    @Override
    ResolvedTrack resolve(AssetFileDescriptor afd) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length matter because an asset descriptor can cover a range inside a
            // larger file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return GetMPDataAsyncTask.titleOf(retriever);
        } finally {
            // Runs even when reading fails. The descriptor is closed here, so the caller must not
            // reuse it.
            retriever.release();
            afd.close();
        }
    }
}
