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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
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

/** The Audio628927 screen, opened from the launcher as a user opens it. */
@RunWith(RobolectricTestRunner.class)
public class Audio628927Test {

    private AppHost host;
    private ShoutcastStandIn shoutcast;
    private Audio628927 screen;

    @Before
    public void openScreen() throws Exception {
        // the lookups run at once on the calling thread; their results still come back posted
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shoutcast = new ShoutcastStandIn(ShoutcastStandIn.DEFAULT_PORT);
        shoutcast.start();
        host = new AppHost();
        screen = host.open(Audio628927.class, R.string.Audio628927_activity_title);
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

        Audio628927 reopened = host.open(Audio628927.class, R.string.Audio628927_activity_title);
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

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        int index = indexOf(screen, AudioItem.TrackType.ASSET);
        AudioItem item = item(screen, index);
        DataSource source = assetDataSource(screen, "Audio628927/playlist_6/" + item.uri);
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

        assertArrayEquals(bytes(host.app.getAssets().open("Audio628927/playlist_6/" + item(screen, index).uri)),
                bytes(host.app.getContentResolver().openInputStream(
                        RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION))));
    }

    /** Download-and-play hands the service the id of this playlist, the one it holds. */
    @Test
    public void downloadAndPlayNamesThePlaylistById() {
        int index = indexOf(screen, AudioItem.TrackType.ASSET);
        item(screen, index).playbackType = AudioItem.TrackType.REMOTE_FILE;

        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(11, index, 0, "download"));

        Intent queued = shadowOf(host.app).getNextStartedService();
        PendingIntent play = queued.getParcelableExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.AUTOPLAY_INTENT");
        assertEquals(Audio628927.class.getName(), host.service(AudioService.class).getPlaylist().id);
        assertEquals(Audio628927.class.getName(),
                shadowOf(play).getSavedIntent().getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.PLAYLIST_ID"));
    }
}
