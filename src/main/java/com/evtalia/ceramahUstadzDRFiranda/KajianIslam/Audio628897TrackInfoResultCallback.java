/*
 * Ends a track info request on Audio628897 by clearing the request, swapping the progress dialog
 * for the info dialog and copying the item's texts and the result's tags into the screen's fields.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

/**
 * Replaces the progress dialog with the track info dialog filled from the result. A null result
 * leaves artist, album and year empty rather than stale.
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
		// Both are cleared first, so the screen no longer holds the request whatever the result
		// was.
		audio.trackInfoTask = null;
		audio.pendingItem = null;
		audio.removeDialog(Audio628897.DIALOG_GETTING_TRACK_INFO);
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
		// A newly shown dialog starts scrolled to the top.
		audio.trackInfoScrollY = 0;
		// The flag is set before showDialog so that the dialog sees it.
		audio.showingTrackInfo = true;
		audio.showDialog(Audio628897.DIALOG_TRACK_INFO);
	}
}
