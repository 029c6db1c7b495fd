package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for a SHOUTcast server, for runs and tests (not part of the app): on localhost it
 * serves the status page /7.html of the live stream http://localhost:PORT/ from the values it is
 * given, the seven comma-separated values inside the HTML body (current listeners, stream status,
 * peak listeners, max listeners, unique listeners, bitrate, song title). It serves no audio.
 * Without values, /7.html answers 404, a page that cannot be had.
 * By hand: java ShoutcastStandIn [port [current status peak max unique bitrate "song title"]]
 * (port 18000 by default, the live stream entry of the playlists).
 */
public class ShoutcastStandIn
{
	public static final int DEFAULT_PORT = 18000;
	
	private final HttpServer server;
	private final AtomicInteger statusRequests = new AtomicInteger();
	private volatile String values;
	
	public ShoutcastStandIn(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}
	
	/** The values 7.html shows from now on; null makes it answer 404. */
	public void setStatus(int currentListeners, int status, int peakListeners, int maxListeners,
		int uniqueListeners, int bitrate, String songTitle)
	{
		values = currentListeners + "," + status + "," + peakListeners + "," + maxListeners + ","
			+ uniqueListeners + "," + bitrate + "," + songTitle;
	}
	
	public void clearStatus()
	{
		values = null;
	}
	
	/** How many times /7.html was asked for. */
	public int getStatusRequests()
	{
		return statusRequests.get();
	}
	
	public String getStreamUrl()
	{
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}
	
	public void start()
	{
		server.start();
	}
	
	public void stop()
	{
		server.stop(0);
	}
	
	private void handle(HttpExchange exchange) throws IOException
	{
		String body = null;
		if ("/7.html".equals(exchange.getRequestURI().getPath()))
		{
			statusRequests.incrementAndGet();
			String current = values;
			if (current != null)
				body = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
					+ current + "</body></html>";
		}
		byte[] bytes = (body != null ? body : "<html><body>Not found</body></html>")
			.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
	
	public static void main(String[] args) throws IOException
	{
		ShoutcastStandIn standIn = new ShoutcastStandIn(
			args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		if (args.length >= 8)
			standIn.setStatus(Integer.parseInt(args[1]), Integer.parseInt(args[2]),
				Integer.parseInt(args[3]), Integer.parseInt(args[4]), Integer.parseInt(args[5]),
				Integer.parseInt(args[6]), args[7]);
		else
			standIn.setStatus(3, 1, 10, 100, 2, 128, "Stand-in song");
		standIn.start();
		System.out.println("SHOUTcast stand-in: " + standIn.getStreamUrl() + "7.html");
	}
}
