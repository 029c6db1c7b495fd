/*
 * Drives the app under Robolectric the way Android would. It resolves and starts activities,
 * creates each service once and keeps its controller, binds AudioService for the screens, and
 * pushes every startService intent to that service's onStartCommand. settle() is the loop most
 * helpers end in: it idles each busy looper and delivers queued service intents until a round does
 * neither. The static helpers reach into screens, context menus, dialogs, local broadcasts and the
 * metadata retriever's shadow, so tests can act as a user and read what is shown.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part for the tests and the start command: starts the launcher activity the
 * manifest names, binds AudioService to the screens, delivers the intents the app sends with
 * startService to the services the manifest declares, and runs the loopers until all is done.
 */
final class AppHost {
    /**
     * Must equal the action the screens bind with, or the shadow holds no binding for their
     * intent.
     */
    static final String AUDIO_START = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.audio.action.START";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, which is also what an intent's component gives, so settle can find a
     * controller from a started intent.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Every intent settle has delivered, in order, for tests that check what the app asked of its
     * services.
     */
    private final List<Intent> delivered = new ArrayList<>();
    /**
     * Grows across all deliveries, so each onStartCommand call gets a start id different from the
     * one before.
     */
    private int startId;

    AppHost() {
        // Runs first, so this test's receivers and screens share a new LocalBroadcastManager.
        resetLocalBroadcasts();
        // Robolectric's MediaPlayer decodes nothing: every track prepares at once and lasts a minute
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // the screens bind AudioService with its START action
        AudioService audio = service(AudioService.class);
        // The shadow returns this binder only for an intent equal to the screens' bind intent
        // (action and class). The service is created here, before any screen binds.
        Intent bind = new Intent(AUDIO_START, null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, AudioService.class), audio.onBind(bind));
    }

    /** The manifest's MAIN/LAUNCHER activity, created and shown. */
    Activity launch() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Resolved through the package manager, so the test follows whichever activity the
        // manifest marks as launcher.
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        main.setClassName(app, info.activityInfo.name);
        return start(main).get();
    }

    /** Taps a title in the launcher's list; whether the list took the tap. */
    static boolean tapTitle(Activity launcher, String title) {
        // Expects the launcher's ListView to be the first child of its content view.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int position = 0;
        // The title must be in the list, because the walk stops only at a match.
        while (!list.getItemAtPosition(position).equals(title)) {
            position++;
        }
        // Uses the child at the item's own index, which holds while the list is scrolled to the
        // top.
        return list.performItemClick(list.getChildAt(position), position, position);
    }

    /** Launches the app, taps a screen's title in the launcher and starts the screen the tap asks for. */
    ActivityController<? extends Activity> openFromLauncher(int titleRes) throws ClassNotFoundException {
        Activity launcher = launch();
        tapTitle(launcher, launcher.getString(titleRes));
        // The tap only asks for the screen. Robolectric records the started intent, and start()
        // builds that screen.
        return start(shadowOf(launcher).getNextStartedActivity());
    }

    /** The screen opened from the launcher, as a user opens it. */
    <T extends Activity> T open(Class<T> screen, int titleRes) throws ClassNotFoundException {
        return screen.cast(openFromLauncher(titleRes).get());
    }

    /** Creates, starts and shows the activity an intent names, then lets the app settle. */
    ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent's component, so the intent must be explicit.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, the steps a shown screen
        // goes through.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        // Lets work the screen posted, or services it started, finish before the caller looks at
        // the screen.
        settle();
        return controller;
    }

    /** The service of a class, created the first time (as Android does on the first start or bind). */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // Uses the same key as settle, so a service first made here is reused when an intent for
        // it arrives.
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            // Only create() runs here. onStartCommand comes later, from settle, once per delivered
            // intent.
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /** The intents delivered to services so far, oldest first. */
    List<Intent> deliveredIntents() {
        // The live list, not a copy, so it keeps growing as settle delivers more.
        return delivered;
    }

    /**
     * Delivers every intent sent with startService to its service and runs the main and the
     * background loopers (IntentService workers) until nothing more is posted or sent.
     */
    void settle() {
        // At most 200 rounds, so work that keeps posting more work fails the test with an
        // AssertionError instead of hanging it.
        for (int round = 0; round < 200; round++) {
            boolean busy = false;
            // Each round idles every looper, main and worker, so work a worker posts to the main
            // thread, or the reverse, is picked up in the next round.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (!shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
            Intent intent;
            // getNextStartedService removes the intent it returns, so each intent is delivered
            // once.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                service(classOf(intent));
                delivered.add(intent);
                // startCommand runs onStartCommand. For an IntentService that queues the intent on
                // the worker looper, which a later round idles.
                services.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
                busy = true;
            }
            // The loop ends only after a round that neither idled a looper nor delivered an
            // intent.
            if (!busy) {
                return;
            }
        }
        throw new AssertionError("the app did not settle");
    }

    /** Waits (up to five seconds) for the default sound of a RingtoneManager type, running the app meanwhile. */
    void awaitDefaultSound(int type) throws InterruptedException {
        // Up to 500 tries of 10 ms each, about five seconds. The check comes first, so a sound
        // already set returns at once. A timeout returns without failing, and the caller's own
        // assertion decides.
        for (int i = 0; i < 500 && RingtoneManager.getActualDefaultRingtoneUri(app, type) == null; i++) {
            Thread.sleep(10);
            settle();
        }
    }

    /**
     * The screen as Android recreates it after it was killed while a track-info request for item was
     * running: the saved state holds the item and Android shows the managed progress dialog (id 3)
     * again before the playlist manager has the list back. Robolectric leaves that dialog to the
     * test. Then the app settles.
     */
    void recreateWithTrackInfoPending(Activity screen, AudioItem item) {
        Bundle state = new Bundle();
        // The key must be the one the screen reads its pending request from when restoring.
        state.putParcelable("GettingTrackInfo", item);
        // setup(state) passes the bundle to onCreate and onRestoreInstanceState of the new
        // instance.
        Robolectric.buildActivity(screen.getClass(), screen.getIntent()).setup(state).get().showDialog(3);
        settle();
    }

    /** Chooses "track info" in a row's context menu, lets the app settle and returns the dialog that shows. */
    <T extends Activity & PlaylistAdapter.OnTrackContextListener> Dialog trackInfo(T screen, int index) {
        choose(screen, index, R.string.audio_context_menu_track_info);
        settle();
        // The last dialog shown in this test, which must already be showing once settle returns.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Chooses an entry of a row's context menu, as the screen fills it. */
    static <T extends Activity & PlaylistAdapter.OnTrackContextListener> void choose(T screen, int index,
            int menuStringRes) {
        // Builds the menu the screen fills for a long press, without a real row view.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Calls the listener method that PlaylistAdapter calls, with the row index as the
        // position.
        screen.onCreateContextMenu(menu, index);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            // Matched by title text. If several entries share a title, the last one wins.
            if (menu.getItem(i).getTitle().equals(screen.getString(menuStringRes))) {
                chosen = menu.getItem(i);
            }
        }
        assertNotNull(chosen);
        // Hands the item to the activity, as picking it from a shown context menu would.
        screen.onContextItemSelected(chosen);
    }

    /** The screen's list of tracks. */
    static RecyclerView rows(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** The track of a row of the screen's list. */
    static AudioItem item(Activity screen, int index) {
        // Reads through PlaylistAdapter.getItem, which returns null while no playlist is set.
        return (AudioItem) ((PlaylistAdapter) rows(screen).getAdapter()).getItem(index);
    }

    /** The row of the first track of a type in the screen's list. */
    static int indexOf(Activity screen, AudioItem.TrackType type) {
        for (int i = 0; i < rows(screen).getAdapter().getItemCount(); i++) {
            // Enum constants are compared with ==.
            if (item(screen, i).playbackType == type) {
                return i;
            }
        }
        throw new AssertionError("no " + type + " in the playlist");
    }

    /** The text a dialog shows in a view, or "" where the view is hidden. */
    static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Hidden views (INVISIBLE or GONE) read as "", so a test checks what a user sees, not
        // leftover text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** All of a stream's bytes; the stream is closed. */
    static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until -1, the end of the stream, keeping only the n bytes each read filled.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * The data source MediaMetadataRetriever's shadow knows an asset by (its offset in the APK),
     * for tags given with ShadowMediaMetadataRetriever.addMetadata.
     */
    static DataSource assetDataSource(Context context, String path) throws IOException {
        // Replaces the shadow's naming of file descriptors for every later conversion. A
        // descriptor becomes "asset@" plus its offset, so each asset in the APK gets its own key.
        // DataSource.reset undoes this.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = context.getAssets().openFd(path)) {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    /** Registers a receiver of the app's local broadcasts of these actions (sent in category DEFAULT). */
    static BroadcastReceiver listen(Context context, Consumer<Intent> onReceive, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The filter lists CATEGORY_DEFAULT, the category the services put on their broadcasts.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                onReceive.accept(intent);
            }
        };
        // The receiver stays registered until the caller unregisters it or resetLocalBroadcasts
        // drops the whole manager.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        return receiver;
    }

    /**
     * The support library keeps one broadcast manager for the process: dropped here, so that the
     * screens other tests left alive do not hear the next test's broadcasts.
     */
    static void resetLocalBroadcasts() {
        // Clears the private static singleton field by name through reflection. The next
        // getInstance call then builds a new, empty manager.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    private static Class<? extends Service> classOf(Intent intent) {
        try {
            // The component's class must load in the test's class loader. If it does not, the test
            // fails with an AssertionError.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts visible in the activity's window, top to bottom. */
    static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out, so the list holds only text a user could read.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Prints what the activity shows and writes a PNG of its window to file. */
    static List<String> show(Activity activity, String name, File file) throws IOException {
        List<String> texts = visibleTexts(activity);
        System.out.println("---- " + name + " ----");
        for (String text : texts) {
            System.out.println(text);
        }
        View window = activity.getWindow().getDecorView();
        // Needs a laid-out window, because createBitmap rejects a width or height of zero.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // Creates the output folder first, so FileOutputStream can open the file.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- " + name + ": " + file + " ----");
        return texts;
    }
}
