/*
 * A Runnable that shows the track-info dialog for an item using only the item's own title and
 * description, after removing the progress dialog and resetting the fields.
 */
package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

final class TrackInfoFallback implements Runnable {
	final Audio215433 outer;
	final AudioItem item;
	TrackInfoFallback(Audio215433 audio215433, AudioItem audioItem) {
		this.outer = audio215433;
		this.item = audioItem;
	}
	@Override
	public final void run() {
		this.outer.removeDialog(Audio215433.DIALOG_GETTING_TRACK_INFO);
		Audio215433.resetTrackInfo(this.outer);
		Audio215433.refreshViews(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		// Fields that have no source here are set to empty strings rather than left as they were.
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio215433.updateTitle(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(Audio215433.DIALOG_SHOWING_TRACK_INFO);
	}
}
