package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
	
	final Audio628891 this$0;

	ShowTrackInfoErrorRunnable(Audio628891 activity) {
		this$0 = activity;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// 1 is Toast.LENGTH_LONG. Dialog 3 is removed first in every track-info path.
		Toast toast = Toast.makeText(this$0, R.string.unable_to_get_track_info, 1);
		toast.show();
	}
}
