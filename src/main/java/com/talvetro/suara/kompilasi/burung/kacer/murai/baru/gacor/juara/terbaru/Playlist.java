package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A list of tracks with a current track, a play order and repeat rules. The screen and AudioService
 * share one instance while the service plays it.
 */
public class Playlist {

    public enum PlaylistMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * What moves the list on: the user, or the end of the current track.
     */
    public enum Trigger {
        MANUAL,
        TRACK_END
    }

    public enum LoadMode {
        AUTOMATIC
    }

    public ArrayList<AudioItem> items;
    /**
     * The play order while shuffling: indexes into items.
     */
    public ArrayList<Integer> shuffleOrder;
    public String name;
    public String id;
    public String title;
    public String description;
    public String category;
    public String author;
    public String language;
    public LoadMode loadMode;
    /**
     * The asset folder of the tracks, or null when their paths start at the assets' root.
     */
    public String folder;
    public String source;
    public long timestamp;
    public PlaylistMode playlistMode;
    public RepeatMode repeatMode;
    public AudioService.State playerState = AudioService.State.Stopped;
    private int currentIndex;

    Playlist(PlaylistBuilder builder) {
        items = builder.items != null ? new ArrayList<>(builder.items) : null;
        name = builder.name;
        id = builder.id;
        title = builder.title;
        description = builder.description;
        category = builder.category;
        author = builder.author;
        language = builder.language;
        loadMode = builder.loadMode;
        folder = builder.folder;
        source = builder.source;
        timestamp = builder.timestamp;
        playlistMode = builder.playlistMode;
        repeatMode = builder.repeatMode;
        if (playlistMode == PlaylistMode.SHUFFLE) {
            shuffle();
        }
    }

    /**
     * The playlist a PlaylistFile has read.
     */
    Playlist(PlaylistFile file) {
        this(file.builder);
    }

    /**
     * A copy with its own lists, at the same current track.
     */
    Playlist(Playlist other) {
        items = other.items != null ? new ArrayList<>(other.items) : null;
        shuffleOrder = other.shuffleOrder != null ? new ArrayList<>(other.shuffleOrder) : null;
        name = other.name;
        id = other.id;
        title = other.title;
        description = other.description;
        category = other.category;
        author = other.author;
        language = other.language;
        loadMode = other.loadMode;
        folder = other.folder;
        source = other.source;
        timestamp = other.timestamp;
        playlistMode = other.playlistMode;
        repeatMode = other.repeatMode;
        playerState = other.playerState;
        currentIndex = other.currentIndex;
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * The current track's index, the first track's until another is chosen; -1 when the list is
     * empty.
     */
    public int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    /**
     * An index outside the list is ignored.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == getCurrentIndex();
    }

    /**
     * Moves to the next track of the play order. A track's own end repeats it under ONE_TRACK;
     * past the last track the list wraps under ALL_TRACKS and otherwise stays. Returns false when
     * there is no next track.
     */
    public boolean next(Trigger trigger) {
        int size = size();
        if (size == 0) {
            return false;
        }
        if (trigger == Trigger.TRACK_END && repeatMode == RepeatMode.ONE_TRACK) {
            return getCurrentIndex() != -1;
        }
        int position = getOrderPosition() + 1;
        if (position >= size) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = getTrackAt(position);
        return true;
    }

    /**
     * Moves to the previous track of the play order; before the first it wraps under ALL_TRACKS
     * and otherwise stays. Returns false when there is no previous track.
     */
    public boolean previous() {
        int size = size();
        if (size == 0) {
            return false;
        }
        int position = getOrderPosition() - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = size - 1;
        }
        currentIndex = getTrackAt(position);
        return true;
    }

