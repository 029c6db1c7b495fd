package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

/**
 * Same as TrackInfoResultCallback with null info: only the title and description of the item are
 * shown.
 */
final class ShowTrackInfoRunnable implements Runnable {

	final Audio628891 activity;
	
	final AudioItem item;

	ShowTrackInfoRunnable(Audio628891 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(Audio628891.GETTING_INFO_DIALOG);
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio628891.TRACK_INFO_DIALOG);
	}
}
