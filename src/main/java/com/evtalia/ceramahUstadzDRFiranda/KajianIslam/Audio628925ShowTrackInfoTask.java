/*
 * Because it is a Runnable, whoever holds it can run it later on the screen's thread. It replaces
 * the progress dialog with a track info dialog filled only from the item.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

/**
 * Shows only the item's title and description, with every other track info field empty. Same field
 * updates as a null result in Audio628925TrackInfoCallback.
 */
final class Audio628925ShowTrackInfoTask
implements Runnable
{
    final AudioItem item;
    final Audio628925 activity;

    Audio628925ShowTrackInfoTask(Audio628925 activity, AudioItem item)
    {
    	this.activity = activity;
    	this.item = item;
    }

    @Override
    public final void run() {
        // removeDialog dismisses the progress dialog and forgets it, so a later showDialog builds
        // it anew.
        activity.removeDialog(Audio628925.DIALOG_GETTING_TRACK_INFO);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Set before showDialog so the dialog reads it as true when it is built.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio628925.DIALOG_TRACK_INFO);
    }
}
