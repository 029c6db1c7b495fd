/*
 * Does the same job as Audio628897TrackInfoDataListener for the Audio628925 screen: success
 * forwards the metadata together with the captured item, and failure at most records the url.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

/**
 * Receives HTML track info for one item. Metadata is shown against that item.
 */
final class Audio628925MetadataListener
implements HtmlTrackInfoTask.DataListener
{
    final AudioItem item;
    final Audio628925 activity;

    Audio628925MetadataListener(Audio628925 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        // The item passed is the one fixed when the listener was made.
        activity.showTrackInfo(item, streamMetadata);
    }

    @Override
    public final void onMetadataError(String url, int code) {
        // Only ERROR_NOT_STATUS_PAGE and ERROR_NO_PAGE record the URL on the activity. Other codes
        // are dropped.
        if (code == HtmlTrackInfoTask.ERROR_NOT_STATUS_PAGE || code == HtmlTrackInfoTask.ERROR_NO_PAGE) {
            activity.lastFailedUrl = url;
        }
    }
}
