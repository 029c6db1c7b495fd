/*
 * Holds the listener counts, bitrate and song title parsed from a stream server's status page.
 * Code in this package fills an instance in place, and empty() stands for no data.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

/**
 * The status of a SHOUTcast stream, as its server's 7.html page gives it. empty() is one shared
 * instance that the screens compare by reference to mean "no data".
 */
public class StreamMetadata
{
	/**
	 * Never filled, so its numbers stay 0 and its title "". Every empty() caller shares this one
	 * instance, so it must not be written to.
	 */
	private static final StreamMetadata EMPTY = new StreamMetadata();
	
	/** Non-zero when the stream is up. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** kbit/s */
	public int bitrate;
	private String songTitle = "";
	
	public static StreamMetadata empty()
	{
		return EMPTY;
	}
	
	/** The song now playing; never null. */
	public String getSongTitle()
	{
		return songTitle;
	}
	
	void setSongTitle(String songTitle)
	{
		this.songTitle = songTitle;
	}
}
