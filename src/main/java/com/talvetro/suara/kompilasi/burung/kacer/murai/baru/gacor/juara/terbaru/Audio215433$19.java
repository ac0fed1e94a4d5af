package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

import android.widget.Toast;

final class Audio215433$19 implements Runnable {
	final Audio215433 outer;
	Audio215433$19(Audio215433 audio215433) {
		this.outer = audio215433;
	}
	@Override
	public final void run() {
		// Closes dialog 3 and tells the user the track info could not be fetched.
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
