package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure in a long toast instead of showing track info.
 */
final class Audio628927TrackInfoErrorTask implements Runnable {
	
	final Audio628927 this$0;
	
	Audio628927TrackInfoErrorTask(final Audio628927 this$0) {
		this.this$0 = this$0;
	}
	
	@Override
	public final void run() {
    	this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
