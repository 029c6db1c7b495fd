/*
 * Starts SetRingtoneService with an asset track and the notification type, waits for its
 * RINGTONE_SET or ERROR broadcast and checks the result. A readable asset must become a media
 * store row holding a copy of the asset, set as the default notification sound. An asset that
 * cannot be read must leave no default at all.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import static com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AppHost.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of the service's extra keys and of its two broadcast actions.
     */
    private static final String P = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.SetRingtoneService.";

    private Application app;
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Records only each answer's action; the first one is what setAsNotificationSound returns.
        AppHost.listen(app, intent -> answers.add(intent.getAction()), P + "RINGTONE_SET", P + "ERROR");
    }

    /** Starts the service as the screens do and waits for its answer from the worker thread. */
    private String setAsNotificationSound(String assetName) throws InterruptedException {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", new AudioItem(assetName, "Kajian", "", AudioItem.TrackType.ASSET));
        intent.putExtra(P + "AUDIO_FOLDER", "Audio628914/playlist_4");
        intent.putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Polls up to 500 rounds of 10 ms, about 5 s in all; each round idles the main looper,
        // where the local broadcast is delivered.
        for (int i = 0; i < 500 && answers.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If no answer came in time, answers is empty and get(0) throws IndexOutOfBoundsException,
        // which fails the test.
        return answers.get(0);
    }

    @Test
    public void makesATrackTheDefaultNotificationSound() throws Exception {
        assertEquals(P + "RINGTONE_SET", setAsNotificationSound("kajian_1.wav"));

        // the default is a media store row that holds a copy of the track
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertArrayEquals(bytes(app.getAssets().open("Audio628914/playlist_4/kajian_1.wav")),
                bytes(app.getContentResolver().openInputStream(sound)));
        Cursor row = app.getContentResolver().query(sound, null, null, null, null);
        row.moveToFirst();
        // The new row must have IS_NOTIFICATION set to 1 and a RELATIVE_PATH under the
        // notifications directory.
        assertEquals(1, row.getInt(row.getColumnIndex(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)));
        assertTrue(row.getString(row.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH))
                .startsWith(Environment.DIRECTORY_NOTIFICATIONS));
        row.close();
    }

    @Test
    public void reportsErrorForATrackItCannotCopy() throws Exception {
        assertEquals(P + "ERROR", setAsNotificationSound("missing.wav"));
        // A failed copy must leave the default untouched, and here the default is null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
