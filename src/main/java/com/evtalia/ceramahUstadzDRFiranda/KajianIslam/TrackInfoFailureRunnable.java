/*
 * Runs when a track's tags cannot be read. It fills the activity's track-info fields from the
 * AudioItem alone, title and description, then shows the track-info dialog.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

/**
 * Shows track info from the item alone. The other fields are cleared so nothing from an earlier
 * track remains.
 */
final class TrackInfoFailureRunnable implements Runnable {
	
	final Audio628927 activity;
	final AudioItem item;
	
	TrackInfoFailureRunnable(final Audio628927 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
      // removeDialog, unlike dismissDialog, drops the managed progress dialog, so the activity
      // does not show it again when it is recreated.
      activity.removeDialog(Audio628927.showDialog_GettingTrackInfo);
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.showingTrackInfo = true;
      // Shown last, after showingTrackInfo and every field are set.
      activity.showDialog(Audio628927.showDialog_TrackInfo);
	}
}
