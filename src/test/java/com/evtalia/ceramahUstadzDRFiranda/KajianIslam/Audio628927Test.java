package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
        screen = open();
    }

    @After
    public void stopStandIn() {
        shoutcast.stop();
        DataSource.reset();
    }

    /** Launches the app and taps this screen's title in the launcher. */
    private Audio628927 open() throws Exception {
        Activity launcher = host.launch();
        String title = launcher.getString(R.string.Audio628927_activity_title);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int position = 0;
        while (!list.getItemAtPosition(position).equals(title)) {
            position++;
        }
        list.performItemClick(list.getChildAt(position), position, position);
        return (Audio628927) host.start(shadowOf(launcher).getNextStartedActivity()).get();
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
        rows().getChildAt(1).performClick();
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

        Audio628927 reopened = open();
        Menu menu = new MenuBuilder(reopened);
        reopened.onCreateOptionsMenu(menu);
        reopened.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void sharesTheLiveStreamWithItsAddress() {
        choose(indexOf(AudioItem.TrackType.LIVE_STREAM), R.string.audio_context_menu_share);

        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Siaran Langsung http://localhost:18000/"),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        int index = indexOf(AudioItem.TrackType.ASSET);
        AudioItem item = item(index);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = screen.getAssets().openFd("Audio628927/playlist_6/" + item.uri)) {
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Firanda");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Kajian");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        }

        Dialog dialog = trackInfo(index);

        assertEquals(item.title, text(dialog, R.id.title_text));
        assertEquals("Firanda", text(dialog, R.id.artist_text));
        assertEquals("Kajian", text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        assertEquals(item.description, text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsSongAndListeners() {
        shoutcast.setStatus(12, 1, 40, 100, 9, 128, "Tafsir Surat Al-Kahfi");
        int index = indexOf(AudioItem.TrackType.LIVE_STREAM);

        Dialog dialog = trackInfo(index);

        assertEquals(item(index).title + "\n\nTafsir Surat Al-Kahfi", text(dialog, R.id.title_text));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.contains(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void failedStatusPageIsNotFetchedAgain() {
        shoutcast.clearStatus();
        int index = indexOf(AudioItem.TrackType.LIVE_STREAM);

        trackInfo(index).dismiss();
        Dialog dialog = trackInfo(index);

        assertEquals(item(index).title, text(dialog, R.id.title_text));
        assertEquals(1, shoutcast.getStatusRequests());
    }

    @Test
    public void setsATrackAsNotificationSound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int index = indexOf(AudioItem.TrackType.ASSET);

        choose(index, R.string.audio_context_menu_notification_sound);
        host.settle();
        for (int i = 0; i < 500 && RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertArrayEquals(bytes(host.app.getAssets().open("Audio628927/playlist_6/" + item(index).uri)),
                bytes(host.app.getContentResolver().openInputStream(
                        RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION))));
    }

    /** Download-and-play hands the service the id of this playlist, the one it holds. */
    @Test
    public void downloadAndPlayNamesThePlaylistById() {
        int index = indexOf(AudioItem.TrackType.ASSET);
        item(index).playbackType = AudioItem.TrackType.REMOTE_FILE;

        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(11, index, 0, "download"));

        Intent queued = shadowOf(host.app).getNextStartedService();
        PendingIntent play = queued.getParcelableExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.AUTOPLAY_INTENT");
        assertEquals(Audio628927.class.getName(), host.service(AudioService.class).getPlaylist().id);
        assertEquals(Audio628927.class.getName(),
                shadowOf(play).getSavedIntent().getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.PLAYLIST_ID"));
    }

    /** Chooses an entry of the row's context menu, as the screen fills it. */
    private void choose(int index, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, index);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(screen.getString(title))) {
                chosen = menu.getItem(i);
            }
        }
        assertNotNull(chosen);
        screen.onContextItemSelected(chosen);
    }

    private Dialog trackInfo(int index) {
        choose(index, R.string.audio_context_menu_track_info);
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private RecyclerView rows() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private int indexOf(AudioItem.TrackType type) {
        for (int i = 0; i < rows().getAdapter().getItemCount(); i++) {
            if (item(i).playbackType == type) {
                return i;
            }
        }
        throw new AssertionError("no " + type + " in the playlist");
    }

    private AudioItem item(int index) {
        return (AudioItem) ((PlaylistAdapter) rows().getAdapter()).getItem(index);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
