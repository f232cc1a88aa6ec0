package com.galbetra.FelizCumpleSobrina;

final class Audio145359$18 implements Runnable {
	final AudioItem item;
	final Audio145359 audio;

	Audio145359$18(Audio145359 paramAudio145359, AudioItem audioItem) {
		audio = paramAudio145359;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with only the item's title and description. All other fields are cleared
		// so older values are not shown.
		audio.removeDialog(3);
		audio.cancelTrackInfoTask();
		audio.startTrackInfoTimer();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.dismissTrackInfoRunnable();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
