package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

/**
 * Passes stream metadata for val$a to Audio628891. On codes -3 and -1 it records the source as
 * lastSourceUrl.
 */
final class TrackInfoDataListener implements HtmlTrackInfoTask.DataListener {

	final Audio628891 this$0;

	final AudioItem val$a;
	
	TrackInfoDataListener(Audio628891 activity, AudioItem item) {
		this$0 = activity;
		val$a = item;
	}

	@Override
	public final void onMetadataError(String source, int code)
	{
		if(code == -3 || code == -1)
			this$0.lastSourceUrl = source;
	}

	@Override
	public final void onMetadata(StreamMetadata streammetadata)
	{
		this$0.showTrackInfo(val$a, streammetadata);
	}
}
