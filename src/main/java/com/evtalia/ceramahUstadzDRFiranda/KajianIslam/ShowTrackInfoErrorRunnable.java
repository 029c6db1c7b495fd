package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
	
	final Audio628891 activity;

	ShowTrackInfoErrorRunnable(Audio628891 activity) {
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(Audio628891.GETTING_INFO_DIALOG);
		// The getting-info dialog is removed first in every track-info path.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
