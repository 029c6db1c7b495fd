package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

/**
 * Passes HTML track info to the activity. On error it only stores the received text.
 */
final class Audio628897TrackInfoDataListener implements HtmlTrackInfoTask.DataListener {
	final Audio628897 audio;
	final AudioItem item;

	Audio628897TrackInfoDataListener(Audio628897 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onMetadata(StreamMetadata result) {
		audio.showTrackInfo(item, result);
	}
	@Override
	public final void onMetadataError(String error, int cause) {
		// Only these causes keep the received text
		if (cause == -3 || cause == -1)
			audio.lastHtml = error;
	}
}
