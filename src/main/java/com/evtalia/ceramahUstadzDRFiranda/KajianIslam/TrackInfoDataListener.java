package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

/**
 * Passes stream metadata for the item to Audio628891. On ERROR_NOT_STATUS_PAGE and ERROR_NO_PAGE
 * it records the source as lastFailedUrl.
 */
final class TrackInfoDataListener implements HtmlTrackInfoTask.DataListener {

	final Audio628891 activity;

	final AudioItem item;
	
	TrackInfoDataListener(Audio628891 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataError(String source, int code)
	{
		if(code == HtmlTrackInfoTask.ERROR_NOT_STATUS_PAGE || code == HtmlTrackInfoTask.ERROR_NO_PAGE)
			activity.lastFailedUrl = source;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata)
	{
		activity.showTrackInfo(item, metadata);
	}
}
