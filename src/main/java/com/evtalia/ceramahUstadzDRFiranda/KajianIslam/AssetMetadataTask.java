package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, opened with AssetManager.openFd (so stored uncompressed).
 * The callback gets a TrackInfo even when nothing could be read.
 */
public class AssetMetadataTask extends InfoTask<AssetFileDescriptor, TrackInfo>
{
	private final ResultCallback callback;
	
	public AssetMetadataTask(ResultCallback callback)
	{
		this.callback = callback;
	}
	
	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params)
	{
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return new TrackInfo(retriever);
		}
		catch (RuntimeException e)
		{
			// not a media file the retriever can read
			e.printStackTrace();
			return new TrackInfo();
		}
		finally
		{
			try
			{
				retriever.release();
				afd.close();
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
