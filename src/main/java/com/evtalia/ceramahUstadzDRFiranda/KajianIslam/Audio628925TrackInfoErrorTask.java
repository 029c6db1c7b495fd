package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.widget.Toast;

final class Audio628925TrackInfoErrorTask
implements Runnable
{
    final Audio628925 this$audio628925;

    Audio628925TrackInfoErrorTask(Audio628925 audio628925)
    {
    	super();
    	this.this$audio628925 = audio628925;
    }

    @Override
    public final void run() {
        this.this$audio628925.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$audio628925, R.string.unable_to_get_track_info, 1).show();
    }
}
