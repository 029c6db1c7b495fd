package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

/**
 * Same as TrackInfoResultCallback with null info: only the title and description of val$a are
 * shown.
 */
final class ShowTrackInfoRunnable implements Runnable {

	final Audio628891 this$0;
	
	final AudioItem val$a;

	ShowTrackInfoRunnable(Audio628891 activity, AudioItem item) {
		this$0 = activity;
		val$a = item;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.trackTitle = val$a.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$a.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
