package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

/**
 * Stores HTML on the activity only for response codes -3 and -1, and passes stream metadata on for
 * the bound item.
 */
final class TrackInfoHtmlListener implements HtmlTrackInfoTask.DataListener
{
	final Audio628927 this$0;
	final AudioItem item;
	
	TrackInfoHtmlListener(final Audio628927 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
	
	@Override public final void onMetadataError(String html, int responseCode) {
	  // Keep the last html returned with these response codes
	  if (responseCode == -3 || responseCode == -1) {
      this$0.lastHtml = html;
	  }
	}
	
	@Override public final void onMetadata(StreamMetadata metadata) {
      this$0.showTrackInfo(item, metadata);
    }
}
