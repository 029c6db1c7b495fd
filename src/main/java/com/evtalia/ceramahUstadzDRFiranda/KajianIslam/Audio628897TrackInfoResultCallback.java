package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

/**
 * Replaces dialog 3 with dialog 2 filled from the result. A null result leaves artist, album and
 * year empty rather than stale.
 */
final class Audio628897TrackInfoResultCallback implements ResultCallback {
	final Audio628897 audio;
	final AudioItem item;

	Audio628897TrackInfoResultCallback(Audio628897 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onResult(TrackInfo result) {
		audio.trackInfoTask = null;
		audio.pendingItem = null;
		audio.removeDialog(3);
		audio.trackInfoTitle = item.title;

		if (result == null) {
			audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
		} else {
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		// The flag is set before showDialog(2) so that the dialog sees it.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
