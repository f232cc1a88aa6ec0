package com.galbetra.FelizCumpleSobrina;

final class Audio145359$17 implements TrackInfoCallback {
	final AudioItem item;
	final Audio145359 audio;

	Audio145359$17(Audio145359 paramAudio145359, AudioItem audioItem) {
		audio = paramAudio145359;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Closes dialog 3 and stops the lookup before dialog 2 shows the result.
		audio.removeDialog(3);
		audio.cancelTrackInfoTask();
		audio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty rather than showing values from a
		// previous track.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.dismissTrackInfoRunnable();
		audio.showingTrackInfo = true;
		audio.startTrackInfoTimer();
		audio.showDialog(2);
	}
}
