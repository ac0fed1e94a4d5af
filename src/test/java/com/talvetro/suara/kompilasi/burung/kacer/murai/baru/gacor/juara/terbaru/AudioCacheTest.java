/*
 * Robolectric tests that run the audio cache end to end against a local HTTP server. Downloads are
 * started from the screen's context menu, and the tests then check status broadcasts, files on
 * external storage and the shared cache map. setUp mounts external storage, records every data
 * source the shadow media player is asked about, registers an audio body and an HTML body by path,
 * and records STATUS_CHANGE broadcasts; tearDown stops the server. The last test uses
 * AudioCacheMap directly: its size limit, file naming, listener calls, merging, and writing to and
 * reading from a file.
 */
package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio cache: downloads from the context menu, their errors, cancel and delete, the merge of
 * the screen's old cache file, and the cache map's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Every character of SONG is in ISO-8859-1, so the download test can compare the stored file
     * with these bytes one for one.
     */
    private static final String SONG = "RIFF-song-bytes";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each entry pairs a request path with a content type and a body.
     */
    private final Map<String, String[]> pages = new HashMap<>();
    /**
     * Holds the data sources in the order they are asked about, so the last entry is the most
     * recently played one.
     */
    private final List<DataSource> played = new CopyOnWriteArrayList<>();
    private List<Intent> statuses;
    private AndroidHost host;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each source is recorded and then given a duration of 3000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
        pages.put("/song.wav", new String[]{"audio/wav", SONG});
        pages.put("/page.wav", new String[]{"text/html", "<html></html>"});
        server = AndroidHost.serve(pages, new ArrayList<>());
        host = new AndroidHost();
        // statusNames reads these intents; the STATUS extra of each is a step name such as QUEUED,
        // DOWNLOADING or ERROR.
        statuses = AndroidHost.record("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AudioCache.broadcast.STATUS_CHANGE");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Builds a loopback URL on whatever port the server reports; the tests also use this URL as
     * the cache key.
     */
    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Stores one FILE track per path, titled with the path, and opens the screen; row numbers in
     * the tests follow the order of the paths.
     */
    private Audio215433 openWith(String... paths) throws Exception {
        List<AudioItem> tracks = new ArrayList<>();
        for (String path : paths) {
            tracks.add(AndroidHost.track(url(path), path, AudioItem.Type.FILE));
        }
        AndroidHost.storePlaylist(tracks.toArray(new AudioItem[0]));
        return host.open();
    }

    /**
     * Names stay in broadcast order, which the download test relies on when it checks the first
     * three.
     */
    private List<String> statusNames() {
        List<String> names = new ArrayList<>();
        for (Intent intent : statuses) {
            names.add(intent.getStringExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.STATUS"));
        }
        return names;
    }

    /**
     * The map AudioCacheService keeps under audio_cache.dat, so the tests can see its changes
     * without reading the file.
     */
    private AudioCacheMap sharedCache() {
        return AudioCacheService.getMap("audio_cache.dat");
    }

    @Test
    public void downloadAndPlayStoresSavesAndPlaysTheFile() throws Exception {
        Audio215433 activity = openWith("/song.wav");
        AndroidHost.choose(activity, 0, "Download and play");
        // Playing comes after the download, so once it plays the first three statuses should be
        // QUEUED, DOWNLOADING and DOWNLOADED in that order.
        host.settleUntil(() -> host.get(AudioService.class).isPlaying());
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusNames().subList(0, 3));
        String path = sharedCache().getPath(url("/song.wav"));
        // The stored file lives in AudioCache on external storage, holds exactly the served bytes,
        // and its path is the last source played.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "AudioCache"), new File(path).getParentFile());
        assertArrayEquals(SONG.getBytes(StandardCharsets.ISO_8859_1), Files.readAllBytes(new File(path).toPath()));
        assertEquals(DataSource.toDataSource(path), played.get(played.size() - 1));
        // The map file may appear only after playback begins, so the test waits for it before
        // reading it into a fresh map with capacity 10.
        host.settleUntil(() -> app.getFileStreamPath("audio_cache.dat").exists());
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.read(app, "audio_cache.dat");
        assertTrue(saved.isStored(url("/song.wav")));
    }

    @Test
    public void aMissingFileOrAPageEndsInError() throws Exception {
        Audio215433 activity = openWith("/none.wav", "/page.wav");
        // Row 0 asks for a path the server has not registered and row 1 for an HTML page; statuses
        // are cleared each time, so the ERROR waited for belongs to that row.
        for (int row = 0; row < 2; row++) {
            statuses.clear();
            AndroidHost.choose(activity, row, "Download");
            host.settleUntil(() -> statusNames().contains("ERROR"));
            assertFalse(sharedCache().isStored(url(row == 0 ? "/none.wav" : "/page.wav")));
        }
        // Neither failed download may leave a file behind in the AudioCache folder.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "AudioCache").list().length > 0);
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // Sends 50 chunks of 20000 bytes with a 50 ms pause after each, about 2.5 seconds in all,
        // so the download is still running when cancel is chosen; a failed write ends the loop
        // early.
        server.createContext("/slow.wav", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try {
                for (int i = 0; i < 50; i++) {
                    exchange.getResponseBody().write(new byte[20000]);
                    exchange.getResponseBody().flush();
                    Thread.sleep(50);
                }
            } catch (Exception e) {
                // The client went away.
            }
            exchange.close();
        });
        Audio215433 activity = openWith("/slow.wav");
        AndroidHost.choose(activity, 0, "Download");
        host.settleUntil(() -> statusNames().contains("DOWNLOADING"));
        AndroidHost.choose(activity, 0, "Cancel download");
        host.settleUntil(() -> statusNames().contains("CANCELLED"));
        // After a cancel, neither the final file nor its .part file may remain on disk.
        String path = sharedCache().getPath(url("/slow.wav"));
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void offlineADownloadLeavesNoNotificationAndADeleteStillRemovesTheFileAndItsMark() throws Exception {
        Audio215433 activity = openWith("/song.wav", "/page.wav");
        AndroidHost.choose(activity, 0, "Download");
        host.settleUntil(() -> sharedCache().isStored(url("/song.wav")));
        String path = sharedCache().getPath(url("/song.wav"));
        assertTrue(new File(path).exists());
        // Removing the active network makes the next download start with no connection, and the
        // test then expects no download notification.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AndroidHost.choose(activity, 1, "Download");
        host.settle(100);
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification));
        // The file downloaded while online can still be deleted offline: the file goes, isStored
        // turns false and the status returns to READY.
        AndroidHost.choose(activity, 0, "Delete downloaded file");
        host.settleUntil(() -> !sharedCache().isStored(url("/song.wav")));
        assertFalse(new File(path).exists());
        assertEquals(CacheItem.CacheStatus.READY, sharedCache().getStatus(url("/song.wav")));
    }

    @Test
    public void aReturningScreenDemotesADownloadWhoseFileIsGone() throws Exception {
        AndroidHost.storePlaylist(AndroidHost.track(url("/song.wav"), "Song", AudioItem.Type.FILE));
        // The screen is fully started and then stopped before the map is changed, so it only sees
        // the change when it comes back.
        ActivityController<Audio215433> screen = Robolectric.buildActivity(Audio215433.class).setup();
        host.loaded(screen.get());
        screen.pause().stop();
        String key = url("/song.wav");
        // Marks the URL as stored under a newly allocated path without creating a file there; on
        // its return the screen finds no file and the URL stops being stored.
        sharedCache().setPath(key, sharedCache().allocatePath(key));
        sharedCache().setFlag(key, true);
        screen.restart().start().resume();
        host.settleUntil(() -> !sharedCache().isStored(key));
    }

    @Test
    public void theScreensOldCacheIsMergedOnceAndDeleted() throws Exception {
        // A map with position 1234 for one URL is written under the screen's old file name;
        // opening the screen must merge it into the shared map and remove that file.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setProgress("http://example.invalid/old.wav", 1234);
        old.write(app, "Audio215433_cache.dat");
        host.open();
        host.settleUntil(() -> !app.getFileStreamPath("Audio215433_cache.dat").exists());
        assertEquals(1234, sharedCache().getItem("http://example.invalid/old.wav").position);
        assertTrue(AudioCacheService.isNotFound(app, "Audio215433_cache.dat"));
    }

    @Test
    public void theMapKeepsItsSizeAndItsFileNames() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, with a listener that records each removed key and whether its file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, filename, done) -> deleted.add(key + (done ? " deleted" : " kept")));
        List<String> changes = new ArrayList<>();
        map.statusListener = (key, status) -> changes.add(key + " " + status);
        // The path keeps the URL's extension, and asking again for the same key returns the same
        // path.
        String first = map.allocatePath("http://host/a/first.mp3");
        assertTrue(first.endsWith(".mp3"));
        assertEquals(first, map.allocatePath("http://host/a/first.mp3"));
        new File(first).getParentFile().mkdirs();
        assertTrue(new File(first).createNewFile());
        // A second URL with the same last segment gets a different path, so the two keys do not
        // share a file.
        String second = map.allocatePath("http://host/b/first.mp3");
        assertNotEquals(first, second);
        map.setStatus("http://host/b/first.mp3", CacheItem.CacheStatus.QUEUED);
        // Only the setStatus call reached statusListener; the allocatePath calls before it added
        // nothing.
        assertEquals(Arrays.asList("http://host/b/first.mp3 QUEUED"), changes);
        // A third key goes past the capacity of 2, so the first key is removed, its file deleted
        // and the listener called with done true.
        map.setFlag("third", true);
        assertEquals(Arrays.asList("http://host/a/first.mp3 deleted"), deleted);
        assertFalse(new File(first).exists());
        assertFalse(map.contains("http://host/a/first.mp3"));

        AudioCacheMap other = new AudioCacheMap(5, null);
        other.setProgress("third", 7, CacheItem.CacheStatus.PAUSED);
        // The merged entry brings position 7 and PAUSED, so after the merge third is not stored
        // but keeps that position; write and read then carry the status and file names over to
        // another map.
        map.mergeFrom(other);
        assertFalse(map.isStored("third"));
        assertEquals(7, map.getItem("third").position);
        map.write(app, "copy.dat");
        AudioCacheMap copy = new AudioCacheMap(5, null);
        copy.read(app, "copy.dat");
        assertEquals(CacheItem.CacheStatus.PAUSED, copy.getStatus("third"));
        assertEquals(map.getFileName("http://host/b/first.mp3"), copy.getFileName("http://host/b/first.mp3"));
    }
}
