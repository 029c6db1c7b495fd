/*
 * Chooses how MediaMetadataRetriever opens a track by its URI scheme. MetadataTask then reads the
 * tags on a worker thread and hands the resulting TrackInfo to the callback.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is neither a live stream nor an asset: a remote file (http or
 * https URL) or a local file path. The callback gets a TrackInfo even when nothing could be read.
 */
public class FileMetadataTask extends MetadataTask<String>
{
	public FileMetadataTask(ResultCallback callback)
	{
		super(callback);
	}
	
	@Override
	void setDataSource(MediaMetadataRetriever retriever, String uri)
	{
		// setDataSource(String) takes file paths only; a URL needs the headers variant
		if (uri.startsWith("http://") || uri.startsWith("https://"))
			retriever.setDataSource(uri, new HashMap<String, String>());
		else
			retriever.setDataSource(uri);
	}
}
