/*
 * Opens the Track info entry on row 0 and checks the dialog that replaces the progress dialog once
 * the lookup ends. Asset tracks take their title from Robolectric's metadata retriever, fed
 * through a file-descriptor transform; stream tracks point at a local HttpServer that answers from
 * the pages map and logs each requested path in requests, so a test can script the /7.html reply
 * or count fetches. The server is started before each test and stopped after it.
 */
package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AndroidHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Track info from the context menu: the lookups behind the info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Path to a pair of content type and body that the local server answers with; a path left out,
     * as in aFailedPageIsNotAskedAgain, makes the page lookup fail.
     */
    private final Map<String, String[]> pages = new HashMap<>();
    /**
     * Filled from the server's threads and read on the test thread, so a copy-on-write list is
     * used.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private AndroidHost host;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        server = AndroidHost.serve(pages, requests);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Expects a ProgressDialog at once, then waits until some other dialog is the latest and
     * returns it.
     */
    private Dialog trackInfo(Audio215433 activity) throws InterruptedException {
        AndroidHost.choose(activity, 0, "Track info");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.settleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    private Audio215433 openWithStream() throws Exception {
        // The URL carries the server's actual port, so the screen's stream lookups reach this
        // test's server.
        AndroidHost.storePlaylist(AndroidHost.track("http://127.0.0.1:" + server.getAddress().getPort() + "/stream",
                "Radio", AudioItem.Type.STREAM));
        return host.open();
    }

    @Test
    public void anAssetShowsItsTitleMetadataAndDescription() throws Exception {
        // Every file descriptor maps to the same key, so the title added for that key is what the
        // retriever returns for the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(new FileDescriptor(), 0, 0),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Concert A");
        Dialog info = trackInfo(host.open());
        View view = info.getWindow().getDecorView();
        // The title line joins the track name and the metadata title with a blank line; artist,
        // album and year stay hidden because no such metadata was added.
        assertEquals("Tone A\n\nConcert A", text(view, R.id.title_text));
        assertEquals("A plain 440 Hz tone", text(view, R.id.description_text));
        for (int id : new int[]{R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.album_text, R.id.year_text}) {
            assertEquals(View.GONE, view.findViewById(id).getVisibility());
        }
    }

    @Test
    public void anAssetsLookupGoesOnAcrossARotation() throws Exception {
        ActivityController<Audio215433> controller = Robolectric.buildActivity(Audio215433.class).setup();
        AndroidHost.choose(host.loaded(controller.get()), 0, "Track info");
        // The progress dialog's id is read before recreate so the same dialog can be shown on the
        // new instance.
        int progress = shadowOf(controller.get()).getLastShownDialogId();
        controller.recreate();
        // Android shows the progress dialog again before the list is loaded again; Robolectric
        // keeps no dialogs across a rotation, so the test shows it.
        controller.get().showDialog(progress);
        host.settleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals("Tone A", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void aStreamShowsItsServersFigures() throws Exception {
        // The first six fields are listeners 12, status 1 shown as Online, peak 30, max 100,
        // unique 25 and bitrate 128; everything after the sixth comma is the title, commas
        // included.
        pages.put("/7.html", new String[]{"text/html", "<html><body>12,1,30,100,25,128,Song, with comma</body></html>"});
        Dialog info = trackInfo(openWithStream());
        View view = info.getWindow().getDecorView();
        assertEquals("Radio\n\nSong, with comma", text(view, R.id.title_text));
        assertEquals("Online\nListeners: 12 (25 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
                text(view, R.id.shoutcast_text));
    }

    @Test
    public void aFailedPageIsNotAskedAgain() throws Exception {
        Audio215433 activity = openWithStream();
        Dialog info = trackInfo(activity);
        assertEquals("Radio", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals(View.GONE, info.getWindow().getDecorView().findViewById(R.id.shoutcast_text).getVisibility());
        // No page is scripted, so the one fetch of /7.html fails; the second lookup must not fetch
        // it again, leaving a single logged request.
        assertEquals(Collections.singletonList("/7.html"), requests);
        info.dismiss();
        trackInfo(activity);
        assertEquals(1, requests.size());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        // The handler waits a second before answering 404, long enough for the progress dialog to
        // be cancelled while the request is still open.
        server.createContext("/7.html", exchange -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        Audio215433 activity = openWithStream();
        AndroidHost.choose(activity, 0, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.settle(10);
        // The task field must be cleared right after cancelling; once the slow reply has come, no
        // info dialog may replace the progress dialog and lastBad7Html must stay null.
        assertNull(activity.trackInfoTask);
        host.settle(1300);
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertNull(activity.lastBad7Html);
    }

    @Test
    public void thePageIsReadFieldByField() {
        // parse splits on commas: the first six fields must be numbers and the rest is the title;
        // six fields only, a non-numeric first field, or an HTML error page all give null.
        ResolvedTrack track = ResolveStreamAsyncTask.parse("3,0,4,5,6,64,A, B");
        assertEquals("A, B", track.getTitle());
        assertEquals(0, track.streamStatus);
        assertEquals(6, track.uniqueListeners);
        assertEquals(64, track.bitrate);
        assertNull(ResolveStreamAsyncTask.parse("3,0,4,5,6,64"));
        assertNull(ResolveStreamAsyncTask.parse("<html>Server is down</html>"));
        assertNull(ResolveStreamAsyncTask.parse("x,0,4,5,6,64,A"));
    }
}
