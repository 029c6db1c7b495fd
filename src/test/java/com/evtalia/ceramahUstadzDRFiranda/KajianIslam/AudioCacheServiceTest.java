/*
 * Drives AudioCacheService, the downloader it starts and AudioCacheUpdater under Robolectric,
 * against a real HTTP server on loopback. Each test starts a service with an action intent, then
 * plays Android's part with runNextStartedService, starting whatever service the app queued. It
 * polls with idleUntil, running the main looper until a cache state or broadcast shows up. Local
 * broadcasts pile up in one list that lastBroadcast searches from the end. tearDown destroys every
 * service built here, then removes the receiver, then stops the server.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.evtalia.ceramahUstadzDRFiranda.KajianIslam.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by every action, broadcast and extra name built below.
     */
    private static final String P = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam";
    /**
     * Filled in setUp with each index cast to byte, so the pattern repeats every 256 bytes; for
     * example AUDIO[300] is (byte) 300, which is 44.
     */
    private static final byte[] AUDIO = new byte[40000];

    private Application app;
    private HttpServer server;
    private ExecutorService serverThreads;
    private String base;
    /** Every AudioCache.broadcast.* the service sent (and AudioCacheUpdater's SAVED), in order. */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /** LocalBroadcastManager outlives the test, so every service built here is destroyed after it. */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, which is read back for base; binding to
        // loopback keeps the server local.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The good download: all of AUDIO, with its exact length as the content length and an
        // audio type.
        server.createContext("/talk.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        // An .mp3 path that answers with an HTML page, which the cache service is expected to
        // refuse by its Content-Type.
        server.createContext("/page.mp3", exchange -> {
            byte[] page = "<html><body>Sign in</body></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        // Trickles data until the client goes away (or 10 s have passed).
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // With the JDK HttpServer, a length of 0 means a chunked body of open-ended length.
            exchange.sendResponseHeaders(200, 0);
            OutputStream body = exchange.getResponseBody();
            try {
                // Up to 500 writes of 1000 bytes, 20 ms apart; once the client closes, a write
                // throws and the loop ends early.
                for (int i = 0; i < 500; i++) {
                    body.write(AUDIO, 0, 1000);
                    body.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // client gone
            }
            exchange.close();
        });
        // A cached pool, so the slow handler's long exchange does not hold up other requests.
        serverThreads = Executors.newCachedThreadPool();
        server.setExecutor(serverThreads);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        // Each action is added in full; the AudioCacheUpdater SAVED action is added separately
        // because its prefix differs.
        for (String action : new String[] {"ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(P + ".AudioCache.broadcast." + action);
        }
        filter.addAction(P + ".AudioCacheUpdater.broadcast.SAVED");
        // Intents that carry CATEGORY_DEFAULT still match, since every category of an intent must
        // also be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Stops with no grace period; shutdownNow then interrupts the slow handler's sleep.
        server.stop(0);
        serverThreads.shutdownNow();
    }

    private Intent cacheIntent(String action, String uri) {
        // An explicit intent to AudioCacheService, with action P.AudioCache.action.ACTION and the
        // uri in FROM_URI.
        Intent intent = new Intent(P + ".AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + ".extra.FROM_URI", uri);
        return intent;
    }

    private <T extends Service> ServiceController<T> start(Class<T> type, Intent intent) {
        // Runs onCreate and then onStartCommand with flags 0 and start id 1; later commands in the
        // tests use start id 2.
        ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        services.add(controller);
        return controller;
    }

    private ServiceController<AudioCacheService> startCacheService(Intent intent) {
        return start(AudioCacheService.class, intent);
    }

    /** Starts the next service the app asked for, the way Android would. */
    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> runNextStartedService() throws Exception {
        // Removes the oldest queued start from the shadow and fails if there is none.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("a service was started", intent);
        // The class comes from the explicit component, so this only works for intents that name
        // their class.
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        return start(type, intent);
    }

    /**
     * Each round runs the pending main-looper work, where LocalBroadcastManager delivers and
     * results are posted, then tests the condition. It fails after 10 s and pauses 5 ms so the
     * server and worker threads can move on.
     */
    private void idleUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }

    private Intent lastBroadcast(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            // A bare name like DOWNLOADED becomes P.AudioCache.broadcast.DOWNLOADED, while a
            // dotted name like AudioCacheUpdater.broadcast.SAVED is put directly under P. The
            // newest match wins, or null if there is none.
            String full = P + (action.contains(".") ? "." : ".AudioCache.broadcast.") + action;
            if (full.equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    private boolean notificationShown() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Any notification at all counts as shown.
        return !shadowOf(manager).getAllNotifications().isEmpty();
    }

    /** DOWNLOAD through the service's intent, run to the end. */
    private ServiceController<AudioCacheService> download(String uri) throws Exception {
        ServiceController<AudioCacheService> controller = startCacheService(cacheIntent("DOWNLOAD", uri));
        final AudioCacheService service = controller.get();
        // The notification is up as soon as the DOWNLOAD command returns, before the downloader
        // has run.
        assertTrue(notificationShown());
        // The queued start is the downloader, which fetches from the server on its own thread.
        runNextStartedService();
        idleUntil(() -> service.getCacheItem(uri).state == CacheState.DOWNLOADED);
        return controller;
    }

    @Test
    public void downloadStoresTheFileAndASecondDownloadIsAlreadyInCache() throws Exception {
        String uri = base + "/talk.mp3";
        ServiceController<AudioCacheService> controller = download(uri);
        AudioCacheService service = controller.get();

        File file = new File(service.getFilePath(uri));
        // The stored file lies under the cache directory and holds exactly the bytes served.
        assertTrue(file.getPath().startsWith(service.getCacheDirectory()));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(service.isSaved(uri));
        assertEquals(uri, lastBroadcast("DOWNLOADED").getStringExtra(P + ".extra.FROM_URI"));
        assertFalse(notificationShown());

        // A second DOWNLOAD goes to the same running service, with the next start id.
        controller.withIntent(cacheIntent("DOWNLOAD", uri)).startCommand(0, 2);
        assertEquals(file.getPath(), lastBroadcast("ALREADY_IN_CACHE").getStringExtra(P + ".extra.TO_PATH"));
        // The queue is empty because runNextStartedService already took the first download's
        // start.
        assertNull("nothing downloaded again", shadowOf(app).getNextStartedService());
        assertFalse("no notification left behind", notificationShown());
    }

    @Test
    public void htmlAnswerIsRefusedWithError() throws Exception {
        final String uri = base + "/page.mp3";
        final AudioCacheService service = startCacheService(cacheIntent("DOWNLOAD", uri)).get();
        runNextStartedService();
        idleUntil(() -> service.getCacheItem(uri).state == CacheState.ERROR);

        Intent error = lastBroadcast("ERROR");
        // The ERROR broadcast names the uri under FILE, not FROM_URI.
        assertEquals(uri, error.getStringExtra(P + ".extra.FILE"));
        // The message includes the content type the server sent.
        assertTrue(error.getStringExtra(P + ".extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertFalse(notificationShown());
    }

    @Test
    public void cancelStopsADownload() throws Exception {
        final String uri = base + "/slow.mp3";
        final AudioCacheService service = startCacheService(cacheIntent("DOWNLOAD", uri)).get();
        ServiceController<? extends Service> downloader = runNextStartedService();
        // Waits until the downloader is receiving the trickled body.
        idleUntil(() -> service.getCacheItem(uri).state == CacheState.DOWNLOADING);

        // cancelDownload does not stop the downloader itself; it queues a CANCEL start, which the
        // test delivers to the same downloader controller.
        service.cancelDownload(uri);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(P + ".FileDownloader.action.CANCEL", cancel.getAction());
        downloader.withIntent(cancel).startCommand(0, 2);
        idleUntil(() -> service.getCacheItem(uri).state == CacheState.CANCELLED);

        // Neither a partial file nor a notification is left behind.
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertFalse(notificationShown());
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
        final String uri = base + "/talk.mp3";
        ServiceController<AudioCacheService> controller = download(uri);
        AudioCacheService service = controller.get();
        File file = new File(service.getFilePath(uri));

        // DELETE goes to the running service that did the download.
        controller.withIntent(cacheIntent("DELETE", uri)).startCommand(0, 2);
        idleUntil(() -> lastBroadcast("DELETED") != null);

        assertFalse(file.exists());
        assertEquals(uri, lastBroadcast("DELETED").getStringExtra(P + ".extra.FROM_URI"));
        assertFalse(service.isSaved(uri));
        // The state falls back to NONE after the delete.
        assertEquals(CacheState.NONE, service.getCacheItem(uri).state);
    }

    @Test
    public void selectFileSavesTheMapAndANewServiceLoadsItBack() throws Exception {
        String uri = base + "/kept.mp3";
        // START carries no uri; it only brings the service up.
        Intent start = new Intent(P + ".AudioCache.action.START", null, app, AudioCacheService.class);
        ServiceController<AudioCacheService> first = startCacheService(start);
        first.get().setItemFlag(uri, true); // held before any file is selected
        first.get().selectFile("select_test.dat");
        runNextStartedService(); // loader: no such file yet
        // Set after the file is selected, so it lands in the map that is saved when the selection
        // changes.
        first.get().setItemState(uri, CacheState.DOWNLOADED);

        // Switching files queues two starts, first the saver of the old file and then the loader
        // of the new one.
        first.get().selectFile("select_other.dat");
        runNextStartedService(); // saver of select_test.dat
        runNextStartedService(); // loader of select_other.dat
        idleUntil(() -> lastBroadcast("SAVED") != null);
        assertEquals("select_test.dat", lastBroadcast("SAVED").getStringExtra(P + ".extra.FILENAME"));
        first.destroy();
        // Removed from the list so that tearDown does not destroy it a second time.
        services.remove(first);
        // Without this, the second service could take the first one's map from memory instead of
        // reading it from the file.
        AudioCacheService.registerCache("select_test.dat", null); // only the file is left

        final AudioCacheService second = startCacheService(start).get();
        second.selectFile("select_test.dat");
        runNextStartedService();
        idleUntil(() -> second.getCacheItem(uri).state == CacheState.DOWNLOADED);
        // The flag survives the save and load too, even though it was set before any file was
        // selected.
        assertTrue(second.getCacheItem(uri).flagged);
    }

    @Test
    public void startMergeAndDeleteMergesAQueueFileIntoTheCurrentMap() throws Exception {
        final String uri = base + "/queued.mp3";
        // getFileStreamPath gives the path of that name in the app's private files directory.
        final File queueFile = app.getFileStreamPath("merge_queue.dat");
        // The queue file as AudioCacheUpdater writes it for a download that finished for it.
        Intent update = new Intent(P + ".AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class);
        update.putExtra(P + ".extra.AUDIO_CACHE_FILENAME", "merge_queue.dat");
        update.putExtra(P + ".extra.KEY", uri);
        // A fixed path string; no file is downloaded for it.
        update.putExtra(P + ".extra.PATH", "/cache/123_queued.mp3");
        start(AudioCacheUpdater.class, update);
        // Waits for the updater's own SAVED broadcast before checking that the queue file was
        // written.
        idleUntil(() -> lastBroadcast("AudioCacheUpdater.broadcast.SAVED") != null);
        assertTrue(queueFile.exists());

        Intent start = new Intent(P + ".AudioCache.action.START", null, app, AudioCacheService.class);
        final AudioCacheService service = startCacheService(start).get();
        // An item in the current map that the merge must keep.
        service.setItemState(base + "/current.mp3", CacheState.QUEUED);
        service.startMergeAndDelete("merge_queue.dat");
        // The queued start is the service that reads merge_queue.dat.
        runNextStartedService();
        // Waits until both the merged item is present and the queue file has been deleted.
        idleUntil(() -> service.hasItem(uri) && !queueFile.exists());

        assertEquals(CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        assertTrue(service.isSaved(uri));
        assertEquals(CacheState.QUEUED, service.getCacheItem(base + "/current.mp3").state);
        assertEquals("merge_queue.dat", lastBroadcast("LOADED").getStringExtra(P + ".extra.FILENAME"));
    }

    @Test
    public void offlineDownloadIsRefused() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity shadow report no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String uri = base + "/talk.mp3";

        AudioCacheService service = startCacheService(cacheIntent("DOWNLOAD", uri)).get();

        // Besides the DOWNLOAD command from the start, download is called directly to check its
        // false result; neither way queues a downloader.
        assertFalse(service.download(uri));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.hasItem(uri));
        assertFalse("no notification for a download that never starts", notificationShown());
    }
}
