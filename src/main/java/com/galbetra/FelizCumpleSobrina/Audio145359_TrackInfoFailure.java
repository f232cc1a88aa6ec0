/*
 * Runnable bound to one audio screen, which serves as the toast's context; it must run on the main
 * thread, as removeDialog and Toast require.
 */
package com.galbetra.FelizCumpleSobrina;

import android.widget.Toast;

final class Audio145359_TrackInfoFailure implements Runnable {
	final Audio145359 audio;

	Audio145359_TrackInfoFailure(Audio145359 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		// Closes the progress dialog before the toast reports that track info was not available.
		audio.removeDialog(Audio145359.DIALOG_GETTING_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
