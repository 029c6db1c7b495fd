package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

/**
 * Shows only the item's title and description, with every other track info field empty. Same field
 * updates as a null result in Audio628925TrackInfoCallback.
 */
final class Audio628925ShowTrackInfoTask
implements Runnable
{
    final AudioItem val$item;
    final Audio628925 this$audio628925;

    Audio628925ShowTrackInfoTask(Audio628925 audio628925, AudioItem audioitem)
    {
    	this.this$audio628925 = audio628925;
    	this.val$item = audioitem;
    }

    @Override
    public final void run() {
        this.this$audio628925.removeDialog(3);
        this.this$audio628925.trackInfoTitle = this.val$item.title;
        this.this$audio628925.trackInfoArtist = "";
        this.this$audio628925.trackInfoAlbum = "";
        this.this$audio628925.trackInfoYear = "";
        this.this$audio628925.trackInfoShoutcast = "";
        this.this$audio628925.trackInfoDescription = this.val$item.description;
        this.this$audio628925.showingTrackInfo = true;
        this.this$audio628925.showDialog(2);
    }
}
