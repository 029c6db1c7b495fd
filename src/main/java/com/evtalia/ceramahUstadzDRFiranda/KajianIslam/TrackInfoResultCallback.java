/*
 * Fills the activity's track-info fields from the item and, when present, the looked-up info, then
 * replaces the getting-info dialog with the track-info dialog.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

final class TrackInfoResultCallback implements ResultCallback {

	final Audio628891 activity;
	final AudioItem item;

	TrackInfoResultCallback(Audio628891 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo info)
	{
		activity.removeDialog(Audio628891.GETTING_INFO_DIALOG);
		activity.trackTitle = item.title;
		// A null info sets artist, album and year to empty strings, so values from an earlier
		// track are not shown.
		if(info != null)
		{
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackYear = info.year;
		} else
		{
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio628891.TRACK_INFO_DIALOG);
	}
}
