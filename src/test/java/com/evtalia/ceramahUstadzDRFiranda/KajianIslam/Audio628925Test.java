/*
 * Runs the Audio628925 screen through the shared checks of ScreenJobsTest, then checks how the
 * screen hands downloads to the cache service. Both tests first connect the cache through the
 * screen's own connection field. They then drive the screen, with a context menu pick or a
 * CacheSyncTask run, and let the host settle. Finally they search the intents the host delivered
 * for the one aimed at FileDownloader that carries the track's uri, and read its extras by full
 * name.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import static com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AppHost.item;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The Audio628925 screen: the shared jobs of ScreenJobsTest, then its own slips. */
public class Audio628925Test extends ScreenJobsTest<Audio628925> {
    /**
     * Prefix of every extra key read here; each key is this prefix plus a suffix such as AUTOPLAY,
     * AUTOPLAY_INTENT or FROM_URI.
     */
    private static final String EXTRA = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.";

    public Audio628925Test() {
        // Hands ScreenJobsTest the screen class, its title string resource and a path string for
        // the shared checks.
        super(Audio628925.class, R.string.Audio628925_activity_title, "Audio628925/playlist_5/");
    }

    /** The download/startDownload slip: with the cache bound, only download-and-play asks for autoplay. */
    @Test
    public void downloadAndPlayAutoplaysAndDownloadOnlyDoesNot() {
        // Bound first, since the behaviour under test is the one with the cache connected.
        bindCache();
        // Both rows are set to REMOTE_FILE so that each menu pick leads to a download request that
        // downloadRequest can find.
        item(screen, 0).playbackType = AudioItem.TrackType.REMOTE_FILE;
        item(screen, 1).playbackType = AudioItem.TrackType.REMOTE_FILE;

        // In Menu.add order the arguments are group id, item id, order and title; this test reads
        // group 12 as download only and 11 as download and play, with the item id naming the row.
        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(12, 0, 0, "download"));
        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(11, 1, 0, "download and play"));
        // Lets the posted work and the started services run before the delivered intents are
        // searched.
        host.settle();

        Intent only = downloadRequest(item(screen, 0).uri);
        // The default is the opposite of the expected value, so a missing extra fails rather than
        // passes.
        assertFalse(only.getBooleanExtra(EXTRA + "AUTOPLAY", true));
        Intent play = downloadRequest(item(screen, 1).uri);
        assertTrue(play.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // Only the play request carries the PendingIntent that starts playback once the file is
        // in.
        assertNotNull(play.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
    }

    /** The isMetered slip: a queued track is downloaded while there is a connection. */
    @Test
    public void cacheSyncDownloadsAQueuedTrackWhileConnected() {
        AudioCacheService cache = bindCache();
        AudioItem item = item(screen, 0);
        item.playbackType = AudioItem.TrackType.REMOTE_FILE;
        // The sync is expected to pick up this QUEUED item; Robolectric's default connectivity
        // reports an active network.
        cache.setItemState(item.uri, CacheItem.CacheState.QUEUED);

        // CacheSyncTask is an inner class, so it is built on the screen instance, and its activity
        // field is filled in by hand before execute.
        Audio628925.CacheSyncTask sync = screen.new CacheSyncTask();
        sync.activity = screen;
        sync.execute();
        host.settle();

        assertNotNull(downloadRequest(item.uri));
    }

    /** Connects the screen's cache connection to AudioCacheService, which nothing in the app binds. */
    private AudioCacheService bindCache() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The field is private and read by name, so renaming it on the screen breaks this helper.
        ServiceConnection connection = ReflectionHelpers.getField(screen, "cacheConnection");
        // Plays Android's part after a bind: the binder comes from the service's own onBind and is
        // handed straight to the screen's connection.
        connection.onServiceConnected(new ComponentName(host.app, AudioCacheService.class), cache.onBind(new Intent()));
        host.settle();
        return cache;
    }

    /** The request the cache service handed to FileDownloader for uri. */
    private Intent downloadRequest(String uri) {
        // Walks every delivered intent in order and returns the first that is aimed at
        // FileDownloader and names this uri.
        for (Intent intent : host.deliveredIntents()) {
            if (intent.getComponent().getClassName().equals(FileDownloader.class.getName())
                    && uri.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
                return intent;
            }
        }
        // Fails the test at once instead of returning null to the caller.
        throw new AssertionError("no download of " + uri);
    }
}
