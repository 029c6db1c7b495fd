/*
 * Abstract Robolectric test; each subclass supplies a screen class, its title string id and its
 * asset folder. Every test opens that screen fresh through AppHost and drives it as a user would:
 * reading the list, tapping a row, toggling shuffle and repeat, sharing, opening track info and
 * setting a notification sound. A ShoutcastStandIn on its default port answers the live stream's
 * status page, and tearDown stops it and resets Robolectric's DataSource state. The type bound
 * requires the screen to be an Activity that also implements
 * PlaylistAdapter.OnTrackContextListener.
 */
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
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.MenuBuilder;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs the playlist screens Audio628925 and Audio628927 share, each screen opened from the
 * launcher as a user opens it; a subclass names its screen, its title and its playlist's asset folder.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenJobsTest<T extends Activity & PlaylistAdapter.OnTrackContextListener> {
    private final Class<T> type;
    private final int titleRes;
    /**
     * This folder is joined to an item's uri with no separator (folder + item.uri), so whichever
     * of the two holds the slash must keep it.
     */
    private final String folder;

    AppHost host;
    ShoutcastStandIn shoutcast;
    T screen;

    ScreenJobsTest(Class<T> type, int titleRes, String folder) {
        this.type = type;
        this.titleRes = titleRes;
        this.folder = folder;
    }

    @Before
    public void openScreen() throws Exception {
        // the lookups run at once on the calling thread; their results still come back posted
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Bound to port 18000 (DEFAULT_PORT), the port the share test expects in the live stream's
        // address. A second server on a port still in use would fail to bind, so stopStandIn must
        // stop this one after each test.
        shoutcast = new ShoutcastStandIn(ShoutcastStandIn.DEFAULT_PORT);
        shoutcast.start();
        host = new AppHost();
        screen = host.open(type, titleRes);
    }

    @After
    public void stopStandIn() {
        shoutcast.stop();
        // Resets the DataSource state used for metadata registered through assetDataSource, so the
        // next test starts without it.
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
        // Row 1 is the second track, which the checks below expect to be "Bagian 2".
        rows(screen).getChildAt(1).performClick();
        // Lets the tap's effects reach the service and the screen before the checks.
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

        // A new screen instance is opened, so checked menu items can only come from a setting kept
        // beyond the first screen object.
        T reopened = host.open(type, titleRes);
        // The menu is built and then prepared by hand, in the same order as the framework, and the
        // checked states are read only after both calls.
        Menu menu = new MenuBuilder(reopened);
        reopened.onCreateOptionsMenu(menu);
        reopened.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void sharesTheLiveStreamWithItsAddress() {
        // The live stream row is found by its track type rather than a fixed position, then Share
        // is picked from its context menu.
        choose(screen, indexOf(screen, AudioItem.TrackType.LIVE_STREAM), R.string.audio_context_menu_share);

        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Siaran Langsung http://localhost:18000/"),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The tags land in their own fields, not swapped (also Audio628925's artist/album slip). */
    @Test
    public void trackInfoOfAnAssetShowsArtistAndAlbumInPlace() throws Exception {
        int index = indexOf(screen, AudioItem.TrackType.ASSET);
        AudioItem item = item(screen, index);
        // Metadata is keyed by the DataSource for folder + item.uri, so the values reach the
        // dialog only if the screen opens that same asset path.
        DataSource source = assetDataSource(screen, folder + item.uri);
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

    /** Recreated while an asset's track info was fetched: the info still shows, with no crash. */
    @Test
    public void trackInfoPendingWhenTheScreenIsRecreatedStillShows() {
        AudioItem item = item(screen, indexOf(screen, AudioItem.TrackType.ASSET));

        host.recreateWithTrackInfoPending(screen, item);

        // Only title and description are checked, since no tags were registered for this asset.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(item.title, text(dialog, R.id.title_text));
        assertEquals(item.description, text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsSongAndListeners() {
        // The values follow setStatus order: current 12, status 1, peak 40, max 100, unique 9,
        // bitrate 128, then the song. The listeners line is expected with 12 and 9, the current
        // and unique counts.
        shoutcast.setStatus(12, 1, 40, 100, 9, 128, "Tafsir Surat Al-Kahfi");
        int index = indexOf(screen, AudioItem.TrackType.LIVE_STREAM);

        Dialog dialog = host.trackInfo(screen, index);

        // The song title follows the item title after a blank line.
        assertEquals(item(screen, index).title + "\n\nTafsir Surat Al-Kahfi", text(dialog, R.id.title_text));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.contains(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void failedStatusPageIsNotFetchedAgain() {
        // With no values set, the status page answers 404.
        shoutcast.clearStatus();
        int index = indexOf(screen, AudioItem.TrackType.LIVE_STREAM);

        // The first opening fetches the page and fails. The second must reuse that outcome, so the
        // request count stays at 1.
        host.trackInfo(screen, index).dismiss();
        Dialog dialog = host.trackInfo(screen, index);

        // With no status available, the title is the item title alone, with no song appended.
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

        // Compares every byte of the asset with what the new default notification uri returns, so
        // the default must hold a full copy of the track.
        assertArrayEquals(bytes(host.app.getAssets().open(folder + item(screen, index).uri)),
                bytes(host.app.getContentResolver().openInputStream(
                        RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION))));
    }
}
