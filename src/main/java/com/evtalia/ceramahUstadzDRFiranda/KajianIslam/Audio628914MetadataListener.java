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
        // Only ERROR_NOT_STATUS_PAGE and ERROR_NO_PAGE record the URL in lastFailedUrl. Every other
        // error code is ignored.
        if (error == HtmlTrackInfoTask.ERROR_NOT_STATUS_PAGE
                || error == HtmlTrackInfoTask.ERROR_NO_PAGE) {
        	audio.lastFailedUrl = url;
        }
    }
}
