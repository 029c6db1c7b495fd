/*
 * Binds one HtmlTrackInfoTask request to the Audio628897 screen and to the item it was made for,
 * so the result is shown against that item.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

/**
 * Passes HTML track info to the activity. On error it only stores the stream url.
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
		// Passes the item captured at construction, not whichever item the screen holds now.
		audio.showTrackInfo(item, result);
	}
	@Override
	public final void onMetadataError(String url, int code) {
		// Only these codes keep the url
		if (code == HtmlTrackInfoTask.ERROR_NOT_STATUS_PAGE || code == HtmlTrackInfoTask.ERROR_NO_PAGE)
			audio.lastFailedUrl = url;
	}
}
