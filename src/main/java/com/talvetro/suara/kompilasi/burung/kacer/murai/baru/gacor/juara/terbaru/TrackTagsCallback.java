/*
 * Receives track tags for one AudioItem and fills the activity's track-info fields from those tags
 * and the item, then shows the track-info dialog.
 */
package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

final class TrackTagsCallback implements TrackInfoCallback {
	final Audio215433 outer;
	final AudioItem item;
	TrackTagsCallback(Audio215433 audio215433, AudioItem audioItem) {
		this.outer = audio215433;
		this.item = audioItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog is dismissed and every info field is rebuilt before the info
		// dialog is shown.
		this.outer.removeDialog(Audio215433.DIALOG_GETTING_TRACK_INFO);
		Audio215433.resetTrackInfo(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		// When trackInfo is null, artist, album and year become empty strings, while the title and
		// description still come from the item.
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// No shoutcast data comes from a TrackInfo, so this field is always empty on this path.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio215433.updateTitle(this.outer);
		this.outer.showingTrackInfo = true;
		Audio215433.refreshViews(this.outer);
		this.outer.showDialog(Audio215433.DIALOG_SHOWING_TRACK_INFO);
	}
}
