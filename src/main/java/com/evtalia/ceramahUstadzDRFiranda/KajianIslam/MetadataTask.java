/*
 * doInBackground has the subclass set the data source and builds a TrackInfo from the retriever.
 * onPostExecute then passes it to the callback on the main thread. Whatever happens, the retriever
 * is released and close frees the subclass's source.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * What AssetMetadataTask and FileMetadataTask share: reads the tags of one source with a
 * MediaMetadataRetriever. The callback gets a TrackInfo even when nothing could be read.
 */
abstract class MetadataTask<Params> extends InfoTask<Params, TrackInfo>
{
	private final ResultCallback callback;
	
	MetadataTask(ResultCallback callback)
	{
		this.callback = callback;
	}
	
	/** Points the retriever at the source; a RuntimeException when it cannot be read. */
	abstract void setDataSource(MediaMetadataRetriever retriever, Params source);
	
	/** Frees the source once the retriever is released. */
	void close(Params source) throws IOException
	{
	}
	
	@Override
	protected TrackInfo doInBackground(Params... params)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			setDataSource(retriever, params[0]);
			// The TrackInfo is built before the finally block releases the retriever.
			return new TrackInfo(retriever);
		}
		catch (RuntimeException e)
		{
			// unreachable, missing or not a media file the retriever can read
			e.printStackTrace();
			return new TrackInfo();
		}
		finally
		{
			try
			{
				retriever.release();
				// close runs after release, so the retriever no longer reads from the source; an
				// IOException here is only printed and the returned TrackInfo stands.
				close(params[0]);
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
