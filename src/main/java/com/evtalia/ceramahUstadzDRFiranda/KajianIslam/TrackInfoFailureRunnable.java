package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

/**
 * Shows track info from the item alone. The other fields are cleared so nothing from an earlier
 * track remains.
 */
final class TrackInfoFailureRunnable implements Runnable {
	
	final Audio628927 this$0;
	final AudioItem item;
	
	TrackInfoFailureRunnable(final Audio628927 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
	
	@Override
	public final void run() {
      this$0.removeDialog(3);
      this$0.trackInfoTitle = item.title;
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = item.description;
      this$0.showingTrackInfo = true;
      // Shown last, after showingTrackInfo and every field are set.
      this$0.showDialog(2);
	}
}
