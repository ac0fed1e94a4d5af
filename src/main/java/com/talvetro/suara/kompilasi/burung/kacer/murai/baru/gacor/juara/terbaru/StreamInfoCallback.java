/*
 * Forwards results for one AudioItem to Audio215433: a resolved track goes to showTrackInfo, and a
 * file error with status -3 or -1 stores the uri in lastBad7Html; other statuses are ignored.
 */
package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

final class StreamInfoCallback implements ItemCallback {
	final Audio215433 outer;
	final AudioItem item;
	StreamInfoCallback(Audio215433 audio215433, AudioItem audioItem) {
		this.outer = audio215433;
		this.item = audioItem;
	}
	@Override
	public final void onTrackResolved(ResolvedTrack resolvedTrack) {
		this.outer.showTrackInfo(this.item, resolvedTrack);
	}
	@Override
	public final void onFileError(String uri, int status) {
		switch (status) {
			case -3: {
				this.outer.lastBad7Html = uri;
				break;
			}
			case -1: {
				this.outer.lastBad7Html = uri;
				break;
			}
		}
	}
}
