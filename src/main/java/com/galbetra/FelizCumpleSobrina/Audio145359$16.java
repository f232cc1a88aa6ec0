package com.galbetra.FelizCumpleSobrina;

final class Audio145359$16 implements MetadataFetchTask.Listener {
	final AudioItem item;
	final Audio145359 audio;

	Audio145359$16(Audio145359 paramAudio145359, AudioItem audioItem) {
		item = audioItem;
		audio = paramAudio145359;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onStatus(String html, int statusCode) {
		// Only statuses -3 and -1 store the HTML. Other statuses leave lastHtml unchanged.
		if ((statusCode == -3) || (statusCode == -1)) {
			audio.lastHtml = html;
		}
	}
}
