/*
 * Closes the progress dialog and shows the track info dialog filled only with the item's title and
 * description, blanking artist, album, year and shoutcast fields, then marks track info as
 * showing.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

/**
 * Same display as Audio628897TrackInfoResultCallback but without metadata.
 */
final class TrackInfoFallbackRunnable implements Runnable {
	final Audio628897 audio;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio628897 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		audio.removeDialog(Audio628897.DIALOG_GETTING_TRACK_INFO);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio628897.DIALOG_TRACK_INFO);
	}
}
