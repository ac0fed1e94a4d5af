package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Audio215433 outer;
	TrackInfoErrorToast(Audio215433 audio215433) {
		this.outer = audio215433;
	}
	@Override
	public final void run() {
		// Closes the progress dialog and tells the user the track info could not be fetched.
		this.outer.removeDialog(Audio215433.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
