/*
 * Runnable that opens the audio screen's info dialog for an item using only its title and
 * description, with no tag lookup.
 */
package com.galbetra.FelizCumpleSobrina;

final class Audio145359_ShowItemInfo implements Runnable {
	final AudioItem item;
	final Audio145359 audio;

	Audio145359_ShowItemInfo(Audio145359 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows the info dialog with only the item's title and description. All other fields are
		// cleared so older values are not shown.
		audio.removeDialog(Audio145359.DIALOG_GETTING_INFO);
		audio.cancelTrackInfoTask();
		// Follows the same steps as Audio145359_FileInfoCallback with blank tags, except that the
		// timer starts before the fields are filled rather than just before the dialog opens.
		audio.startTrackInfoTimer();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.dismissTrackInfoRunnable();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio145359.DIALOG_INFO);
	}
}
