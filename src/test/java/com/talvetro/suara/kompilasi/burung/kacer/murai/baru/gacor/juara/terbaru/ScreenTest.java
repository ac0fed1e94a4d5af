/*
 * Checks the Audio215433 screen's own behaviour under Robolectric, with every media source
 * reporting a 3000 ms length: its first view on opening, the shuffle and repeat toggles and how
 * they survive a new screen, the share intent, the go-to-current entry with nothing playing, and a
 * rotation while an autoplayed track runs. Tests open the screen through AndroidHost, or build it
 * with an ActivityController when they must pause, destroy or recreate it, and read AudioService's
 * state through the host in both cases.
 */
package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import static com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AndroidHost.row;
import static com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AndroidHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the screen does on its own: what it shows when opened, its modes, share, the go-to entry
 * and its return after rotation.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        // Every data source gets a 3000 ms duration and no preparation delay, so tracks prepare at
        // once and have a fixed length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        host = new AndroidHost();
    }

    @Test
    public void opensWithEveryTrackAndNoTrack() throws Exception {
        Audio215433 activity = host.open();
        assertEquals("Audio", activity.getTitle().toString());
        // Row count and titles are checked against the title string array, so the test follows the
        // resource rather than a fixed count.
        String[] titles = activity.getResources().getStringArray(R.array.Audio215433_track_titles);
        assertEquals(titles.length, ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(activity, i), R.id.row_title));
        }
        // Before anything plays only row 0 shows a state label, row 1 hides it with GONE, and the
        // player bar shows no track, zero times and the play button alone.
        assertEquals("Stopped", text(row(activity, 0), R.id.row_state));
        assertEquals(View.GONE, row(activity, 1).findViewById(R.id.row_state).getVisibility());
        assertEquals("No track selected", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    public void shuffleAndRepeatAreToggledAndKept() throws Exception {
        // Built with a controller rather than host.open so this instance can later be paused,
        // stopped and destroyed before the screen is opened again.
        ActivityController<Audio215433> controller = Robolectric.buildActivity(Audio215433.class).setup();
        Audio215433 activity = host.loaded(controller.get());
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        Playlist playlist = host.get(AudioService.class).getPlaylist();
        assertEquals(Playlist.PlaylistMode.SHUFFLE, playlist.playlistMode);
        // The shuffle order must hold three entries, matching the three rows.
        assertEquals(3, playlist.shuffleOrder.size());
        // The three arrays are read in step: index i gives the toast, mode and icon expected after
        // click i+1, so the second click must give ALL_TRACKS with the plain repeat icon and the
        // third must turn repeat off.
        String[] announced = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < modes.length; i++) {
            activity.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(announced[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], host.get(AudioService.class).getRepeatMode());
            assertEquals(icons[i], shadowOf(((android.widget.ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        }
        // A fourth click moves from OFF back to ONE_TRACK, which the reopened menu must show
        // checked as repeat_mode_single.
        activity.findViewById(R.id.indicator_repeat).performClick();
        // The screen comes back with both modes in its menu.
        controller.pause().stop().destroy();
        Audio215433 reopened = host.open();
        Menu menu = shadowOf(reopened).getOptionsMenu();
        // onPrepareOptionsMenu is called directly so the checked items reflect the service's modes
        // at this moment.
        reopened.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        // Menu items set a mode directly instead of cycling: shuffle off gives SEQUENTIAL and
        // repeat_mode_all gives ALL_TRACKS.
        host.menu(reopened, R.id.shuffle_mode_off);
        host.menu(reopened, R.id.repeat_mode_all);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, host.get(AudioService.class).getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.get(AudioService.class).getRepeatMode());
    }

    @Test
    public void sharesWhatPlaysOrTheCurrentTrack() throws Exception {
        Audio215433 activity = host.open();
        // With nothing played, share names the first track, Tone A; after row 1 is clicked and
        // left to play, it names that track instead.
        host.menu(activity, R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone A", share.getStringExtra(Intent.EXTRA_TEXT));
        row(activity, 1).performClick();
        host.settle(300);
        host.menu(activity, R.id.share);
        assertEquals("Listening to Tone C sharp",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackTellsThereIsNone() throws Exception {
        Audio215433 activity = host.open();
        host.menu(activity, R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsWhatPlaysAndAutoPlayTrackPlaysOnce() throws Exception {
        // The launch intent asks for autoplay of track index 2, which after settling must be Tone
        // E.
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 2);
        ActivityController<Audio215433> controller = Robolectric.buildActivity(Audio215433.class, launch).setup();
        host.loaded(controller.get());
        host.settle(1200);
        assertEquals("Tone E", text(controller.get(), R.id.track_title));
        Audio215433 before = controller.get();
        // recreate builds a new instance from the same intent, which still carries the autoplay
        // extra, so the track must not be started a second time.
        controller.recreate();
        host.loaded(controller.get());
        assertNotSame(before, controller.get());
        assertEquals("Tone E", text(controller.get(), R.id.track_title));
        assertEquals(3, ((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildCount());
        // The track plays on from where it was, not from its start again.
        assertTrue(host.get(AudioService.class).getCurrentPosition() >= 1500);
    }
}