    /**
     * A new random play order over all tracks.
     */
    public void shuffle() {
        ArrayList<Integer> order = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * The same list, told by its id.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /**
     * Nothing is shared between playlists to check: each keeps its own play order in step with
     * its tracks (see getOrderPosition).
     */
    static void validate() {
    }

    /**
     * Whether the screen's list is built by the playlist manager and cached in a file (true), or
     * built inline when the screen opens (false). A list is expandable when its four track arrays
     * hold tracks and line up; otherwise there is nothing to expand and the screen builds an empty
     * list at once.
     */
    static boolean isExpandable(Context context) {
        Resources resources = context.getResources();
        String[] files = resources.getStringArray(R.array.Audio215433_track_files);
        return files.length > 0
                && files.length == resources.getStringArray(R.array.Audio215433_track_titles).length
                && files.length == resources.getStringArray(R.array.Audio215433_track_descriptions).length
                && files.length == resources.getStringArray(R.array.Audio215433_track_types).length;
    }

    private boolean isShuffling() {
        return playlistMode == PlaylistMode.SHUFFLE;
    }

    /**
     * Where the current track stands in the play order, -1 when it is not in it. A shuffle order
     * that no longer matches the tracks is made anew.
     */
    private int getOrderPosition() {
        if (!isShuffling()) {
            return getCurrentIndex();
        }
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return shuffleOrder.indexOf(getCurrentIndex());
    }

    private int getTrackAt(int position) {
        return isShuffling() ? shuffleOrder.get(position) : position;
    }

    public static class PlaylistBuilder {
        public enum BuilderState {
            PENDING,
            RUNNING,
            BUILDING,
            COMPLETE,
            CANCELLED
        }

        public volatile BuilderState state = BuilderState.PENDING;
        public ArrayList<AudioItem> items;
        public String name;
        public String id;
        public String title;
        public String description;
        public String category;
        public String author;
        public String language;
        public String folder;
        public String source;
        public long timestamp;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * A list titled with the app's title.
         */
        public PlaylistBuilder(Context context) {
            title = AppTitle.getTitle(context, AppTitle.getDefaultIndex(context));
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Builds the tracks from parallel arrays of equal length, each type naming an
         * AudioItem.Type. Arrays that don't line up leave no tracks; a cancel stops the build with
         * the tracks made so far.
         */
        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] types) {
            items = null;
            state = BuilderState.BUILDING;
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                items = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; i++) {
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    itemBuilder.uri = files[i];
                    itemBuilder.title = titles[i];
                    itemBuilder.description = descriptions[i];
                    itemBuilder.type = AudioItem.Type.valueOf(types[i]);
                    items.add(itemBuilder.build());
                }
            }
            timestamp = System.currentTimeMillis();
            state = BuilderState.COMPLETE;
            return this;
        }

        public Playlist build() {
            return new Playlist(this);
        }

        public void cancel() {
            state = BuilderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuilderState.CANCELLED;
        }
    }

    /**
     * A playlist stored as JSON in the app's private files: its fields, its tracks and, as
     * "written", the time the file was written.
     */
    public static class PlaylistFile {
        public enum FileState {
            PENDING,
            RUNNING,
            COMPLETE,
            CANCELLED,
            FAILED
        }

        public volatile FileState state = FileState.PENDING;
        /**
         * When the file was written.
         */
        public long timestamp;
        private final Playlist playlist;
        private PlaylistBuilder builder;

        /**
         * A file to read.
         */
        public PlaylistFile() {
            playlist = null;
        }

        /**
         * A file to write the playlist to.
         */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it can't
         * be read or is no playlist.
         */
        public void read(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                PlaylistBuilder read = new PlaylistBuilder(getString(json, "id"), getString(json, "title"));
                read.name = getString(json, "name");
                read.description = getString(json, "description");
                read.category = getString(json, "category");
                read.author = getString(json, "author");
                read.language = getString(json, "language");
                read.folder = getString(json, "folder");
                read.source = getString(json, "source");
                read.timestamp = json.getLong("timestamp");
                read.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                read.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                read.items = new ArrayList<>(tracks.length());
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    itemBuilder.uri = track.getString("uri");
                    itemBuilder.title = track.getString("title");
                    itemBuilder.description = track.getString("description");
                    itemBuilder.type = AudioItem.Type.valueOf(track.getString("type"));
                    read.items.add(itemBuilder.build());
                }
                timestamp = json.getLong("written");
                builder = read;
                state = FileState.COMPLETE;
            } catch (JSONException | IllegalArgumentException e) {
                state = FileState.FAILED;
                throw new IOException(filename + " holds no playlist", e);
            }
        }

        public void write(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                json.put("name", playlist.name);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("category", playlist.category);
                json.put("author", playlist.author);
                json.put("language", playlist.language);
                json.put("folder", playlist.folder);
                json.put("source", playlist.source);
                json.put("timestamp", playlist.timestamp);
                json.put("loadMode", String.valueOf(playlist.loadMode));
                json.put("playlistMode", String.valueOf(playlist.playlistMode));
                json.put("repeatMode", String.valueOf(playlist.repeatMode));
                JSONArray tracks = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.getItem(i);
                    tracks.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("type", item.type.name()));
                }
                json.put("tracks", tracks);
                timestamp = System.currentTimeMillis();
                json.put("written", timestamp);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = FileState.COMPLETE;
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * A field that was null when written (and so left out) reads back as null.
         */
        private static String getString(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
