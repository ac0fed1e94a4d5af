/*
 * Fetches a stream server's statistics page in the background and turns its comma-separated
 * figures into a ResolvedTrack. resolve builds the page address from the stream URL, reads the
 * whole body and hands it to parse. A non-200 answer, a thrown exception or a page parse cannot
 * read all ends as null, which TrackInfoTask reports through onFailure.
 */
package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream server's statistics page, /7.html on the stream's host and port:
 * "listeners,status,peak,max,unique,bitrate,song title" in its body.
 */
public class ResolveStreamAsyncTask extends TrackInfoTask<String> {
    private static final int TIMEOUT_MILLIS = 10000;

    public ResolveStreamAsyncTask(Response<String, ResolvedTrack> response) {
        super(response);
    }

    @Override
    ResolvedTrack resolve(String streamUrl) throws IOException {
        Uri stream = Uri.parse(streamUrl);
        URL page = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Such servers show the page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Reading stops early on cancel; the partial body is still parsed, but AsyncTask
                // skips onPostExecute for a cancelled task, so nothing is answered.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    body.write(buffer, 0, n);
                }
            }
            return parse(body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The figures of a statistics page, or null when the page holds none. The song title may
     * itself hold commas.
     */
    static ResolvedTrack parse(String page) {
        // Tags are stripped before splitting, and the limit of 7 keeps any commas of the title in
        // the last field: "<body>12,1,40,100,30,128,Song, Live</body>" gives title "Song, Live"
        // and 12 current listeners.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            ResolvedTrack track = new ResolvedTrack(fields[6].trim());
            track.currentListeners = Integer.parseInt(fields[0].trim());
            track.streamStatus = Integer.parseInt(fields[1].trim());
            track.peakListeners = Integer.parseInt(fields[2].trim());
            track.maxListeners = Integer.parseInt(fields[3].trim());
            track.uniqueListeners = Integer.parseInt(fields[4].trim());
            track.bitrate = Integer.parseInt(fields[5].trim());
            return track;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
