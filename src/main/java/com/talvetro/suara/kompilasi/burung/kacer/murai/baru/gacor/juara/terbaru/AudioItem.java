package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist. uri is an asset path (relative to the playlist's folder) or a URL.
 */
public class AudioItem implements Parcelable {

    /**
     * The names of these constants are the values of the track_types arrays.
     */
    public enum Type {
        FILE(false),
        STREAM(true);

        private final boolean stream;

        Type(boolean stream) {
            this.stream = stream;
        }

        public boolean isStream() {
            return stream;
        }
    }

    private static final AudioItem EMPTY = new Builder().build();

    public final String uri;
    public final String title;
    public final String description;
    public final Type type;
    public final String album;
    public final String artist;
    public final String year;

    AudioItem(String uri, String title, String description, Type type, String album,
              String artist, String year) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type != null ? type : Type.FILE;
        this.album = album;
        this.artist = artist;
        this.year = year;
    }

    public static class Builder {
        public String uri = "";
        public String title = "";
        public String description = "";
        public Type type = Type.FILE;

        public AudioItem build() {
            return new AudioItem(uri, title, description, type, null, null, null);
        }
    }

    /**
     * The one item that stands for no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * The form two spellings of one URI share: trimmed, decoded and without a trailing slash.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String normalized = Uri.decode(uri.trim());
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Two items are the same track when their normalized URIs match, ignoring case.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /**
     * An asset path has no URI scheme.
     */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && Uri.parse(uri).getScheme() == null;
    }

    /**
     * The asset path of this track in the playlist's asset folder: "a" and "b.wav" give
     * "a/b.wav"; an empty or null folder gives the uri as it is.
     */
    public String getAssetPath(String folder) {
        return folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
    }

    /**
     * An http or https URL can be fetched into the cache.
     */
    public boolean isDownloadable() {
        return hasShareableUri();
    }

    /**
     * An http or https URL means something to whoever it is shared with; an asset path does not.
     */
    public boolean hasShareableUri() {
        if (uri == null) {
            return false;
        }
        String scheme = Uri.parse(uri).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && type == other.type
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(year, other.year);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{uri, title, description, type, album, artist, year});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
