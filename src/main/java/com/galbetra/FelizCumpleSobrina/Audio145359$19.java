package com.galbetra.FelizCumpleSobrina;

import android.widget.Toast;

final class Audio145359$19 implements Runnable {
	final Audio145359 audio;

	Audio145359$19(Audio145359 paramAudio145359) {
		audio = paramAudio145359;
	}
	@Override
	public final void run() {
		// Closes dialog 3 before the toast reports that track info was not available.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
