/*
 * Runs the Audio628927 screen through ScreenJobsTest's shared checks, then checks
 * download-and-play. After the menu pick, the test takes the service start the app queued and
 * pulls out its AUTOPLAY_INTENT PendingIntent. It expects both the AudioService's current playlist
 * and that PendingIntent's saved PLAYLIST_ID to equal the screen's class name.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import static com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AppHost.indexOf;
import static com.evtalia.ceramahUstadzDRFiranda.KajianIslam.AppHost.item;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.junit.Test;

/** The Audio628927 screen: the shared jobs of ScreenJobsTest, then its own slip. */
public class Audio628927Test extends ScreenJobsTest<Audio628927> {

    public Audio628927Test() {
        super(Audio628927.class, R.string.Audio628927_activity_title, "Audio628927/playlist_6/");
    }

    /** Download-and-play hands the service the id of this playlist, the one it holds. */
    @Test
    public void downloadAndPlayNamesThePlaylistById() {
        // An ASSET row is chosen and switched to REMOTE_FILE, so the menu action has a track that
        // must be downloaded.
        int index = indexOf(screen, AudioItem.TrackType.ASSET);
        item(screen, index).playbackType = AudioItem.TrackType.REMOTE_FILE;

        screen.onContextItemSelected(new ContextMenuBuilder(screen).add(11, index, 0, "download"));

        // Takes the oldest queued service start, which this test expects to be the download
        // request.
        Intent queued = shadowOf(host.app).getNextStartedService();
        PendingIntent play = queued.getParcelableExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.AUTOPLAY_INTENT");
        assertEquals(Audio628927.class.getName(), host.service(AudioService.class).getPlaylist().id);
        assertEquals(Audio628927.class.getName(),
                shadowOf(play).getSavedIntent().getStringExtra("com.evtalia.ceramahUstadzDRFiranda.KajianIslam.extra.PLAYLIST_ID"));
    }
}
