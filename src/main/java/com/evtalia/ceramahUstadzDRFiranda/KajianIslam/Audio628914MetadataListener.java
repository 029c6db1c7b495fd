package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

final class Audio628914MetadataListener implements HtmlTrackInfoTask.DataListener {
	final Audio628914 audio;
    final AudioItem item;

    Audio628914MetadataListener(Audio628914 audio, AudioItem item) {
    	this.audio = audio;
        this.item = item;
    }

	@Override
    public final void onMetadata(StreamMetadata info) {
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onMetadataError(String url, int error) {
        // Only error codes -3 and -1 record the URL in lastBadHtml. Every other error code is
        // ignored.
        if (error == -3 || error == -1) {
        	audio.lastBadHtml = url;
        }
    }
}
