package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

final class TrackInfoMetadataListener implements ResultCallback {
	
	final Audio628927 this$0;
	final AudioItem item;
	
	TrackInfoMetadataListener(final Audio628927 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
	
	/**
	 * Null metadata gives empty strings, so dialog 2 never shows the artist, album or year of an
	 * earlier track.
	 */
	@Override
	public final void onResult(TrackInfo metadata) {
        // Dialog 3 is removed first, and dialog 2 is shown only after every field is set.
        this$0.removeDialog(3);
        this$0.trackInfoTitle = item.title;
        if (metadata != null) {
        	this$0.trackInfoArtist = metadata.artist;
        	this$0.trackInfoAlbum = metadata.album;
        	this$0.trackInfoYear = metadata.year;
        } else {
        	this$0.trackInfoArtist = "";
        	this$0.trackInfoAlbum = "";
        	this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
	}
}
