/*
 * Receives the tags read for one AudioItem, fills the activity's track-info fields from them and
 * from the item, then shows the track-info dialog. The title and description always come from the
 * item, and only artist, album and year come from the tags. The stream field is cleared, because a
 * file has no server status to show.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

final class TrackInfoMetadataListener implements ResultCallback {
	
	final Audio628927 activity;
	final AudioItem item;
	
	TrackInfoMetadataListener(final Audio628927 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	/**
	 * Null metadata gives empty strings, so dialog 2 never shows the artist, album or year of an
	 * earlier track.
	 */
	@Override
	public final void onResult(TrackInfo metadata) {
        // The getting-info dialog is removed first, and the track info dialog is shown only after
        // every field is set.
        activity.removeDialog(Audio628927.showDialog_GettingTrackInfo);
        // The item's title is used even when the tags carry a title of their own.
        activity.trackInfoTitle = item.title;
        if (metadata != null) {
        	activity.trackInfoArtist = metadata.artist;
        	activity.trackInfoAlbum = metadata.album;
        	activity.trackInfoYear = metadata.year;
        } else {
        	activity.trackInfoArtist = "";
        	activity.trackInfoAlbum = "";
        	activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio628927.showDialog_TrackInfo);
	}
}
