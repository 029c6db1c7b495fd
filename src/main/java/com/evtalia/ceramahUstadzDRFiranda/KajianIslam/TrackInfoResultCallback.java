package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

/**
 * Refreshes the track fields and shows dialog 2. When info is null, artist, album and year are
 * blanked so no earlier track's values remain.
 */
final class TrackInfoResultCallback implements ResultCallback {

	final Audio628891 this$0;
	final AudioItem val$a;

	TrackInfoResultCallback(Audio628891 activity, AudioItem item) {
		this$0 = activity;
		val$a = item;
	}

	@Override
	public final void onResult(TrackInfo info)
	{
		this$0.removeDialog(3);
		this$0.trackTitle = val$a.title;
		if(info != null)
		{
			this$0.trackArtist = info.artist;
			this$0.trackAlbum = info.album;
			this$0.trackYear = info.year;
		} else
		{
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$a.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
