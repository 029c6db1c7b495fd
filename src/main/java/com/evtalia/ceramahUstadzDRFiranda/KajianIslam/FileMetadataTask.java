package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is neither a live stream nor an asset: a remote file (http or
 * https URL) or a local file path. The callback gets a TrackInfo even when nothing could be read.
 */
public class FileMetadataTask extends InfoTask<String, TrackInfo>
{
	private final ResultCallback callback;
	
	public FileMetadataTask(ResultCallback callback)
	{
		this.callback = callback;
	}
	
	@Override
	protected TrackInfo doInBackground(String... params)
	{
		String uri = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// setDataSource(String) takes file paths only; a URL needs the headers variant
			if (uri.startsWith("http://") || uri.startsWith("https://"))
				retriever.setDataSource(uri, new HashMap<String, String>());
			else
				retriever.setDataSource(uri);
			return new TrackInfo(retriever);
		}
		catch (RuntimeException e)
		{
			// unreachable, missing or not a media file
			e.printStackTrace();
			return new TrackInfo();
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onPostExecute(TrackInfo info)
	{
		callback.onResult(info);
	}
}
