/*
 * A ResultCallback that closes DIALOG_GET_TRACK_INFO and opens DIALOG_TRACK_INFO. It copies
 * artist, album and year from the TrackInfo result, or blanks them when the result is null, and
 * always clears shoutcast.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

final class Audio628914TrackInfoCallback implements ResultCallback {
	final Audio628914 audio; 
	final AudioItem item;
	Audio628914TrackInfoCallback(Audio628914 audio, AudioItem item) {
		this.audio = audio; 
		this.item = item;
	}
	@Override
	public final void onResult(TrackInfo result) {
		audio.removeDialog(Audio628914.DIALOG_GET_TRACK_INFO);
		audio.trackInfoTitle = item.title;
		if (result != null) {
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio628914.DIALOG_TRACK_INFO);
	}
}
