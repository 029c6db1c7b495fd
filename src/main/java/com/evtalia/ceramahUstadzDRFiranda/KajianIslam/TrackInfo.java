/*
 * Carries four tags read from a MediaMetadataRetriever to the track-info screens. The no-argument
 * constructor leaves all four empty.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.media.MediaMetadataRetriever;

/**
 * The tags of one track. A missing tag is "".
 */
public class TrackInfo
{
	public String title = "";
	public String artist = "";
	public String album = "";
	public String year = "";
	
	TrackInfo()
	{
	}
	
	/**
	 * Reads the tags from a retriever whose data source is set.
	 */
	TrackInfo(MediaMetadataRetriever retriever)
	{
		title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
	
	private static String tag(MediaMetadataRetriever retriever, int key)
	{
		// extractMetadata gives null for a tag the source lacks. Mapping that to "" lets callers
		// show the fields without null checks.
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}
}
