/*
 * Turns the TrackInfo produced for one item into the Audio628925 track info dialog. A null result
 * gives empty artist, album and year, so tags from an earlier track never show.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

/**
 * Fills the track info fields for one item and then shows the track info dialog.
 */
final class Audio628925TrackInfoCallback
implements ResultCallback
{
	final AudioItem item;
	final Audio628925 activity;

	Audio628925TrackInfoCallback(Audio628925 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo trackInfo) {
        // The progress dialog goes first, so the two dialogs are never up together.
        activity.removeDialog(Audio628925.DIALOG_GETTING_TRACK_INFO);
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The flag is set before showDialog so the dialog sees it while it is being built.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio628925.DIALOG_TRACK_INFO);
    }
}
