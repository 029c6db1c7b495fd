/*
 * Robolectric tests of one playlist screen, each opened from the launcher through AppHost. They
 * check that the list shows the screen's titles, a tapped row plays and the controls follow, and
 * shuffle and repeat outlive the screen. They also check that share sends the now-playing text,
 * the track-info dialog shows tags, descriptions or stream status, a failed status page is not
 * fetched twice, and a row's track becomes the notification sound. Track-info lookups run on other
 * threads, so those tests poll through trackInfoTexts. Recreating a screen with a pending request
 * reproduces how Android restores a killed activity.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import static com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AppHost.bytes;
import static com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AppHost.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio628891Test {
    /**
     * JUnit builds a new test instance for each test method, so every test gets a new host, whose
     * constructor also drops the previous broadcast manager.
     */
    private final AppHost host = new AppHost();
    /**
     * The current screen's controller. It is replaced when the screen is recreated, so later calls
     * reach the live screen.
     */
    private ActivityController<? extends Activity> controller;

    @After
    public void tearDown() {
        // Undoes any file-descriptor transform a test set, so it does not carry into the next
        // test.
        DataSource.reset();
    }

    /** Opens the screen from the launcher, as a user does. */
    private Audio628891 open() throws Exception {
        controller = host.openFromLauncher(R.string.Audio628891_activity_title);
        return (Audio628891) controller.get();
    }

    private View row(Activity screen, int position) {
        // Indexes the laid-out children, which match data positions only while the list is
        // scrolled to the top.
        return rows(screen).getChildAt(position);
    }

    /** Long-presses a row and picks an entry of the context menu that opens. */
    private void chooseFromRowMenu(Activity screen, int position, int entry) {
        // The long press opens the context menu as a framework AlertDialog whose list holds the
        // menu items.
        row(screen, position).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Compared by title text, so every entry with that title is clicked.
            if (screen.getString(entry).equals(((MenuItem) items.getItemAtPosition(i)).getTitle().toString())) {
                // The click is dispatched by position, so no row view is needed.
                items.performItemClick(null, i, i);
            }
        }
    }

    /** The texts the track-info dialog shows, once it is up (lookups run on other threads). */
    private List<String> trackInfoTexts() throws InterruptedException {
        // Polls up to 500 times, settling and sleeping 10 ms each time, because the tags or status
        // are fetched off the main thread.
        for (int i = 0; i < 500; i++) {
            host.settle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The track-info dialog is a support-library AlertDialog, which tells it apart from
            // the framework dialogs the screen also shows.
            if (dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing()) {
                List<String> texts = new ArrayList<>();
                collect(dialog.getWindow().getDecorView(), texts);
                return texts;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info shown");
    }

    private static void collect(View view, List<String> texts) {
        // Unlike AppHost.collect, this checks only each view's own visibility and keeps empty
        // texts. The contains and containsAll checks ignore those empty texts.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * The open screen as Android recreates it after it was killed while a track-info request for
     * item was running: the saved state holds the item ("GettingTrackInfo") and Android shows the
     * managed progress dialog (id 3) again. Robolectric keeps managed dialogs itself and does not
     * restore them, so the test shows it.
     */
    private void recreateWithTrackInfoPending(AudioItem item) {
        Bundle state = new Bundle();
        // The state is saved before the old screen is destroyed, as Android saves it before
        // killing an activity. The old controller's intent is reused for the new screen.
        controller.saveInstanceState(state).pause().stop().destroy();
        // Added after saving, as if the request had still been running when the state was saved.
        state.putParcelable("GettingTrackInfo", item);
        controller = Robolectric.buildActivity(Audio628891.class, controller.getIntent()).setup(state);
        controller.get().showDialog(3);
    }

    @Test
    public void showsItsPlaylist() throws Exception {
        Audio628891 screen = open();

        // Collects only views that are shown, so this passes only while every title fits in the
        // window.
        List<String> texts = AppHost.visibleTexts(screen);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(
                screen.getResources().getStringArray(R.array.Audio628891_track_titles))));
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollow() throws Exception {
        Audio628891 screen = open();
        AudioService service = host.service(AudioService.class);

        // Row 1 is the second track, and its title is checked against index 1 of the titles array.
        row(screen, 1).performClick();
        host.settle();
        assertTrue(service.isPlaying());
        assertEquals(screen.getResources().getStringArray(R.array.Audio628891_track_titles)[1],
                service.getCurrentItem().title);
        assertEquals(service.getTrackTitle(), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // While playing, pause is visible and play is gone. After the pause click, the two swap.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        host.settle();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreKeptForTheNextScreen() throws Exception {
        Audio628891 screen = open();
        // One shuffle click turns shuffle on. Two repeat clicks step the repeat mode twice, which
        // the next screen's menu shows as repeat all.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        // The first screen is fully destroyed before the second opens, so both modes must outlive
        // that screen.
        controller.pause().stop().destroy();

        // open() builds a new controller, which replaces the old one.
        Menu menu = shadowOf(open()).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shareSendsTheNowPlayingText() throws Exception {
        Audio628891 screen = open();
        row(screen, 0).performClick();
        host.settle();

        shadowOf(screen).clickMenuItem(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The expected text is the listening_to string formatted with the service's current title.
        assertEquals(screen.getString(R.string.listening_to, host.service(AudioService.class).getTrackTitle()),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTagsAndDescription() throws Exception {
        // the retriever's shadow answers for any asset file descriptor
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Every asset descriptor maps to the key "asset", so this artist tag is returned for any
        // asset the retriever opens.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dr. Firanda");
        Audio628891 screen = open();

        // The menu entry only starts the lookup, and its result appears later.
        chooseFromRowMenu(screen, 0, R.string.audio_context_menu_track_info);
        List<String> texts = trackInfoTexts();
        // The title and description come from the screen's arrays. The artist comes from the
        // retriever's shadow.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(
                screen.getResources().getStringArray(R.array.Audio628891_track_titles)[0], "Dr. Firanda",
                screen.getResources().getStringArray(R.array.Audio628891_track_descriptions)[0])));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServerStatus() throws Exception {
        ShoutcastStandIn server = new ShoutcastStandIn(0);
        // The assertion below expects 5 and 3 from these numbers in the listeners line, and the
        // song title unchanged.
        server.setStatus(5, 1, 10, 100, 3, 128, "Tafsir Juz 30");
        server.start();
        try {
            open();
            // The live-stream item is restored as a pending request, so the new screen asks the
            // server's status page itself.
            recreateWithTrackInfoPending(new AudioItem(server.getStreamUrl(), "Radio Kajian", "",
                    AudioItem.TrackType.LIVE_STREAM));

            String texts = trackInfoTexts().toString();
            assertTrue(texts, texts.contains("Tafsir Juz 30"));
            assertTrue(texts, texts.contains(controller.get().getString(R.string.metadata_current_listeners, 5, 3)));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
        ShoutcastStandIn server = new ShoutcastStandIn(0); // no status: 7.html answers 404
        server.start();
        try {
            AudioItem live = new AudioItem(server.getStreamUrl(), "Radio Kajian", "", AudioItem.TrackType.LIVE_STREAM);
            open();
            // The first lookup gets no status page, which the screen records as its last failed
            // URL.
            recreateWithTrackInfoPending(live);
            // Without a status page, the dialog still shows the item's title.
            assertTrue(trackInfoTexts().contains("Radio Kajian"));
            recreateWithTrackInfoPending(live);
            assertTrue(trackInfoTexts().contains("Radio Kajian"));
            // The server counted one status request across both lookups, so the second lookup did
            // not ask again.
            assertEquals(1, server.getStatusRequests());
        } finally {
            server.stop();
        }
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedStillShowsItsDescription() throws Exception {
        open();
        // The asset path is not in the APK, so reading the tags fails.
        recreateWithTrackInfoPending(new AudioItem("missing.wav", "Bagian 3", "Rekaman bagian ketiga",
                AudioItem.TrackType.ASSET));

        List<String> texts = trackInfoTexts();
        // The failure path still shows the item's own title and description.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Bagian 3", "Rekaman bagian ketiga")));
    }

    @Test
    public void setAsNotificationSoundMakesTheTrackTheDefault() throws Exception {
        // Setting a default sound writes system settings, and the copy writes to shared external
        // storage, so both permissions are granted.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The storage is reported as mounted, so the copy into the shared folder can go ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio628891 screen = open();

        chooseFromRowMenu(screen, 0, R.string.audio_context_menu_notification_sound);
        // Runs SetRingtoneService's intent on its worker. settle returns once the answer has been
        // broadcast.
        host.settle();
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION);
        // The default sound must hold exactly the asset's bytes. The asset path is the screen's
        // folder followed by its first track file name.
        assertArrayEquals(bytes(screen.getAssets().open("Audio628891/playlist_2/"
                        + screen.getResources().getStringArray(R.array.Audio628891_track_files)[0])),
                bytes(screen.getContentResolver().openInputStream(sound)));
    }
}
