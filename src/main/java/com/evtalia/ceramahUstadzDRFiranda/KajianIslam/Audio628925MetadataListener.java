package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

/**
 * Receives HTML track info for one item. Metadata is shown against that item.
 */
final class Audio628925MetadataListener
implements HtmlTrackInfoTask.DataListener
{
    final AudioItem val$item;
    final Audio628925 this$audio628925;

    Audio628925MetadataListener(Audio628925 audio628925, AudioItem audioitem)
    {
        this.this$audio628925 = audio628925;
        this.val$item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        this.this$audio628925.showTrackInfo(this.val$item, streamMetadata);
    }

    @Override
    public final void onMetadataError(String lastBadHtml, int code) {
        // Only codes -3 and -1 keep the HTML on the activity. Other codes are dropped.
        if (code == -3 || code == -1) {
            this.this$audio628925.lastBadHtml = lastBadHtml;
        }
    }
}
