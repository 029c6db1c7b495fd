/*
 * doInBackground resolves the status page against the stream URL, fetch downloads it as text and
 * parse turns the body into a StreamMetadata. onPostExecute then reports the result on the main
 * thread. The url and error fields carry state from the worker to onPostExecute, which AsyncTask
 * runs only after doInBackground has returned.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's status from its SHOUTcast server's 7.html page. The page body holds
 * seven comma-separated values: current listeners, stream status, peak listeners, max listeners,
 * unique listeners, bitrate and the song title (which may itself hold commas).
 * execute(streamUrl); on the main thread the listener gets onMetadata once, with
 * StreamMetadata.empty() when nothing could be read, preceded by onMetadataError with
 * ERROR_NO_PAGE or ERROR_NOT_STATUS_PAGE.
 */
public class HtmlTrackInfoTask extends InfoTask<String, StreamMetadata>
{
	/** The page could not be had: no connection, no answer or an HTTP error. */
	static final int ERROR_NO_PAGE = -1;
	/** The answer is not a SHOUTcast status page. */
	static final int ERROR_NOT_STATUS_PAGE = -3;
	
	public interface DataListener
	{
		void onMetadata(StreamMetadata metadata);
		
		default void onMetadataError(String url, int code)
		{
		}
	}
	
	private final DataListener listener;
	/**
	 * Written by doInBackground and read by onPostExecute; AsyncTask runs the two in that order,
	 * so no locking is needed.
	 */
	private String url;
	/**
	 * 0 means success; it is set only on failure and never cleared, which is enough because an
	 * AsyncTask instance runs once.
	 */
	private int error;
	
	public HtmlTrackInfoTask(DataListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	protected StreamMetadata doInBackground(String... params)
	{
		url = params[0];
		String page;
		try
		{
			page = fetch(new URL(new URL(url), "/7.html"));
		}
		catch (IOException e)
		{
			error = ERROR_NO_PAGE;
			return StreamMetadata.empty();
		}
		StreamMetadata metadata = parse(page);
		if (metadata == null)
		{
			error = ERROR_NOT_STATUS_PAGE;
			return StreamMetadata.empty();
		}
		return metadata;
	}
	
	@Override
	protected void onPostExecute(StreamMetadata metadata)
	{
		// The error is reported first, so the listener sees it before the empty metadata.
		if (error != 0)
			listener.onMetadataError(url, error);
		listener.onMetadata(metadata);
	}
	
	private static String fetch(URL pageUrl) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
		try
		{
			// Both limits are 15 seconds, so a silent server ends in an IOException and
			// ERROR_NO_PAGE instead of holding the worker.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// SHOUTcast serves its pages to browsers; other clients get the stream
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode());
			
			// ISO-8859-1 is used when the Content-Type names no charset.
			String charset = "ISO-8859-1";
			String type = connection.getContentType();
			int at = type != null ? type.toLowerCase(Locale.US).indexOf("charset=") : -1;
			// From "text/html; charset=UTF-8", at points at "charset=", the 8 characters of that
			// word are skipped and anything after a further ';' is dropped, giving "UTF-8".
			if (at >= 0)
				charset = type.substring(at + 8).split(";")[0].trim();
			
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The size is checked before each read, so the result can run up to 4095 bytes past
			// the 64 KiB limit.
			byte[] buffer = new byte[4096];
			// a status page is small; stop at 64 KiB in case a stream answers instead
			for (int n; out.size() < 65536 && (n = in.read(buffer)) != -1;)
				out.write(buffer, 0, n);
			// An unknown charset name throws UnsupportedEncodingException, an IOException, which
			// doInBackground reports as ERROR_NO_PAGE.
			return out.toString(charset);
		}
		finally
		{
			// Runs on every path, including the throw for a non-200 answer.
			connection.disconnect();
		}
	}
	
	/**
	 * The values inside the body, or null when the page is not a status page.
	 */
	private static StreamMetadata parse(String page)
	{
		String lower = page.toLowerCase(Locale.US);
		int start = lower.indexOf("<body");
		// Skips the body tag's attributes, so the values start after the '>' that closes "<body
		// ...>".
		start = start >= 0 ? lower.indexOf('>', start) : -1;
		// Searching from start + 1 still works when start is -1; that case is rejected on the next
		// line.
		int end = lower.indexOf("</body>", start + 1);
		if (start < 0 || end < 0)
			return null;
		
		// The limit of 7 leaves any commas after the sixth inside the title:
		// "3,1,5,100,4,128,Artist - Song, Live" gives the title "Artist - Song, Live".
		String[] values = page.substring(start + 1, end).trim().split(",", 7);
		if (values.length < 7)
			return null;
		
		StreamMetadata metadata = new StreamMetadata();
		try
		{
			// Any non-integer among the first six values means the page is not a status page.
			metadata.currentListeners = Integer.parseInt(values[0].trim());
			metadata.status = Integer.parseInt(values[1].trim());
			metadata.peakListeners = Integer.parseInt(values[2].trim());
			metadata.maxListeners = Integer.parseInt(values[3].trim());
			metadata.uniqueListeners = Integer.parseInt(values[4].trim());
			metadata.bitrate = Integer.parseInt(values[5].trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		// The title is HTML text, so Html.fromHtml decodes entities such as &amp; before the title
		// is trimmed.
		metadata.setSongTitle(Html.fromHtml(values[6]).toString().trim());
		return metadata;
	}
}
