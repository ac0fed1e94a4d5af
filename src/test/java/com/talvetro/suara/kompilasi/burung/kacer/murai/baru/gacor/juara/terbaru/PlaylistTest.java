/*
 * Robolectric tests of Playlist's play order and of Audio215433_PlaylistManager's file handling.
 * The first two tests build three-track playlists in memory and step through them with next and
 * previous. The others start the screen or the manager service and check the saved playlist file
 * and its timestamp, the manager's status, and its LOADED or NOT_LOADED broadcasts.
 */
package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

import android.app.Application;
import android.content.Intent;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AndroidHost.row;
import static com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AndroidHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist's play order rules, and the playlist manager's LOAD, EXPAND and SAVE as the screen
 * uses them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix of the manager's broadcast actions for this screen; tests append PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private static final String MANAGER = "com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.Audio215433.PlaylistManager.broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
    }

    /**
     * Three tracks a, b and c titled A, B and C with empty descriptions; only the third is a
     * STREAM, which the first test checks through its type.
     */
    private static Playlist playlist(Playlist.PlaylistMode mode, Playlist.RepeatMode repeat) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title");
        builder.setTracks(new String[]{"a", "b", "c"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"FILE", "FILE", "STREAM"});
        builder.playlistMode = mode;
        builder.repeatMode = repeat;
        return builder.build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // With repeat off, previous at index 0 fails, next moves 0 to 1 to 2 for either trigger,
        // and next at the last index fails and leaves the index at 2.
        Playlist off = playlist(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        assertTrue(off.items.get(2).type.isStream());
        assertFalse(off.previous());
        assertTrue(off.next(Playlist.Trigger.TRACK_END));
        assertTrue(off.next(Playlist.Trigger.MANUAL));
        assertFalse(off.next(Playlist.Trigger.TRACK_END));
        assertEquals(2, off.getCurrentIndex());

        // ONE_TRACK repeats only on TRACK_END: index 1 stays 1, while a MANUAL next still moves on
        // to 2.
        Playlist one = playlist(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        assertTrue(one.next(Playlist.Trigger.TRACK_END));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.next(Playlist.Trigger.MANUAL));
        assertEquals(2, one.getCurrentIndex());

        // ALL_TRACKS wraps both ways: previous from 0 goes to 2, and next from 2 returns to 0.
        Playlist all = playlist(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
        assertTrue(all.next(Playlist.Trigger.TRACK_END));
        assertEquals(0, all.getCurrentIndex());
    }

    @Test
    public void shuffleStepsThroughItsOrder() {
        Playlist shuffled = playlist(Playlist.PlaylistMode.SHUFFLE, Playlist.RepeatMode.OFF);
        // shuffleOrder must be a permutation of 0, 1 and 2; next and previous then follow it
        // instead of index order, and a MANUAL next at its end fails with repeat off.
        List<Integer> order = new ArrayList<>(shuffled.shuffleOrder);
        List<Integer> sorted = new ArrayList<>(order);
        sorted.sort(null);
        assertEquals(Arrays.asList(0, 1, 2), sorted);
        shuffled.setCurrentIndex(order.get(0));
        assertTrue(shuffled.next(Playlist.Trigger.MANUAL));
        assertEquals(order.get(1).intValue(), shuffled.getCurrentIndex());
        assertTrue(shuffled.next(Playlist.Trigger.TRACK_END));
        assertEquals(order.get(2).intValue(), shuffled.getCurrentIndex());
        assertFalse(shuffled.next(Playlist.Trigger.MANUAL));
        assertTrue(shuffled.previous());
        assertEquals(order.get(1).intValue(), shuffled.getCurrentIndex());
    }

    @Test
    public void theScreenExpandsSavesAndRefreshesItsList() throws Exception {
        // Starting the screen expands its list and saves it, and the saved file holds three
        // tracks.
        ActivityController<Audio215433> controller = Robolectric.buildActivity(Audio215433.class).setup();
        host.loaded(controller.get());
        host.settleUntil(() -> Audio215433_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(app, "Audio215433_playlist.json");
        assertEquals(3, new Playlist(file).size());
        MenuItem refresh = shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh);
        // Refresh expands the item's action view while it works and collapses it when done, and
        // the list is then saved again.
        shadowOf(controller.get()).getOptionsMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        host.settleUntil(() -> !refresh.isActionViewExpanded());
        host.settleUntil(() -> Audio215433_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
        file.read(app, "Audio215433_playlist.json");
        long written = file.timestamp;
        // The 5 ms pause lets a save made after stopping carry a timestamp greater than written,
        // which is what the wait below looks for.
        Thread.sleep(5);
        controller.pause().stop();
        host.settleUntil(() -> {
            try {
                file.read(app, "Audio215433_playlist.json");
                return file.timestamp > written;
            } catch (IOException e) {
                return false;
            }
        });
    }

    @Test
    public void aFreshFileIsLoadedAStaleOneRefusedAndNoneNotFound() throws Exception {
        List<Intent> results = AndroidHost.record(MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_NOT_LOADED");
        // No playlist file exists yet, so LOAD broadcasts NOT_LOADED and sets the status to
        // NOT_FOUND.
        app.startService(Audio215433_PlaylistManager.createLoadIntent(app, "Audio215433_playlist.json"));
        host.settleUntil(() -> results.size() == 1);
        assertEquals(MANAGER + "PLAYLIST_NOT_LOADED", results.get(0).getAction());
        assertEquals(PlaylistStatus.NOT_FOUND, Audio215433_PlaylistManager.readStatus(app));

        AndroidHost.storePlaylist(AndroidHost.track("http://127.0.0.1/live", "Live", AudioItem.Type.STREAM));
        // After 20 ms the file is older than the 10 ms MAX_AGE given with the request, so it is
        // refused as STALE.
        Thread.sleep(20);
        app.startService(Audio215433_PlaylistManager.createLoadIntent(app, "Audio215433_playlist.json")
                .putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 10L));
        host.settleUntil(() -> results.size() == 2);
        assertEquals(MANAGER + "PLAYLIST_NOT_LOADED", results.get(1).getAction());
        assertEquals(PlaylistStatus.STALE, Audio215433_PlaylistManager.readStatus(app));

        // Opening the screen produces a third broadcast, LOADED; its first row shows the stream
        // track, and the current playlist keeps the STREAM type and the screen's class name as its
        // id.
        Audio215433 activity = host.open();
        assertEquals(MANAGER + "PLAYLIST_LOADED", results.get(2).getAction());
        assertEquals("Live", text(row(activity, 0), R.id.row_title));
        Playlist loaded = Audio215433_PlaylistManager.getCurrentPlaylist();
        assertEquals(Audio215433.class.getName(), loaded.id);
        assertEquals(AudioItem.Type.STREAM, loaded.getItem(0).type);
    }
}
