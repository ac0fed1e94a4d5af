package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

/**
 * What a lookup found out about a track: a title and, for a stream, its server's figures.
 */
public class ResolvedTrack {
    private static final ResolvedTrack EMPTY = new ResolvedTrack("");

    private final String title;
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    ResolvedTrack(String title) {
        this.title = title != null ? title : "";
    }

    /**
     * The one result that stands for nothing found.
     */
    public static ResolvedTrack empty() {
        return EMPTY;
    }

    public String getTitle() {
        return title;
    }
}
