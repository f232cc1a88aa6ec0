/*
 * Passes the stream metadata fetched for an item to the audio screen's showTrackInfo, and records
 * the uri when a status says the stream has no usable stats.
 */
package com.galbetra.FelizCumpleSobrina;

final class Audio145359_StreamInfoListener implements MetadataFetchTask.Listener {
	final AudioItem item;
	final Audio145359 audio;

	Audio145359_StreamInfoListener(Audio145359 audio, AudioItem item) {
		this.item = item;
		this.audio = audio;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onStatus(String uri, int statusCode) {
		// Only a stream with no stats or an invalid stats page is stored. Other statuses leave
		// lastHtml unchanged.
		if ((statusCode == MetadataFetchTask.STATUS_NO_STATS) || (statusCode == MetadataFetchTask.STATUS_INVALID_PAGE)) {
			// lastHtml receives the uri itself, not the content of any page.
			audio.lastHtml = uri;
		}
	}
}
