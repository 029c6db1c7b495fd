/*
 * Plays two bundled tracks through AudioService under Robolectric, with the MediaPlayer shadow set
 * so every source prepares at once and lasts 1000 ms. The service is created once per test and
 * reached through the binder a screen would get. The tests send it play, pause, next, prev and
 * stop intents through startCommand and idle the main looper after each. Broadcasts go into
 * events, so the order of track changes and states can be checked. Other tests run
 * Audio628914_PlaylistManager's onHandleIntent on a worker thread to see how loading or expanding
 * a list affects the list in play.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam";
    /**
     * The file the manager tests save a playlist to and load it back from.
     */
    private static final String PLAYLIST_FILE = "Audio628914_playlist.json";

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    /** TRACK_CHANGED and the STATE of each STATE_CHANGED, in order. */
    private final List<String> events = new ArrayList<>();

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // every track lasts one second and prepares at once
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Only STATE_CHANGED carries a STATE extra, which is how the two actions are told apart in
        // the one list.
        AppHost.listen(app, intent -> {
            String state = intent.getStringExtra(P + ".extra.STATE");
            events.add(state != null ? state : "TRACK_CHANGED");
        }, P + ".broadcast.STATE_CHANGED", P + ".broadcast.TRACK_CHANGED");
        Intent bind = new Intent(P + ".audio.action.START", null, app, AudioService.class);
        // Created but not started; the playing commands come later through withIntent and
        // startCommand.
        controller = Robolectric.buildService(AudioService.class, bind).create();
        // as a screen gets it when bound
        service = ((ServiceBinder<AudioService>) controller.get().onBind(bind)).serviceReference.get();
    }

    /** The two bundled tracks of Audio628914's folder, as a list of that screen. */
    private static Playlist assetPlaylist() {
        // Built for the Audio628914 screen id, with the name, two files, two titles, empty
        // descriptions and ASSET as the type of both.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(P + ".Audio628914", "Kajian");
        expander.name = "Audio628914/playlist_4";
        return expander.expand(new String[] {"kajian_1.wav", "kajian_2.wav"}, new String[] {"One", "Two"},
                new String[] {"", ""}, new String[] {"ASSET", "ASSET"}).build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(P + ".extra.TRACK_INDEX", trackIndex);
        // PLAYER_TYPE is always 0 in these tests.
        intent.putExtra(P + ".extra.PLAYER_TYPE", 0);
        controller.withIntent(intent).startCommand(0, 1);
        // Idling delivers the broadcasts and any work the command posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int trackIndex) {
        send(service.getPlayAction(), trackIndex);
    }

    /** Runs the clock past the end of the one-second track in play. */
    private void finishTrack() {
        // 1100 ms is 100 ms past the 1000 ms duration, so the completion fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void playsThePlaylistThroughItsIntents() {
        Playlist playlist = assetPlaylist();
        service.setPlaylist(playlist);
        // The index is set directly and playback reset before the first play.
        service.trackIndex = 0;
        service.resetPlayback(false);

        play(0);
        assertEquals("One", service.getTrackTitle());
        // 1000 is the duration given by the media info provider.
        assertEquals(1000, service.getDuration());
        // the notification of the playing service opens the screen of the playlist
        PendingIntent tap = shadowOf(service).getLastForegroundNotification().contentIntent;
        assertEquals(P + ".Audio628914", shadowOf(tap).getSavedIntent().getComponent().getClassName());
        send(service.getPauseAction(), 0);
        // Index -1 resumes the paused track: the events show Playing right after Paused, with no
        // TRACK_CHANGED.
        play(-1);
        send(service.getNextAction(), 0);
        assertEquals("Two", service.getCurrentItem().title);
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getPrevAction(), 0);
        assertEquals("One", service.getCurrentItem().title);
        send(service.getStopAction(), 0);

        // Each move to a track gives TRACK_CHANGED, Preparing, Playing; pause and resume only
        // change the state.
        assertEquals(Arrays.asList("TRACK_CHANGED", "Preparing", "Playing", "Paused", "Playing",
                "TRACK_CHANGED", "Preparing", "Playing", "TRACK_CHANGED", "Preparing", "Playing", "Stopped"), events);
        // Once stopped, position and duration read -1 and the title is the no_track string.
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        assertEquals(app.getString(R.string.no_track), service.getTrackTitle());
    }

    @Test
    public void movesOnAtTheEndOfATrackAsTheRepeatModeSays() {
        Playlist playlist = assetPlaylist();
        service.setPlaylist(playlist);

        play(0);
        // Under the default mode the end of track One moves on to Two, and the end of the last
        // track stops.
        finishTrack();
        assertEquals("Two", service.getCurrentItem().title);
        finishTrack();
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());

        // ONE_TRACK plays the same track again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(0);
        finishTrack();
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("One", service.getCurrentItem().title);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps from the last track, index 1, back to index 0.
        play(1);
        finishTrack();
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("One", service.getCurrentItem().title);
        assertEquals(0, playlist.getCurrentIndex());
    }

    /** A manager's request (LOAD or EXPAND), as on its worker thread. */
    private void runManagerLoad(Intent load) throws InterruptedException {
        // Each call builds a fresh manager, runs onHandleIntent on a new thread, joins it, then
        // idles the main looper so the work it posted runs.
        Audio628914_PlaylistManager manager = Robolectric.buildService(Audio628914_PlaylistManager.class).create().get();
        Thread worker = new Thread(() -> manager.onHandleIntent(load));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void managerLoadReplacesThePlaylistBeingPlayed() throws Exception {
        Playlist playlist = assetPlaylist();
        // A separate copy is saved, so the loaded list can be told apart from the one in play.
        new Playlist.PlaylistLoader(assetPlaylist()).save(app, PLAYLIST_FILE);
        service.setPlaylist(playlist);
        play(1);

        runManagerLoad(Audio628914_PlaylistManager.createLoadIntent(app, PLAYLIST_FILE));

        Playlist loaded = service.getPlaylist();
        assertEquals(P + ".Audio628914", loaded.id);
        assertNotSame(playlist, loaded);
        // The loaded list takes over the index and the Playing state of the list it replaced.
        assertEquals(1, loaded.getCurrentIndex());
        assertSame(AudioService.PlayerState.Playing, loaded.playerState);
    }

    /** A refresh hands the hook the screen's empty seed, which must not replace the list in play. */
    @Test
    public void managerExpandKeepsThePlaylistBeingPlayed() throws Exception {
        Playlist playlist = assetPlaylist();
        service.setPlaylist(playlist);
        play(1);
        // The seed holds no tracks, only the name and id of the list in play.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.name = "Audio628914/playlist_4";
        seed.playlistId = P + ".Audio628914";
        Audio628914_PlaylistManager.setCurrentPlaylist(seed.build());
        String extra = P + ".PlaylistManager.extra.";
        Intent expand = new Intent(Audio628914_PlaylistManager.getActionPrefix() + "action.EXPAND", null, app,
                Audio628914_PlaylistManager.class);
        expand.putExtra(extra + "FILES_RES_ID", R.array.Audio628914_track_files);
        expand.putExtra(extra + "TITLES_RES_ID", R.array.Audio628914_track_titles);
        expand.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio628914_track_descriptions);
        expand.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio628914_track_types);

        runManagerLoad(expand);

        // The very same object stays in the service after the expand.
        assertSame(playlist, service.getPlaylist());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void playForAnotherPlaylistWaitsForItsManagerToLoadIt() throws Exception {
        new Playlist.PlaylistLoader(assetPlaylist()).save(app, PLAYLIST_FILE);
        Intent load = Audio628914_PlaylistManager.createLoadIntent(app, PLAYLIST_FILE);
        // the play intent a finished download sends
        Intent intent = new Intent(P + ".audio.action.PLAY", null, app, AudioService.class);
        intent.putExtra(P + ".extra.TRACK_INDEX", 1);
        intent.putExtra(P + ".extra.PLAYLIST_ID", P + ".Audio628914");
        intent.putExtra(P + ".extra.PLAYLIST_MANAGER_PREFIX", Audio628914_PlaylistManager.getActionPrefix());
        intent.putExtra(P + ".extra.TITLE", "Two");
        // The load intent is wrapped as a service PendingIntent with request code 1 and flags 0.
        intent.putExtra(P + ".extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Before the list exists, the service waits in Preparing with the title taken from the
        // intent.
        assertEquals(AudioService.PlayerState.Preparing, service.getPlayerState());
        assertEquals("Two", service.getTrackTitle());

        // The service fired the PendingIntent, which queued the manager's load intent; that intent
        // is run here.
        runManagerLoad(shadowOf(app).getNextStartedService());

        assertEquals(P + ".Audio628914", service.getPlaylist().id);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("Two", service.getCurrentItem().title);
    }
}
