package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

/**
 * Fills the track info fields for one item and then shows dialog 2.
 */
final class Audio628925TrackInfoCallback
implements ResultCallback
{
	final AudioItem val$item;
	final Audio628925 this$audio628925;

	Audio628925TrackInfoCallback(Audio628925 audio628925, AudioItem audioitem)
	{
		this.this$audio628925 = audio628925;
		this.val$item = audioitem;
	}

	@Override
	public final void onResult(TrackInfo trackinfo) {
        this.this$audio628925.removeDialog(3);
        this.this$audio628925.trackInfoTitle = this.val$item.title;
        if (trackinfo != null) {
            this.this$audio628925.trackInfoArtist = trackinfo.artist;
            this.this$audio628925.trackInfoAlbum = trackinfo.album;
            this.this$audio628925.trackInfoYear = trackinfo.year;
        } else {
            this.this$audio628925.trackInfoArtist = "";
            this.this$audio628925.trackInfoAlbum = "";
            this.this$audio628925.trackInfoYear = "";
        }
        this.this$audio628925.trackInfoShoutcast = "";
        this.this$audio628925.trackInfoDescription = this.val$item.description;
        this.this$audio628925.showingTrackInfo = true;
        this.this$audio628925.showDialog(2);
    }
}
