/*
 * A Runnable that closes the DIALOG_GET_TRACK_INFO dialog and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.widget.Toast;

final class Audio628914TrackInfoErrorTask implements Runnable {
	final Audio628914 audio;
	Audio628914TrackInfoErrorTask(Audio628914 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		audio.removeDialog(Audio628914.DIALOG_GET_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
