/*
 * Works through a queue of HTTP download requests in the worker thread. Each request goes through
 * checks for missing fields, an earlier cancel, an existing file, the HTTP status and unwanted
 * MIME types before anything is written. The body is then streamed into the file with throttled
 * progress broadcasts. CANCEL intents never wait in that queue, because onStartCommand records
 * their time at once in a map that the worker polls before each write. Every outcome ends with
 * exactly one DOWNLOADED, CANCELLED or ERROR broadcast.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after the other. Every broadcast carries the extras
 * of its request (AUDIO_CACHE_FILENAME, TIMESTAMP, AUTOPLAY, AUTOPLAY_INTENT...) and adds its own.
 * A CANCEL request stops the download of its uri that was asked for before it, queued or running;
 * the partly written file is deleted.
 */
public class FileDownloader extends CacheWorkerService {
    private static final String ACTION_CANCEL = PACKAGE + ".FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING = PACKAGE + ".FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = PACKAGE + ".FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_PROGRESS = PACKAGE + ".FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_CANCELLED = PACKAGE + ".FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = PACKAGE + ".FileDownloader.broadcast.ERROR";
    private static final String EXTRA_FROM_URI = PACKAGE + ".extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PACKAGE + ".extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = PACKAGE + ".extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = PACKAGE + ".extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = PACKAGE + ".extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PACKAGE + ".extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = PACKAGE + ".extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = PACKAGE + ".extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";

    /** PROGRESS goes out at most this often. */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Uri to the TIMESTAMP of its latest CANCEL request. Written on the main thread in
     * onStartCommand, read on the worker.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel must not wait behind the download it cancels, so it is noted here at once.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                // Without a TIMESTAMP the current time is used, so every request for that uri made
                // up to now gets cancelled.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL still reaches the queue, but its work was already done in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // Fails before DOWNLOADING is sent, so such a request produces only an ERROR.
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            sendResult(BROADCAST_ERROR, intent, "Missing uri or path");
            return;
        }
        // A request cancelled while still queued gets only CANCELLED and no DOWNLOADING.
        if (isCancelled(intent)) {
            sendResult(BROADCAST_CANCELLED, intent, null);
            return;
        }
        sendResult(BROADCAST_DOWNLOADING, intent, null);
        File file = new File(toPath);
        // A refusal here comes after DOWNLOADING and leaves the existing file untouched.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && file.exists()) {
            sendResult(BROADCAST_ERROR, intent, "File exists: " + toPath);
            return;
        }
        HttpURLConnection connection = null;
        OutputStream out = null;
        boolean complete = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Opens the connection; a network failure throws into the catch while out is still
            // null, so no file is deleted.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                sendResult(BROADCAST_ERROR, intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                // Strips parameters and case, turning "Audio/MPEG; charset=x" into "audio/mpeg",
                // so the list entries must be lowercase to match.
                mimeType = mimeType.split(";")[0].trim().toLowerCase();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (unacceptable != null && unacceptable.contains(mimeType)) {
                    sendResult(BROADCAST_ERROR, intent, "Unacceptable content type " + mimeType + ": " + fromUri);
                    return;
                }
            }
            // -1 when the server gives no length, which sendProgress then leaves out.
            long totalBytes = connection.getContentLength();
            File parent = file.getParentFile();
            if (parent != null) {
                // The result of mkdirs is not checked; if the directory is missing,
                // FileOutputStream throws and the error goes to the catch.
                parent.mkdirs();
            }
            long bytes = 0;
            long lastProgress = 0;
            byte[] buffer = new byte[16384];
            InputStream in = connection.getInputStream();
            out = new FileOutputStream(file);
            try {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked after each read and before writing, so a cancel stops the copy
                    // within one 16 KiB buffer once data arrives.
                    if (isCancelled(intent)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always reports; after that,
                    // chunks arriving at 0, 200 and 600 ms would report at 0 and 600.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        sendProgress(intent, bytes, totalBytes);
                    }
                }
                // n is -1 only when the stream was read to its end; a break leaves it at a
                // non-negative count.
                complete = n == -1;
            } finally {
                out.close();
                in.close();
            }
            if (!complete) {
                // The partial file is deleted so a cancelled download never leaves a truncated
                // file at toPath.
                file.delete();
                sendResult(BROADCAST_CANCELLED, intent, null);
                return;
            }
            // The final count is sent even if the last chunk fell inside the 500 ms window, so
            // receivers always see the full total.
            sendProgress(intent, bytes, totalBytes);
            sendResult(BROADCAST_DOWNLOADED, intent, null);
        } catch (IOException | RuntimeException e) {
            // only a file this request began to write is removed
            if (out != null) {
                file.delete();
            }
            // toString carries the exception class as well as its message.
            sendResult(BROADCAST_ERROR, intent, e.toString());
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns for a bad status or MIME type.
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent request) {
        if (cancelled) {
            return true;
        }
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        // A cancel covers requests with a timestamp at or below its own: a cancel at 1000 stops
        // requests stamped 900 or 1000 but not 1100, and a request without a TIMESTAMP counts as
        // 0.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    private void sendResult(String action, Intent request, String errorMessage) {
        Intent intent = result(action, request);
        if (errorMessage != null) {
            intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        }
        send(intent);
    }

    private void sendProgress(Intent request, long bytes, long totalBytes) {
        Intent intent = result(BROADCAST_PROGRESS, request);
        intent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
        // TOTAL_BYTES is omitted when the length is unknown, so receivers must treat it as
        // optional.
        if (totalBytes >= 0) {
            intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        }
        send(intent);
    }
}
