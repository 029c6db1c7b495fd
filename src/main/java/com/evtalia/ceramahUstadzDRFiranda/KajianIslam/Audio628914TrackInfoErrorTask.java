package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.widget.Toast;

final class Audio628914TrackInfoErrorTask implements Runnable {
	final Audio628914 audio;
	Audio628914TrackInfoErrorTask(Audio628914 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		// Dialog 3: getting track info
		audio.removeDialog(3);
		// The lookup dialog is removed before the failure toast is shown.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
