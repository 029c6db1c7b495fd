/*
 * Checks the Audio628914 screen when it is started by an explicit intent. Its AudioService is
 * fetched from the host before the screen opens, so each test can read playback state directly.
 * Rows are read by child index from the RecyclerView, controls are clicked by id, and
 * host.settle() runs posted work before anything is asserted. Besides playback, the tests cover
 * shuffle and repeat carried to a second screen, sharing, a refresh through the playlist manager's
 * EXPAND action, and setting a notification sound through SetRingtoneService, each observed
 * through the intents the host records.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import static com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AppHost.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The Audio628914 screen as Android runs it: started by an intent, bound to AudioService, its
 * list coming from Audio628914_PlaylistManager, the intents it sends delivered to the services.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio628914Test {
    /**
     * Package prefix on which the intent action and extra names below are built.
     */
    private static final String P = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam";

    private AppHost host;
    private Audio628914 screen;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // The service is taken from the host before the screen opens, and every test checks this
        // same instance.
        service = host.service(AudioService.class);
        screen = open();
    }

    private Audio628914 open() throws Exception {
        return (Audio628914) host.start(new Intent(host.app, Audio628914.class)).get();
    }

    /**
     * Reads only the child views the list has attached, so an equal match with the whole title
     * array also requires every row to be laid out.
     */
    private static List<String> rowTitles(Audio628914 screen) {
        RecyclerView list = rows(screen);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private View row(int position) {
        // The child index stands for the position, which holds only while the list's first row is
        // at the top.
        return rows(screen).getChildAt(position);
    }

    private void click(int id) {
        // Unlike a tap that asserts the click was handled, only the settle follows here, so a
        // click on a view without a listener passes silently.
        screen.findViewById(id).performClick();
        host.settle();
    }

    private String trackTitle() {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    private boolean shows(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void showsItsPlaylistTitles() {
        assertEquals(Arrays.asList(screen.getResources().getStringArray(R.array.Audio628914_track_titles)),
                rowTitles(screen));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsShowIt() {
        row(1).performClick();
        host.settle();

        assertTrue(service.isPlaying());
        assertEquals("Bagian 2", service.getCurrentItem().title);
        assertEquals("Bagian 2", trackTitle());
        assertTrue(shows(R.id.pause));
        assertFalse(shows(R.id.play));
        // The playing row is marked activated.
        assertTrue(row(1).isActivated());
    }

    @Test
    public void pauseNextPrevAndStopDriveTheService() {
        row(0).performClick();
        host.settle();

        // After the pause, next and prev step from "Bagian 1": next moves to "Bagian 2" and prev
        // back to "Bagian 1".
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shows(R.id.play));

        click(R.id.next);
        assertEquals("Bagian 2", service.getCurrentItem().title);
        assertEquals("Bagian 2", trackTitle());

        click(R.id.prev);
        assertEquals("Bagian 1", service.getCurrentItem().title);

        // Stop leaves no current track: the title view falls back to no_track and the play button
        // shows again.
        click(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(screen.getString(R.string.no_track), trackTitle());
        assertTrue(shows(R.id.play));
    }

    @Test
    public void shuffleAndRepeatCycleAndAreKeptForTheNextScreen() throws Exception {
        // Repeat advances one mode per tap: the first tap gives repeating the current song, the
        // second repeating all songs.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        // The second screen is opened while the first still runs, and it reads the kept modes back
        // as checked items in its toolbar menu.
        Audio628914 next = open();
        Menu menu = ((Toolbar) next.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        // One more repeat tap goes from all songs to off, closing the cycle, and one shuffle tap
        // turns shuffle off.
        next.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        next.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        row(0).performClick();
        host.settle();

        shadowOf(screen).clickMenuItem(R.id.share);

        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Bagian 1"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshGoesThroughTheManagerAndTheListComesBack() {
        // Cleared so only the intents caused by the refresh are examined.
        host.deliveredIntents().clear();

        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.settle();

        List<String> actions = new ArrayList<>();
        for (Intent intent : host.deliveredIntents()) {
            actions.add(intent.getAction());
        }
        // The action list is the failure message, so a missing EXPAND reports what was sent
        // instead.
        assertTrue(actions.toString(), actions.contains(P + ".Audio628914.PlaylistManager.action.EXPAND"));
        // After the manager's round trip the list shows the same titles as before.
        assertEquals(Arrays.asList(screen.getResources().getStringArray(R.array.Audio628914_track_titles)),
                rowTitles(screen));
    }

    @Test
    public void setAsNotificationSoundReachesSetRingtoneService() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both permissions and a mounted external storage are set before the menu is opened.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Cleared so that index 0 below is the first intent sent after the menu choice.
        host.deliveredIntents().clear();

        assertTrue(row(0).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        String wanted = screen.getString(R.string.audio_context_menu_notification_sound);
        int position = 0;
        // The entries here are MenuItems, so their titles are compared; the loop stops at the
        // first match.
        while (!((MenuItem) items.getItemAtPosition(position)).getTitle().toString().equals(wanted)) {
            position++;
        }
        items.performItemClick(items.getChildAt(position), position, position);
        host.settle();

        Intent intent = host.deliveredIntents().get(0);
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        // The type arrives as an int extra with 0 as the fallback when absent, and the item
        // arrives as a parcelable whose title names the first row.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, intent.getIntExtra(P + ".SetRingtoneService.RINGTONE_TYPE", 0));
        AudioItem item = intent.getParcelableExtra(P + ".SetRingtoneService.AUDIO_ITEM");
        assertEquals("Bagian 1", item.title);
        // Once the intents have settled, a default notification sound is set.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
