/*
 * Plays a Playlist through one MediaPlayer at a time, driven by start command actions and by bound
 * screens calling its public methods. A PLAY naming a playlist the service does not hold is parked
 * in the pending fields while its PendingIntent asks for the list; the arriving list is handed
 * over on the main thread, where takePlaylist finishes the play. Each play releases the old
 * player, prepares a new one asynchronously and starts it in onPrepared. Every state change goes
 * through setState, which mirrors it into playlist.playerState and broadcasts STATE_CHANGED.
 */
package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist on a MediaPlayer. Screens bind it and drive it with the PLAY,
 * PAUSE, STOP, PREVIOUS and NEXT actions; it reports back through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; position, duration and seeking wait for
     * Playing or Paused.
     */
    public enum State {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PLAY = "com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = "com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.TITLE";

    /**
     * The running service, which playlists loaded or expanded by the manager are handed to.
     */
    private static volatile AudioService running;

    /**
     * takePlaylist is posted here so the playlist fields change on the main thread, where start
     * commands and the player's callbacks run too.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager localBroadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private State state = State.Stopped;
    /**
     * Kept from one PLAY to the next when the extra is absent, and sent with every STATE_CHANGED.
     */
    private int playerType;
    private String nowPlayingText = "";
    /**
     * Where a play starts while resume playback is on; a pause stores its position here.
     */
    public int resumePosition;
    private boolean resumePlayback;
    /**
     * A PLAY for a playlist this service does not hold waits here until that list arrives.
     */
    private String pendingPlaylistId;
    /**
     * -1, as in a PLAY without TRACK_INDEX, leaves the choice of track to play's handling of an
     * index outside the list.
     */
    private int pendingTrackIndex = -1;
    private String pendingTitle;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered for handOver; onDestroy clears it only if no newer instance has replaced it.
        running = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing; each command returns START_NOT_STICKY,
        // so the system does not recreate the service after killing it.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // When previous or next returns false nothing is played and the current player is left
            // untouched.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex(), null);
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.Trigger.MANUAL)) {
                play(playlist.getCurrentIndex(), null);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /**
     * Called on the manager's thread; the running service takes the list on its own thread.
     */
    private static void handOver(final Playlist arrived) {
        // Read once so the null check and the post use the same instance; a list arriving while no
        // service runs is dropped.
        final AudioService service = running;
        if (service != null && arrived != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(arrived);
                }
            });
        }
    }

    /**
     * A list a waiting PLAY asked for is played at its track; a fresh copy of the list being
     * played replaces it at the same track.
     */
    private void takePlaylist(Playlist arrived) {
        // Only a list with the pending id completes a parked PLAY; clearing pendingPlaylistId
        // first keeps a second arrival of the same list from playing again.
        if (arrived.id != null && arrived.id.equals(pendingPlaylistId)) {
            playlist = new Playlist(arrived);
            pendingPlaylistId = null;
            play(pendingTrackIndex, pendingTitle);
        } else if (playlist != null && playlist.isSamePlaylist(arrived)) {
            // The track playing is found in the refreshed list by normalized URI and made current;
            // if none matches, the new list keeps its own current index.
            Playlist copy = new Playlist(arrived);
            AudioItem current = getCurrentItem();
            for (int i = 0; i < copy.size(); i++) {
                if (AudioItem.isSameTrack(copy.getItem(i), current)) {
                    copy.setCurrentIndex(i);
                    break;
                }
            }
            copy.playerState = state;
            playlist = copy;
        }
    }

    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        String title = intent.getStringExtra(EXTRA_TITLE);
        // Example: holding list A, a PLAY naming B with index 3 parks B and 3 and sends the load
        // intent; B's arrival then plays track 3. A PLAY with no id acts on the held list.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingTitle = title;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // With the send refused, the id is cleared so a later arrival of that list
                    // does not start playback on its own.
                    pendingPlaylistId = null;
                }
            }
        } else if (state == State.Paused && (index == -1 || playlist.isCurrentIndex(index))) {
            player.start();
            setState(State.Playing);
        } else {
            play(index, title);
        }
    }

    /**
     * Plays the track at index, or the current track when index is not in the list. title, when
     * given, is the now-playing text instead of the track's own title.
     */
    private void play(int index, String title) {
        if (playlist == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        // Only one player exists at a time; the old one is released before the new one is built.
        releasePlayer();
        // A title "Dawn chorus" shows as given; a null or empty title falls back to the track's
        // own title.
        nowPlayingText = title != null && title.length() > 0 ? title : item.title;
        sendBroadcast("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", nowPlayingText);
        sendBroadcast("TRACK_CHANGED", null, null);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(player, item);
            // Preparing is set before prepareAsync, so isPrepared stays false until onPrepared
            // moves the state on.
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Failures while setting the source or starting preparation, such as an asset that
            // cannot be opened, end in Stopped with an ERROR broadcast.
            fail(item);
        }
    }

    /**
     * A downloaded track plays from its cached file, an asset through the AssetManager, anything
     * else from its URI.
     */
    private void setDataSource(MediaPlayer mediaPlayer, AudioItem item) throws IOException {
        // A cached copy wins over the track's own source; getStoredPath returns a path only for a
        // whole download whose file still exists.
        String cachedPath = AudioCacheMap.getStoredPath(item.uri);
        if (cachedPath != null) {
            mediaPlayer.setDataSource(cachedPath);
        } else if (item.isAsset()) {
            // Assets resolve against the playlist's folder; the descriptor is closed as soon as
            // setDataSource returns, which MediaPlayer allows.
            try (AssetFileDescriptor afd = getAssets().openFd(item.getAssetPath(playlist.folder))) {
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
        } else {
            mediaPlayer.setDataSource(item.uri);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Seeks before starting so sound begins at the stored position; a position of 0 or resume
        // playback turned off starts from the beginning.
        if (resumePlayback && resumePosition > 0) {
            mediaPlayer.seekTo(resumePosition);
        }
        mediaPlayer.start();
        setState(State.Playing);
    }

    /**
     * At a track's end the playlist decides what follows: the same track, the next, or nothing.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // With no following track from the playlist, stop releases the player and reports Stopped.
        if (playlist != null && playlist.next(Playlist.Trigger.TRACK_END)) {
            play(playlist.getCurrentIndex(), null);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(getCurrentItem());
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    /**
     * Stops first, so the error message stays on a screen's status line after the state change.
     */
    private void fail(AudioItem item) {
        releasePlayer();
        setState(State.Stopped);
        sendBroadcast("ERROR", "ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, item != null ? item.title : ""));
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            // Read after pausing; onPrepared seeks here on a later play when resume playback is
            // on.
            resumePosition = player.getCurrentPosition();
            setState(State.Paused);
        }
    }

    private void stop() {
        if (state != State.Stopped) {
            releasePlayer();
            setState(State.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored so AudioListAdapter can label the current row without asking the service.
            playlist.playerState = newState;
        }
        Intent intent = new Intent("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendBroadcast(String name, String extra, String value) {
        // Example: name TRACK_CHANGED gives the action "...terbaru.broadcast.TRACK_CHANGED"; extra
        // ERROR_MESSAGE gives the key "...terbaru.extra.ERROR_MESSAGE".
        Intent intent = new Intent("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extra != null) {
            intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra." + extra, value);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && item.type.isStream();
    }

    public boolean hasTrack() {
        return state != State.Stopped && getCurrentItem() != null;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    private boolean isPrepared() {
        // Preparing is excluded because MediaPlayer cannot report position or duration, or seek,
        // before it is prepared.
        return player != null && (state == State.Playing || state == State.Paused);
    }

    /**
     * In milliseconds, -1 while no track is prepared.
     */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * In milliseconds, -1 while no track is prepared.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Outside Playing or Paused the seek is dropped and nothing is broadcast; the broadcast
        // carries the requested position, not one read back from the player.
        if (isPrepared()) {
            player.seekTo(position);
            Intent intent = new Intent("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.broadcast.POSITION_CHANGED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru.extra.SEEK_POSITION", position);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Swaps the list without touching the player or the state, so a playing track keeps
        // playing until the next play call.
        this.playlist = playlist;
    }

    public void setResumePlayback(boolean resumePlayback) {
        this.resumePlayback = resumePlayback;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Without a playlist the mode is not kept, and getRepeatMode reports OFF.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }
}
