/*
 * A Runnable that closes the DIALOG_GET_TRACK_INFO dialog and opens DIALOG_TRACK_INFO for an item.
 * It fills in only the item's title and description and clears the artist, album, year and
 * shoutcast fields.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

final class Audio628914ShowTrackInfoTask implements Runnable {
	final Audio628914 audio; 
	final AudioItem item;
	Audio628914ShowTrackInfoTask(Audio628914 audio, AudioItem item) {
		this.audio = audio; 
		this.item = item;
	}
	@Override
	public final void run() {
		audio.removeDialog(Audio628914.DIALOG_GET_TRACK_INFO);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio628914.DIALOG_TRACK_INFO);
	}
}
