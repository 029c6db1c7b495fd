/*
 * Runs Audio628914's track info lookups against a ShoutcastStandIn server that is bound before
 * each test and stopped after it. Setup first makes the lookup tasks run on the calling thread,
 * then binds the server, retrying while the port is busy, and only then starts the host and the
 * screen. Tests pick entries by track type with indexOf rather than fixed positions. They open
 * info through host.trackInfo or the context menu and check the dialog's views, the server's
 * request count or the failure toast.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import static com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AppHost.assetDataSource;
import static com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AppHost.choose;
import static com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AppHost.indexOf;
import static com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AppHost.item;
import static com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import java.net.BindException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Track info from the context menu of Audio628914: tags of an asset, the SHOUTcast status of a
 * live stream served by ShoutcastStandIn, a status page that cannot be had, and an asset that
 * cannot be opened.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio628914TrackInfoTest {

    private AppHost host;
    private Audio628914 screen;
    private ShoutcastStandIn shoutcast;

    @Before
    public void openScreen() throws Exception {
        // the lookups run at once on the calling thread; their results still come back posted
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the playlists' live entry is on port 18000: wait while another run of the tests holds it
        for (int tries = 0; shoutcast == null; tries++) {
            try {
                // The constructor binds the port, so a BindException means the port is taken;
                // after 600 retries 500 ms apart, about five minutes, the exception is rethrown.
                shoutcast = new ShoutcastStandIn(ShoutcastStandIn.DEFAULT_PORT);
            } catch (BindException e) {
                if (tries == 600) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        // Started before the host and screen exist, so the server is already answering when the
        // first lookup runs.
        shoutcast.start();
        host = new AppHost();
        screen = (Audio628914) host.start(new Intent(host.app, Audio628914.class)).get();
    }

    @After
    public void stopStandIn() {
        // Stopping frees the port for the next test's setup.
        shoutcast.stop();
    }

    @Test
    public void assetShowsItsTagsAndDescription() throws Exception {
        // Looks up the position of an asset entry, so the test follows the playlist whatever its
        // order.
        int index = indexOf(screen, AudioItem.TrackType.ASSET);
        AudioItem item = item(screen, index);
        // Tags are registered for the asset's path under Audio628914/playlist_4; a title tag is
        // given here, and it replaces the item title in the dialog.
        DataSource source = assetDataSource(screen, "Audio628914/playlist_4/" + item.uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tafsir");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Firanda");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Kajian");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        Dialog dialog = host.trackInfo(screen, index);

        assertEquals("Tafsir", text(dialog, R.id.title_text));
        assertEquals("Firanda", text(dialog, R.id.artist_text));
        assertEquals("Kajian", text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        // The description is the item's own, not a tag.
        assertEquals(item.description, text(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamShowsSongAndListeners() throws Exception {
        // The assertions below tie these values to the status lines: 12 and 9 to current
        // listeners, 40 to peak, 100 to maximum and 128 to bitrate; the text is the current song.
        shoutcast.setStatus(12, 1, 40, 100, 9, 128, "Tafsir Surat Al-Kahfi, bagian 3");
        int index = indexOf(screen, AudioItem.TrackType.LIVE_STREAM);

        Dialog dialog = host.trackInfo(screen, index);

        // The title starts with the item title and ends with a blank line followed by the song
        // title.
        assertTrue(text(dialog, R.id.title_text).startsWith(item(screen, index).title));
        assertTrue(text(dialog, R.id.title_text).endsWith("\n\nTafsir Surat Al-Kahfi, bagian 3"));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.contains(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_peak_listeners, 40)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners, 100)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void failedPageIsRecordedAndNotFetchedAgain() throws Exception {
        // With the status cleared, the page cannot be had.
        shoutcast.clearStatus();
        int index = indexOf(screen, AudioItem.TrackType.LIVE_STREAM);

        Dialog dialog = host.trackInfo(screen, index);
        assertEquals(item(screen, index).title, text(dialog, R.id.title_text));
        // The status view is hidden, and the server saw exactly one request.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(1, shoutcast.getStatusRequests());
        dialog.dismiss();

        // The second lookup shows the title again without a new request, since the count stays at
        // 1.
        dialog = host.trackInfo(screen, index);
        assertEquals(item(screen, index).title, text(dialog, R.id.title_text));
        assertEquals(1, shoutcast.getStatusRequests());
    }

    @Test
    public void assetThatCannotBeOpenedShowsTheToast() throws Exception {
        int index = indexOf(screen, AudioItem.TrackType.ASSET);
        // Pointing the item at an asset that does not exist makes the lookup fail.
        item(screen, index).uri = "missing.wav";

        // Chosen through the context menu, and the failure appears as a toast rather than a
        // dialog.
        choose(screen, index, R.string.audio_context_menu_track_info);
        host.settle();

        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void assetPendingWhenTheScreenIsRecreatedEndsInTheToast() throws Exception {
        AudioItem item = item(screen, indexOf(screen, AudioItem.TrackType.ASSET));

        // No tags are registered for this asset; with the lookup left pending across a recreation,
        // it ends in the failure toast.
        host.recreateWithTrackInfoPending(screen, item);

        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
