/*
 * Receives the tags read for a bundled file and copies them, with the item's title and
 * description, into the audio screen's track-info fields. It fills every field first and shows the
 * info dialog last.
 */
package com.galbetra.FelizCumpleSobrina;

final class Audio145359_FileInfoCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audio145359 audio;

	Audio145359_FileInfoCallback(Audio145359 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Closes the progress dialog and stops the lookup before the info dialog shows the result.
		audio.removeDialog(Audio145359.DIALOG_GETTING_INFO);
		audio.cancelTrackInfoTask();
		// The title always comes from the playlist item, never from the file's tags.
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
		// A bundled file has no stream, so the stream field is always blank.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.dismissTrackInfoRunnable();
		audio.showingTrackInfo = true;
		audio.startTrackInfoTimer();
		audio.showDialog(Audio145359.DIALOG_INFO);
	}
}
