/*
 * The callback through which the metadata tasks hand one TrackInfo to their caller.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

/**
 * Receives the tags read by AssetMetadataTask or FileMetadataTask, once, on the main thread.
 */
public interface ResultCallback
{
	void onResult(TrackInfo info);
}
