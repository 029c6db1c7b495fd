/*
 * Drives the Audio628897 screen through AppHost the way a user would: open() launches the app and
 * taps the screen's title, then each test taps rows, controls or menu entries. Each test then
 * reads views, toasts, dialogs, started activities and the AudioService state. Every interaction
 * goes through tap() or chooseFromTrackMenu(), and both call host.settle() so posted work has run
 * before anything is asserted. Track info lookups finish in the background, so those tests poll
 * with dialogShowing(). The live stream tests start a ShoutcastStandIn server on its default port
 * before opening the screen and stop it in a finally block, so the port is freed even when an
 * assertion fails.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import static com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AppHost.assetDataSource;
import static com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AppHost.item;
import static com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AppHost.rows;
import static com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio628897 screen, opened from the launcher as a user opens it. */
@RunWith(RobolectricTestRunner.class)
public class Audio628897Test {

    /**
     * JUnit makes a fresh instance for each test method, so each test gets its own host and no
     * host state carries over between tests.
     */
    private final AppHost host = new AppHost();

    /** Launches the app and taps this screen's title in the launcher. */
    private Audio628897 open() throws Exception {
        return host.open(Audio628897.class, R.string.Audio628897_activity_title);
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position with no bound holder, so only
     * rows already laid out can be used; the position is the adapter position, e.g. 1 is the
     * second playlist entry, "Bagian 2".
     */
    private View row(Audio628897 screen, int position) {
        return rows(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(View view) {
        // performClick returns false when the view has no click listener, so a tap on a view that
        // does nothing fails the test; settling afterwards lets the posted updates reach the
        // views.
        assertTrue(view.performClick());
        host.settle();
    }

    /** Long-presses a row and picks an entry of the context menu the screen fills. */
    private void chooseFromTrackMenu(Audio628897 screen, int position, int entry) {
        // The long press must be handled, and the dialog it opens is taken as the most recent one
        // ShadowDialog recorded.
        assertTrue(row(screen, position).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        String wanted = screen.getString(entry);
        // Entries are matched by their text against the resolved string, so menu order does not
        // matter; the first match is clicked and its work settled before returning.
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItemAtPosition(i).toString().equals(wanted)) {
                shadowOf(menu).clickOnItem(i);
                host.settle();
                return;
            }
        }
        // Reached only when no entry's text equals the wanted string.
        throw new AssertionError("no entry " + wanted);
    }

    /** Waits for a background lookup to end in the dialog that shows its result. */
    private Dialog dialogShowing(int viewId) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep plus a settle, so at least about five seconds before
        // failing; settling each round lets a result posted from the background open its dialog.
        for (int i = 0; i < 500; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dialog counts only once it is showing and holds the awaited view, so the track
            // menu dialog, which lacks that view, is passed over.
            if (dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null) {
                return dialog;
            }
            Thread.sleep(10);
            host.settle();
        }
        throw new AssertionError("no dialog");
    }

    @Test
    public void showsItsPlaylist() throws Exception {
        Audio628897 screen = open();
        List<String> shown = AppHost.visibleTexts(screen);
        // The shown texts are the failure message, so a missing title reports what was on screen
        // instead.
        assertTrue(shown.toString(), shown.contains("Bagian 1"));
        assertTrue(shown.toString(), shown.contains("Bagian 2"));
        assertTrue(shown.toString(), shown.contains("Siaran Langsung"));
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollow() throws Exception {
        Audio628897 screen = open();
        // Position 1 is the second entry; the service, the play and pause pair and the title view
        // must all agree on it.
        tap(row(screen, 1));
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Bagian 2", service.getCurrentItem().title);
        // Play and pause swap visibility: while playing only pause shows, and after pausing only
        // play shows.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Bagian 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        tap(screen.findViewById(R.id.pause));
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    /** The slip: the time blinked while playing and stood still while paused. */
    @Test
    public void theTimeBlinksOnlyWhilePaused() throws Exception {
        Audio628897 screen = open();
        View time = screen.findViewById(R.id.time_current);
        tap(row(screen, 0));
        for (int tick = 0; tick < 3; tick++) {
            // Three 500 ms steps while playing, each of which must leave the time visible.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }

        tap(screen.findViewById(R.id.pause));
        // Pausing hides the time at once, and each later 500 ms step toggles it: visible at 500
        // ms, hidden again at 1000 ms.
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());

        tap(screen.findViewById(R.id.play));
        // Resuming shows the time at once and keeps it shown through 1500 ms, three steps at which
        // a blink would have hidden it.
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreKeptForTheNextVisit() throws Exception {
        Audio628897 screen = open();
        // From the first visit's starting state, one shuffle tap turns shuffle on and one repeat
        // tap moves to repeating the current song.
        tap(screen.findViewById(R.id.indicator_shuffle));
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        tap(screen.findViewById(R.id.indicator_repeat));
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        screen.finish();

        Audio628897 again = open();
        // On the second visit the same taps report shuffle off and repeat all songs, which follows
        // only if the first visit's modes were kept and each tap advances from them.
        tap(again.findViewById(R.id.indicator_shuffle));
        assertEquals(again.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        tap(again.findViewById(R.id.indicator_repeat));
        assertEquals(again.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesWhatIsPlaying() throws Exception {
        Audio628897 screen = open();
        // A track must be playing first, because the shared text is listening_to formatted with
        // the current title.
        tap(row(screen, 0));
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Bagian 1"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void showsTheTrackInfoOfAnAsset() throws Exception {
        Audio628897 screen = open();
        // Tags are registered for the asset's path under Audio628897/playlist_3 before the menu is
        // opened, so the background lookup finds them; no title tag is given, so the dialog shows
        // the item's own title.
        DataSource source = assetDataSource(screen, "Audio628897/playlist_3/" + item(screen, 0).uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Firanda");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Kajian");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        chooseFromTrackMenu(screen, 0, R.string.audio_context_menu_track_info);
        Dialog info = dialogShowing(R.id.title_text);
        assertEquals("Bagian 1", text(info, R.id.title_text));
        assertEquals("Firanda", text(info, R.id.artist_text));
        assertEquals("Kajian", text(info, R.id.album_text));
        assertEquals("2019", text(info, R.id.year_text));
        // The description comes from the playlist item, not from the tags.
        assertEquals("Rekaman bagian pertama", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoPendingWhenTheScreenIsRecreatedStillShows() throws Exception {
        Audio628897 screen = open();
        // Recreates the screen while a track info lookup for the first item is still outstanding;
        // the dialog must still appear.
        host.recreateWithTrackInfoPending(screen, item(screen, 0));
        Dialog info = dialogShowing(R.id.title_text);
        assertEquals("Bagian 1", text(info, R.id.title_text));
        assertEquals("Rekaman bagian pertama", text(info, R.id.description_text));
    }

    @Test
    public void showsTheTrackInfoOfALiveStream() throws Exception {
        ShoutcastStandIn server = new ShoutcastStandIn(ShoutcastStandIn.DEFAULT_PORT);
        // The first and fifth values feed the current listeners line, matching
        // metadata_current_listeners with 3 and 2 below; the last value is the song title.
        server.setStatus(3, 1, 10, 100, 2, 128, "Tafsir");
        server.start();
        try {
            Audio628897 screen = open();
            chooseFromTrackMenu(screen, 2, R.string.audio_context_menu_track_info);
            Dialog info = dialogShowing(R.id.title_text);
            // The title is the item title and the song title joined by two line separators, e.g.
            // "Siaran Langsung", a blank line, then "Tafsir".
            String lineSeparator = System.getProperty("line.separator");
            assertEquals("Siaran Langsung" + lineSeparator + lineSeparator + "Tafsir", text(info, R.id.title_text));
            assertTrue(text(info, R.id.shoutcast_text), text(info, R.id.shoutcast_text).contains(
                    screen.getString(R.string.metadata_current_listeners, 3, 2)));
        } finally {
            server.stop();
        }
    }

    /** The stream listener records a page that cannot be had, so it is not asked for again. */
    @Test
    public void aFailedStatusPageIsNotAskedForAgain() throws Exception {
        // No status is set on the server, so its status page cannot be had.
        ShoutcastStandIn server = new ShoutcastStandIn(ShoutcastStandIn.DEFAULT_PORT);
        server.start();
        try {
            Audio628897 screen = open();
            chooseFromTrackMenu(screen, 2, R.string.audio_context_menu_track_info);
            // The first dialog's content is not checked; it is dismissed so that the second lookup
            // opens a fresh one.
            dialogShowing(R.id.title_text).dismiss();
            chooseFromTrackMenu(screen, 2, R.string.audio_context_menu_track_info);
            // The second lookup shows only the item title, and across both lookups the server
            // counted one status request.
            assertEquals("Siaran Langsung", text(dialogShowing(R.id.title_text), R.id.title_text));
            assertEquals(1, server.getStatusRequests());
        } finally {
            server.stop();
        }
    }

    @Test
    public void setsATrackAsTheNotificationSound() throws Exception {
        // The permission and mounted external storage are in place before the screen opens.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio628897 screen = open();
        chooseFromTrackMenu(screen, 1, R.string.audio_context_menu_notification_sound);
        // Blocks on the host until a default sound of the notification type has been set.
        host.awaitDefaultSound(RingtoneManager.TYPE_NOTIFICATION);
        // The last intent the host delivered is the request to SetRingtoneService, and it carries
        // this screen's playlist folder.
        Intent request = host.deliveredIntents().get(host.deliveredIntents().size() - 1);
        assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());
        assertEquals("Audio628897/playlist_3", request.getStringExtra(
                "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.SetRingtoneService.AUDIO_FOLDER"));
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) != null);
    }
}
