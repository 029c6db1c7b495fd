/*
 * Failure path of a track info request on the Audio628927 screen, packed as a Runnable so the code
 * that ends the request can run it on the screen's thread.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure in a long toast instead of showing track info.
 */
final class Audio628927TrackInfoErrorTask implements Runnable {
	
	final Audio628927 activity;
	
	Audio628927TrackInfoErrorTask(final Audio628927 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
    	// The id is the constant the screen uses for its getting-track-info dialog.
    	activity.removeDialog(Audio628927.showDialog_GettingTrackInfo);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
