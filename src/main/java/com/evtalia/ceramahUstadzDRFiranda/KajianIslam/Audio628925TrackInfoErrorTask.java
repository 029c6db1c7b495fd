/*
 * Failure path of a track info request on Audio628925: it takes down the progress dialog and shows
 * a long unable_to_get_track_info toast instead of the info dialog.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.widget.Toast;

final class Audio628925TrackInfoErrorTask
implements Runnable
{
    final Audio628925 activity;

    Audio628925TrackInfoErrorTask(Audio628925 activity)
    {
    	super();
    	this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio628925.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
