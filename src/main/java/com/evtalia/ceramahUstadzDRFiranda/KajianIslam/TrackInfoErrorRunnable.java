package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast instead of the track info.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio628897 audio;

	TrackInfoErrorRunnable(Audio628897 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		audio.removeDialog(Audio628897.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
