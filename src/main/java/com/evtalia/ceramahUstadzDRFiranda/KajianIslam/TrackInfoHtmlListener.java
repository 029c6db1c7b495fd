/*
 * Receives one HtmlTrackInfoTask's answer for a single item. A status page is shown through
 * showTrackInfo, and two kinds of failure record the stream URL on the activity.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

/**
 * Records the stream URL on the activity only for ERROR_NOT_STATUS_PAGE and ERROR_NO_PAGE, and
 * passes stream metadata on for the bound item.
 */
final class TrackInfoHtmlListener implements HtmlTrackInfoTask.DataListener
{
	final Audio628927 activity;
	final AudioItem item;
	
	TrackInfoHtmlListener(final Audio628927 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override public final void onMetadataError(String url, int responseCode) {
	  // Keep the last url whose status page failed with these response codes
	  if (responseCode == HtmlTrackInfoTask.ERROR_NOT_STATUS_PAGE || responseCode == HtmlTrackInfoTask.ERROR_NO_PAGE) {
      activity.lastFailedUrl = url;
	  }
	}
	
	@Override public final void onMetadata(StreamMetadata metadata) {
      // Passes the item bound at construction, so the dialog describes the track the request was
      // made for, whatever plays now.
      activity.showTrackInfo(item, metadata);
    }
}
