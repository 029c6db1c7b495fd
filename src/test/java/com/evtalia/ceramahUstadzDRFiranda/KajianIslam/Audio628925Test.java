package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import static com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AppHost.assetDataSource;
import static com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AppHost.bytes;
import static com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AppHost.choose;
import static com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AppHost.indexOf;
import static com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AppHost.item;
import static com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AppHost.rows;
import static com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AppHost.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The Audio628925 screen, opened from the launcher as a user opens it. */
@RunWith(RobolectricTestRunner.class)
public class Audio628925Test {
    private static final String EXTRA = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.";

    private AppHost host;
    private ShoutcastStandIn shoutcast;
    private Audio628925 screen;

    @Before
    public void openScreen() throws Exception {
        // the lookups run at once on the calling thread; their results still come back posted
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shoutcast = new ShoutcastStandIn(ShoutcastStandIn.DEFAULT_PORT);
        shoutcast.start();
        host = new AppHost();
        screen = host.open(Audio628925.class, R.string.Audio628925_activity_title);
    }

    @After
    public void stopStandIn() {
        shoutcast.stop();
        DataSource.reset();
    }

    @Test
    public void showsItsPlaylist() {
        List<String> shown = AppHost.visibleTexts(screen);
        assertTrue(shown.toString(), shown.contains("Bagian 1"));
        assertTrue(shown.toString(), shown.contains("Bagian 2"));
        assertTrue(shown.toString(), shown.contains("Siaran Langsung"));
    }

    @Test
    public void tappedTrackPlaysAndControlsFollow() {
        rows(screen).getChildAt(1).performClick();
        host.settle();

        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Bagian 2", service.getCurrentItem().title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(service.getTrackTitle(), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("1:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
    }

    @Test
    public void shuffleAndRepeatAreKept() throws Exception {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();

        Audio628925 reopened = host.open(Audio628925.class, R.string.Audio628925_activity_title);
        Menu menu = new MenuBuilder(reopened);
        reopened.onCreateOptionsMenu(menu);
        reopened.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void sharesTheLiveStreamWithItsAddress() {
        choose(screen, indexOf(screen, AudioItem.TrackType.LIVE_STREAM), R.string.audio_context_menu_share);

        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Siaran Langsung http://localhost:18000/"),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Also the artist/album slip: the tags land in their own fields, not swapped. */
    @Test
    public void trackInfoOfAnAssetShowsArtistAndAlbumInPlace() throws Exception {
        int index = indexOf(screen, AudioItem.TrackType.ASSET);
        AudioItem item = item(screen, index);
        DataSource source = assetDataSource(screen, "Audio628925/playlist_5/" + item.uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Firanda");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Kajian");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        Dialog dialog = host.trackInfo(screen, index);

        assertEquals(item.title, text(dialog, R.id.title_text));
        assertEquals("Firanda", text(dialog, R.id.artist_text));
        assertEquals("Kajian", text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        assertEquals(item.description, text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsSongAndListeners() {
        shoutcast.setStatus(12, 1, 40, 100, 9, 128, "Tafsir Surat Al-Kahfi");
        int index = indexOf(screen, AudioItem.TrackType.LIVE_STREAM);

        Dialog dialog = host.trackInfo(screen, index);

        assertEquals(item(screen, index).title + "\n\nTafsir Surat Al-Kahfi", text(dialog, R.id.title_text));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.contains(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void failedStatusPageIsNotFetchedAgain() {
        shoutcast.clearStatus();
        int index = indexOf(screen, AudioItem.TrackType.LIVE_STREAM);

        host.trackInfo(screen, index).dismiss();
        Dialog dialog = host.trackInfo(screen, index);

        assertEquals(item(screen, index).title, text(dialog, R.id.title_text));
        assertEquals(1, shoutcast.getStatusRequests());
    }

    @Test
    public void setsATrackAsNotificationSound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int index = indexOf(screen, AudioItem.TrackType.ASSET);

        choose(screen, index, R.string.audio_context_menu_notification_sound);
        host.settle();
        host.awaitDefaultSound(RingtoneManager.TYPE_NOTIFICATION);

        assertArrayEquals(bytes(host.app.getAssets().open("Audio628925/playlist_5/" + item(screen, index).uri)),
                bytes(host.app.getContentResolver().openInputStream(
                        RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION))));
    }

    /** The download/startDownload slip: with the cache bound, only download-and-play asks for autoplay. */
    @Test
    public void downloadAndPlayAutoplaysAndDownloadOnlyDoesNot() {
        bindCache();
        item(screen, 0).playbackType = AudioItem.TrackType.REMOTE_FILE;
        item(screen, 1).playbackType = AudioItem.TrackType.REMOTE_FILE;

        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(12, 0, 0, "download"));
        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(11, 1, 0, "download and play"));
        host.settle();

        Intent only = downloadRequest(item(screen, 0).uri);
        assertFalse(only.getBooleanExtra(EXTRA + "AUTOPLAY", true));
        Intent play = downloadRequest(item(screen, 1).uri);
        assertTrue(play.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        assertNotNull(play.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
    }

    /** The isMetered slip: a queued track is downloaded while there is a connection. */
    @Test
    public void cacheSyncDownloadsAQueuedTrackWhileConnected() {
        AudioCacheService cache = bindCache();
        AudioItem item = item(screen, 0);
        item.playbackType = AudioItem.TrackType.REMOTE_FILE;
        cache.setItemState(item.uri, CacheItem.CacheState.QUEUED);

        Audio628925.CacheSyncTask sync = screen.new CacheSyncTask();
        sync.activity = screen;
        sync.execute();
        host.settle();

        assertNotNull(downloadRequest(item.uri));
    }

    /** Connects the screen's cache connection to AudioCacheService, which nothing in the app binds. */
    private AudioCacheService bindCache() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        ServiceConnection connection = ReflectionHelpers.getField(screen, "cacheConnection");
        connection.onServiceConnected(new ComponentName(host.app, AudioCacheService.class), cache.onBind(new Intent()));
        host.settle();
        return cache;
    }

    /** The request the cache service handed to FileDownloader for uri. */
    private Intent downloadRequest(String uri) {
        for (Intent intent : host.deliveredIntents()) {
            if (intent.getComponent().getClassName().equals(FileDownloader.class.getName())
                    && uri.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
                return intent;
            }
        }
        throw new AssertionError("no download of " + uri);
    }
}
