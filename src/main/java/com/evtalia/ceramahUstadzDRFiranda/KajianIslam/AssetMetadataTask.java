/*
 * Supplies the two source hooks of MetadataTask for an AssetFileDescriptor: one feeds the
 * retriever and one closes the descriptor.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, opened with AssetManager.openFd (so stored uncompressed).
 * The callback gets a TrackInfo even when nothing could be read.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor>
{
	public AssetMetadataTask(ResultCallback callback)
	{
		super(callback);
	}
	
	@Override
	void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd)
	{
		// The offset and length are needed because the descriptor points into the packaged file;
		// without them the retriever would read from its start rather than from the asset.
		retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
	}
	
	@Override
	void close(AssetFileDescriptor afd) throws IOException
	{
		afd.close();
	}
}
