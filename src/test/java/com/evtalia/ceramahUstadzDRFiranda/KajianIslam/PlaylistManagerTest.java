/*
 * Runs the same three scenarios against each of seven playlist manager services: expanding
 * resource arrays into a playlist and saving it, loading that file back, refusing stale or missing
 * files, and ending work as cancelled after CANCEL. Each parameter row gives a manager's name, its
 * class, four array ids, an asset folder and three lambdas: that class's static playlist setter,
 * its static getter, and a call to its onHandleIntent. With these the test drives every class the
 * same way without a shared type. setUp seeds the static playlist and registers a receiver. run()
 * hands an intent straight to onHandleIntent and then drains the main looper, so the broadcasts
 * list is complete before the checks. status() reads the STATUS string each manager leaves in its
 * own shared preferences.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Each of the seven playlist managers, started with its own intents: the status it leaves in its
 * preferences and the local broadcasts it sends.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every action, broadcast and preferences name a manager uses starts with this prefix;
     * prefix() adds the manager's name.
     */
    private static final String PKG = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.";
    /**
     * Extra keys hang off the generic PlaylistManager name, not the per-manager prefix() root, so
     * a key such as EXTRA + "FILENAME" is the same for all seven managers.
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * The expand step saves to this name and the load step reads it, so the second step finds what
     * the first wrote.
     */
    private static final String FILE = "test_playlist.json";

    /**
     * Each set holds, in this order, the ids of the files, titles, descriptions and track-types
     * arrays; expandIntent reads them by position 0 to 3, so the order must not change.
     */
    private static final int[] ARRAYS_891 = {R.array.Audio628891_track_files, R.array.Audio628891_track_titles,
            R.array.Audio628891_track_descriptions, R.array.Audio628891_track_types};
    private static final int[] ARRAYS_897 = {R.array.Audio628897_track_files, R.array.Audio628897_track_titles,
            R.array.Audio628897_track_descriptions, R.array.Audio628897_track_types};
    private static final int[] ARRAYS_914 = {R.array.Audio628914_track_files, R.array.Audio628914_track_titles,
            R.array.Audio628914_track_descriptions, R.array.Audio628914_track_types};
    private static final int[] ARRAYS_925 = {R.array.Audio628925_track_files, R.array.Audio628925_track_titles,
            R.array.Audio628925_track_descriptions, R.array.Audio628925_track_types};
    private static final int[] ARRAYS_927 = {R.array.Audio628927_track_files, R.array.Audio628927_track_titles,
            R.array.Audio628927_track_descriptions, R.array.Audio628927_track_types};

    /**
     * Each run is named by the first column, so a failure names the manager that failed.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row must match the constructor's seven parameters in order. The casts give each
        // lambda a target type, which an Object[] element alone does not. Audio628882 and
        // Audioplayer_1610522851_0f2969ccfc reuse Audio628914's arrays and folder. Audio628882 and
        // Audio628925 expose setLoadedPlaylist/getLoadedPlaylist where the others have the
        // current-playlist pair.
        return Arrays.asList(new Object[][] {
                {"Audio628882", Audio628882_PlaylistManager.class, ARRAYS_914, "Audio628914/playlist_4",
                        (Consumer<Playlist>) Audio628882_PlaylistManager::setLoadedPlaylist,
                        (Supplier<Playlist>) Audio628882_PlaylistManager::getLoadedPlaylist,
                        (BiConsumer<IntentService, Intent>) (s, i) -> ((Audio628882_PlaylistManager) s).onHandleIntent(i)},
                {"Audio628891", Audio628891_PlaylistManager.class, ARRAYS_891, "Audio628891/playlist_2",
                        (Consumer<Playlist>) Audio628891_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio628891_PlaylistManager::getCurrentPlaylist,
                        (BiConsumer<IntentService, Intent>) (s, i) -> ((Audio628891_PlaylistManager) s).onHandleIntent(i)},
                {"Audio628897", Audio628897_PlaylistManager.class, ARRAYS_897, "Audio628897/playlist_3",
                        (Consumer<Playlist>) Audio628897_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio628897_PlaylistManager::getCurrentPlaylist,
                        (BiConsumer<IntentService, Intent>) (s, i) -> ((Audio628897_PlaylistManager) s).onHandleIntent(i)},
                {"Audio628914", Audio628914_PlaylistManager.class, ARRAYS_914, "Audio628914/playlist_4",
                        (Consumer<Playlist>) Audio628914_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio628914_PlaylistManager::getCurrentPlaylist,
                        (BiConsumer<IntentService, Intent>) (s, i) -> ((Audio628914_PlaylistManager) s).onHandleIntent(i)},
                {"Audio628925", Audio628925_PlaylistManager.class, ARRAYS_925, "Audio628925/playlist_5",
                        (Consumer<Playlist>) Audio628925_PlaylistManager::setLoadedPlaylist,
                        (Supplier<Playlist>) Audio628925_PlaylistManager::getLoadedPlaylist,
                        (BiConsumer<IntentService, Intent>) (s, i) -> ((Audio628925_PlaylistManager) s).onHandleIntent(i)},
                {"Audio628927", Audio628927_PlaylistManager.class, ARRAYS_927, "Audio628927/playlist_6",
                        (Consumer<Playlist>) Audio628927_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio628927_PlaylistManager::getCurrentPlaylist,
                        (BiConsumer<IntentService, Intent>) (s, i) -> ((Audio628927_PlaylistManager) s).onHandleIntent(i)},
                {"Audioplayer_1610522851_0f2969ccfc", Audioplayer_1610522851_0f2969ccfc_PlaylistManager.class, ARRAYS_914,
                        "Audio628914/playlist_4",
                        (Consumer<Playlist>) Audioplayer_1610522851_0f2969ccfc_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audioplayer_1610522851_0f2969ccfc_PlaylistManager::getCurrentPlaylist,
                        (BiConsumer<IntentService, Intent>) (s, i) -> ((Audioplayer_1610522851_0f2969ccfc_PlaylistManager) s).onHandleIntent(i)},
        });
    }

    private final String name;
    private final Class<? extends IntentService> managerClass;
    private final int[] arrays;
    private final String folder;
    private final Consumer<Playlist> setCurrent;
    private final Supplier<Playlist> current;
    private final BiConsumer<IntentService, Intent> handle;

    /**
     * One Robolectric application serves the receiver, the seed expander and the preferences that
     * status() reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The receiver from setUp fills this in arrival order; tests clear it between steps, so the
     * next step's first broadcast is at index 0.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private BroadcastReceiver receiver;
    /**
     * Created without a start intent; tests feed it intents through run(), so every intent is
     * handled on the test thread.
     */
    private IntentService service;

    public PlaylistManagerTest(String name, Class<? extends IntentService> managerClass, int[] arrays, String folder,
            Consumer<Playlist> setCurrent, Supplier<Playlist> current, BiConsumer<IntentService, Intent> handle) {
        this.name = name;
        this.managerClass = managerClass;
        this.arrays = arrays;
        this.folder = folder;
        this.setCurrent = setCurrent;
        this.current = current;
        this.handle = handle;
    }

    @Before
    public void setUp() {
        // screens left by other test classes must not hear this test's broadcasts
        AppHost.resetLocalBroadcasts();
        String b = prefix() + "broadcast.";
        // Actions are per manager, for example PKG +
        // "Audio628891.PlaylistManager.broadcast.PLAYLIST_SAVED". The returned receiver is kept so
        // tearDown can unregister it.
        receiver = AppHost.listen(context, broadcasts::add, b + "PLAYLIST_LOADED", b + "PLAYLIST_NOT_LOADED",
                b + "PLAYLIST_EXPANDED", b + "PLAYLIST_SAVED", b + "ERROR");
        // As a screen does before EXPAND: the empty seed list goes to the manager first.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(context);
        // The seed carries the asset folder and an id but no items; the expanded and loaded
        // playlists are checked to carry this same folder and id.
        seed.name = folder;
        // Per-manager id, for example "seed.Audio628891"; the tests expect it back in the
        // PLAYLIST_ID extra of the EXPANDED, LOADED and ERROR broadcasts.
        seed.playlistId = "seed." + name;
        setCurrent.accept(seed.build());
        // Only create() runs, with no start command, so nothing is handled until run() passes an
        // intent.
        service = Robolectric.buildService(managerClass).create().get();
    }

    @After
    public void tearDown() {
        // Stops this test's receiver from collecting after the test ends.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Test
    public void expandSavesAndTheSavedFileLoadsBackEqual() {
        run(expandIntent());

        assertEquals("SAVED", status());
        assertEquals(2, broadcasts.size());
        assertEquals(prefix() + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("seed." + name, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(prefix() + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        Playlist expanded = current.get();
        // One item per entry of the files array; for example, a files array of 5 gives a 5-item
        // playlist.
        assertEquals(context.getResources().getStringArray(arrays[0]).length, expanded.size());
        assertEquals("the asset folder is handed on", folder, expanded.folder);

        broadcasts.clear();
        // A null max age leaves the default in force, and the file saved a moment ago is well
        // inside it, so the expected status is FRESH.
        run(loadIntent(FILE, null));

        assertEquals("FRESH", status());
        assertEquals(1, broadcasts.size());
        assertEquals(prefix() + "broadcast.PLAYLIST_LOADED", broadcasts.get(0).getAction());
        assertEquals("seed." + name, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = current.get();
        // A different object shows the playlist was rebuilt from the file, not handed back from
        // the expand.
        assertNotSame(expanded, loaded);
        assertEquals(expanded.id, loaded.id);
        assertEquals(expanded.folder, loaded.folder);
        assertEquals(expanded.size(), loaded.size());
        // Compares the four fields of each item, the ones the expand filled from the four arrays.
        for (int i = 0; i < expanded.size(); i++) {
            AudioItem e = expanded.getItem(i), l = loaded.getItem(i);
            assertEquals(e.uri, l.uri);
            assertEquals(e.title, l.title);
            assertEquals(e.description, l.description);
            assertEquals(e.playbackType, l.playbackType);
        }
    }

    @Test
    public void staleAndMissingFilesAreNotLoaded() throws InterruptedException {
        run(expandIntent());
        Playlist expanded = current.get();
        // The 5 ms pause makes the saved file older than the 1 ms max age used next. Without it
        // the age could be 0 or 1 ms and the load might not count as stale.
        Thread.sleep(5);
        broadcasts.clear();

        run(loadIntent(FILE, 1L));

        assertEquals("STALE", status());
        assertNotLoaded("STALE", FILE);
        // A stale file must leave the manager's playlist alone, so the getter still returns the
        // very object the expand produced.
        assertSame(expanded, current.get());

        broadcasts.clear();
        // This name was never saved; the manager must report NOT_FOUND and echo the name in the
        // FILENAME extra.
        run(loadIntent("missing.json", null));

        assertEquals("NOT_FOUND", status());
        assertNotLoaded("NOT_FOUND", "missing.json");
    }

    @Test
    public void cancelStopsTheNextExpandAndLoad() {
        // The seed from setUp; the cancelled expand must leave this exact object in place.
        Playlist seed = current.get();
        Intent cancel = new Intent(prefix() + "action.CANCEL", null, context, managerClass);
        // Replaces the service from setUp with a new one started with the CANCEL intent;
        // startCommand(0, 1) passes flags 0 and start id 1. The EXPAND and LOAD that follow are
        // then expected to end as cancelled.
        service = Robolectric.buildService(managerClass, cancel).create().startCommand(0, 1).get();

        run(expandIntent());

        assertEquals("CANCELLED_EXPANDING", status());
        // Only the ERROR broadcast is expected, with no EXPANDED or SAVED after it.
        assertEquals("reported once", 1, broadcasts.size());
        assertEquals(prefix() + "broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("seed." + name, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertSame(seed, current.get());

        broadcasts.clear();
        // The cancel still holds after the expand, so this load is expected to end with
        // CANCELLED_LOADING too.
        run(loadIntent(FILE, null));

        assertEquals("CANCELLED_LOADING", status());
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    /**
     * For example, name Audio628891 gives PKG + "Audio628891.PlaylistManager.", the root of that
     * manager's actions and broadcasts.
     */
    private String prefix() {
        return PKG + name + ".PlaylistManager.";
    }

    private String status() {
        // Each manager has its own preferences file, named like prefix() without the final dot;
        // this returns null until that manager has written STATUS.
        return context.getSharedPreferences(PKG + name + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
    }

    /** As the IntentService's worker does with each queued intent; then the broadcasts arrive. */
    private void run(Intent intent) {
        // The work is finished when this returns, since onHandleIntent runs on the calling thread.
        handle.accept(service, intent);
        // LocalBroadcastManager delivers through the main looper; idling it hands the queued
        // broadcasts to the receiver before the assertions read them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent expandIntent() {
        Intent intent = new Intent(prefix() + "action.EXPAND", null, context, managerClass);
        intent.putExtra(EXTRA + "FILES_RES_ID", arrays[0]);
        intent.putExtra(EXTRA + "TITLES_RES_ID", arrays[1]);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3]);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // This flag asks for a save after the expand; the save is what makes FILE exist for the
        // later load steps.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /** Without a max age the manager's one-day default applies. */
    private Intent loadIntent(String file, Long maxAgeMillis) {
        Intent intent = new Intent(prefix() + "action.LOAD", null, context, managerClass);
        intent.putExtra(EXTRA + "FILENAME", file);
        if (maxAgeMillis != null) {
            // The cast unboxes the value, so putExtra(String, long) is chosen. A bare Long would
            // resolve to the Serializable overload, and a getLongExtra read would then miss it.
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", (long) maxAgeMillis);
        }
        return intent;
    }

    private void assertNotLoaded(String status, String file) {
        // Expects exactly one PLAYLIST_NOT_LOADED broadcast, so callers clear broadcasts first.
        assertEquals(1, broadcasts.size());
        assertEquals(prefix() + "broadcast.PLAYLIST_NOT_LOADED", broadcasts.get(0).getAction());
        assertEquals(status, broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(file, broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
    }
}
