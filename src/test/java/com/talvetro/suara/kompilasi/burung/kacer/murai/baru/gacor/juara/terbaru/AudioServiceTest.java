/*
 * Robolectric tests that drive AudioService through the Audio215433 screen and through intents.
 * They check state broadcasts, the service's state and playlist, and the text and visibility of
 * the screen's views. setUp gives every media source a duration of 3000 ms and takes the service
 * instance from AndroidHost, and each action is followed by host.settle before results are
 * checked. The tests cover row taps, the control buttons and seek bar, repeat and shuffle at a
 * track's end, an unplayable track, and a play request that arrives before its playlist is loaded.
 */
package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AndroidHost.row;
import static com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.AndroidHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioService driven by the screen: playing a row, the controls, and what follows a track's end.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the service's broadcast actions; tests append STATE_CHANGED, POSITION_CHANGED or
     * ERROR.
     */
    private static final String BROADCAST = "com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.broadcast.";
    private AndroidHost host;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        host = new AndroidHost();
        service = host.get(AudioService.class);
    }

    /**
     * Returns the STATE extra of each recorded broadcast in the order it was sent.
     */
    private static List<String> states(List<Intent> broadcasts) {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            states.add(intent.getStringExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.STATE"));
        }
        return states;
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        Audio215433 activity = host.open();
        // Recording starts after the screen is open, so only the states caused by the tap are
        // collected, Preparing then Playing.
        List<Intent> changes = AndroidHost.record(BROADCAST + "STATE_CHANGED");
        row(activity, 1).performClick();
        host.settle(100);
        assertEquals(Arrays.asList("Preparing", "Playing"), states(changes));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("Tone C sharp", text(activity, R.id.track_title));
        // The total of 0:03 comes from the 3000 ms duration set in setUp; after a further 1100 ms
        // the current time reads 0:01.
        assertEquals("0:03", text(activity, R.id.time_total));
        assertEquals("Playing", text(row(activity, 1), R.id.row_state));
        host.settle(1100);
        assertEquals("0:01", text(activity, R.id.time_current));
    }

    @Test
    public void controlsActOnTheService() throws Exception {
        Audio215433 activity = host.open();
        row(activity, 0).performClick();
        host.settle(100);
        activity.findViewById(R.id.pause).performClick();
        host.settle(100);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // While paused the current time is expected to blink: four samples taken 300 ms apart must
        // include both VISIBLE and INVISIBLE.
        Set<Integer> blinks = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            host.settle(300);
            blinks.add(activity.findViewById(R.id.time_current).getVisibility());
        }
        assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), blinks);
        activity.findViewById(R.id.play).performClick();
        host.settle(100);
        assertEquals(AudioService.State.Playing, service.getState());
        // From row 0, next moves to row 1, titled Tone C sharp, and prev returns to Tone A.
        activity.findViewById(R.id.next).performClick();
        host.settle(100);
        assertEquals("Tone C sharp", text(activity, R.id.track_title));
        activity.findViewById(R.id.prev).performClick();
        host.settle(100);
        assertEquals("Tone A", text(activity, R.id.track_title));
        List<Intent> seeks = AndroidHost.record(BROADCAST + "POSITION_CHANGED");
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener with fromUser true as a drag would; the service then broadcasts
        // SEEK_POSITION 2000 and the screen shows 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.settle(10);
        assertEquals(2000, seeks.get(0).getIntExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.SEEK_POSITION", 0));
        assertEquals("0:02", text(activity, R.id.time_current));
        // Stop from the options menu resets the current time to 0:00 and shows the play button
        // again.
        host.menu(activity, R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aTracksEndFollowsRepeatAndShuffle() throws Exception {
        // A 500 ms track ends within each 700 ms settle, so every step below sees what a track's
        // end does.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        Audio215433 activity = host.open();
        // Each click moves the repeat mode on: after the first, row 1 ends and stays current and
        // playing; after the second, row 2 ends and wraps to 0; after the third, row 2 ends and
        // playback stops.
        activity.findViewById(R.id.indicator_repeat).performClick();
        row(activity, 1).performClick();
        host.settle(700);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());
        activity.findViewById(R.id.indicator_repeat).performClick();
        row(activity, 2).performClick();
        host.settle(700);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        activity.findViewById(R.id.indicator_repeat).performClick();
        row(activity, 2).performClick();
        host.settle(700);
        assertEquals(AudioService.State.Stopped, service.getState());
        activity.findViewById(R.id.indicator_shuffle).performClick();
        // With shuffle on, playing the first index of shuffleOrder and letting it end moves to the
        // second index in that order.
        List<Integer> order = service.getPlaylist().shuffleOrder;
        row(activity, order.get(0)).performClick();
        host.settle(700);
        assertEquals(order.get(1).intValue(), service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aTrackThatCannotBeOpenedEndsInError() throws Exception {
        // The track's source cannot be opened, so one ERROR broadcast is sent, the state ends as
        // Stopped and the title shows the failure text.
        AndroidHost.storePlaylist(AndroidHost.track("missing.wav", "Missing", AudioItem.Type.FILE));
        Audio215433 activity = host.open();
        List<Intent> errors = AndroidHost.record(BROADCAST + "ERROR");
        row(activity, 0).performClick();
        host.settle(100);
        assertEquals(1, errors.size());
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Missing", text(activity, R.id.track_title));
    }

    @Test
    public void aPlayForAListItDoesNotHoldPlaysOnceTheListIsLoaded() throws Exception {
        AndroidHost.storePlaylist(AndroidHost.track("tone_440.wav", "First", AudioItem.Type.FILE),
                AndroidHost.track("tone_554.wav", "Second", AudioItem.Type.FILE));
        Context app = RuntimeEnvironment.getApplication();
        // A LOAD intent for the stored playlist file, passed as a PendingIntent with the play
        // request so the service can load a list it does not yet hold.
        Intent load = Audio215433_PlaylistManager.createLoadIntent(app, "Audio215433_playlist.json");
        String extra = "com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.";
        // Asks for TRACK_INDEX 1 of the list whose id is the screen's class name; the service
        // plays Second once that list is loaded.
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(extra + "TRACK_INDEX", 1)
                .putExtra(extra + "PLAYLIST_ID", Audio215433.class.getName())
                .putExtra(extra + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        host.settleUntil(() -> service.isPlaying());
        assertEquals("Second", service.getNowPlayingText());
        assertEquals(Audio215433.class.getName(), service.getPlaylist().id);
        // The list the manager expands reaches the service that plays it, with no screen open.
        String manager = "com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.PlaylistManager.extra.";
        // EXPAND builds the list from four string-array resources, after which the service's
        // playlist holds three tracks starting with Tone A.
        app.startService(new Intent(Audio215433_PlaylistManager.getActionPrefix() + "action.EXPAND", null, app, Audio215433_PlaylistManager.class)
                .putExtra(manager + "FILES_RES_ID", R.array.Audio215433_track_files)
                .putExtra(manager + "TITLES_RES_ID", R.array.Audio215433_track_titles)
                .putExtra(manager + "DESCRIPTIONS_RES_ID", R.array.Audio215433_track_descriptions)
                .putExtra(manager + "TRACK_TYPES_RES_ID", R.array.Audio215433_track_types));
        host.settleUntil(() -> service.getPlaylist().size() == 3);
        assertEquals("Tone A", service.getPlaylist().getItem(0).title);
    }
}
