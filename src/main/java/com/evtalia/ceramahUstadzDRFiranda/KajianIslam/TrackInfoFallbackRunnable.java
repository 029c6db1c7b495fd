package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

/**
 * Same display as TrackInfoResultCallback but without metadata. Here prepareTrackInfoDialog runs
 * before the fields are filled.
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
		audio.removeDialog(3);
		Audio628897.clearTrackInfo(audio);
		Audio628897.prepareTrackInfoDialog(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio628897.refreshTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
