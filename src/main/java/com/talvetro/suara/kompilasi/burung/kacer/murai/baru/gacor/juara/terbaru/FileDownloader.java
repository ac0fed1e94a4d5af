/*
 * Cancels cross two threads. onStartCommand runs on the main thread and records a cancel time for
 * each URI, and it also raises a flag when that URI is downloading now. onHandleIntent runs the
 * queued requests one at a time on the worker thread and reads that time and flag. Each download
 * streams into a sibling ".part" file and reports progress at most twice a second. The part file
 * is renamed to the target only after a full read that was not cancelled, so the target path gets
 * only complete files.
 */
package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. Broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR, each with the request's extras. A CANCEL for a URI
 * stops its running download at once, and skips a queued one that is not newer than the cancel.
 */
public class FileDownloader extends IntentService {
    /**
     * Prefix of every extra key read from requests and written to broadcasts, as in EXTRA +
     * "FROM_URI".
     */
    private static final String EXTRA = "com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.";
    private static final String ACTION_CANCEL = "com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.FileDownloader.action.CANCEL";
    /**
     * Minimum gap between two PROGRESS broadcasts during the copy loop.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * The time of the last CANCEL of each URI.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * URI of the download now running on the worker thread, null between downloads; volatile so
     * the main thread's cancel check sees it.
     */
    private volatile String downloadingUri;
    /**
     * Set by the main thread and polled once per buffer by the worker loop; volatile for the same
     * reason.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread before the request is queued, so a CANCEL reaches the running
     * download at once instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                // A cancel without TIMESTAMP takes the current time, so it covers every request
                // for that URI stamped at or before that moment.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
                // Only the running download is flagged here; queued requests are caught by the
                // timestamp check in onHandleIntent.
                if (uri.equals(downloadingUri)) {
                    cancelled = true;
                }
            }
        }
        // The cancel intent is still queued, and onHandleIntent returns at once for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        String to = intent.getStringExtra(EXTRA + "TO_PATH");
        Long cancelTime = from != null ? cancelTimes.get(from) : null;
        // A request without TIMESTAMP counts as 0, so any recorded cancel of its URI skips it.
        // Example: a cancel at 1000 skips a request stamped 1000 or 900, but not one stamped 1001.
        if (cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA + "TIMESTAMP", 0)) {
            send("CANCELLED", intent, null);
            return;
        }
        downloadingUri = from;
        // Clears a flag left over from an earlier download.
        cancelled = false;
        File part = new File(to + ".part");
        try {
            send("DOWNLOADING", intent, null);
            HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
            try {
                String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                // getResponseCode sends the request. Any status but 200, such as 206 or 404,
                // becomes an ERROR broadcast through the catch below.
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + from);
                }
                String type = connection.getContentType();
                ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (type != null && refused != null) {
                    // Only the media type before any parameters is compared, ignoring case;
                    // "text/html; charset=utf-8" is checked as "text/html".
                    String mimeType = type.split(";")[0].trim();
                    for (String refusedType : refused) {
                        if (refusedType.equalsIgnoreCase(mimeType)) {
                            throw new IOException("Refused content type " + mimeType + " for " + from);
                        }
                    }
                }
                // -1 when the server gives no length; it is passed on unchanged as TOTAL_BYTES.
                long total = connection.getContentLengthLong();
                long done = 0;
                // Starting at 0 makes the first chunk always report.
                long lastReport = 0;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16384];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        // The flag is checked after each read, so the chunk just read is dropped,
                        // and a read blocked on the network delays the stop until it returns.
                        if (cancelled) {
                            break;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        long now = System.currentTimeMillis();
                        if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                            lastReport = now;
                            sendProgress(intent, done, total);
                        }
                    }
                }
                // A cancel deletes the partial file and skips the rename. The finally blocks still
                // disconnect and clear downloadingUri.
                if (cancelled) {
                    part.delete();
                    send("CANCELLED", intent, null);
                    return;
                }
                // A last report after the loop, so listeners see the final count even when the
                // last chunk fell inside the throttle gap.
                sendProgress(intent, done, total);
            } finally {
                connection.disconnect();
            }
            File target = new File(to);
            // A failed rename is reported as ERROR, and the catch then deletes the part file.
            if (!part.renameTo(target)) {
                throw new IOException("Unable to write " + to);
            }
            send("DOWNLOADED", intent, null);
        } catch (IOException | RuntimeException e) {
            part.delete();
            send("ERROR", intent, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            // Cleared so a later cancel of this URI does not flag the next download.
            downloadingUri = null;
        }
    }

    private void sendProgress(Intent request, long done, long total) {
        Intent broadcast = newBroadcast("PROGRESS", request);
        broadcast.putExtra(EXTRA + "PROGRESS_BYTES", done);
        broadcast.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void send(String result, Intent request, String errorMessage) {
        Intent broadcast = newBroadcast(result, request);
        if (errorMessage != null) {
            broadcast.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private Intent newBroadcast(String result, Intent request) {
        Intent broadcast = new Intent("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.FileDownloader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all the request's extras, so listeners can match each result to its request by
        // FROM_URI or TO_PATH.
        broadcast.putExtras(request);
        return broadcast;
    }
}
