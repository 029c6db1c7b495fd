package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays Android's part for the tests and the start command: starts the launcher activity the
 * manifest names, binds AudioService to the screens, delivers the intents the app sends with
 * startService to the services the manifest declares, and runs the loopers until all is done.
 */
final class AppHost {
    static final String AUDIO_START = "com.evtalia.ceramahUstadzDRFiranda.KajianIslam.audio.action.START";

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> delivered = new ArrayList<>();
    private int startId;

    AppHost() {
        // Robolectric's MediaPlayer decodes nothing: every track prepares at once and lasts a minute
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // the screens bind AudioService with its START action
        AudioService audio = service(AudioService.class);
        Intent bind = new Intent(AUDIO_START, null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, AudioService.class), audio.onBind(bind));
    }

    /** The manifest's MAIN/LAUNCHER activity, created and shown. */
    Activity launch() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        main.setClassName(app, info.activityInfo.name);
        return start(main).get();
    }

    /** Creates, starts and shows the activity an intent names, then lets the app settle. */
    ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        return controller;
    }

    /** The service of a class, created the first time (as Android does on the first start or bind). */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /** The intents delivered to services so far, oldest first. */
    List<Intent> deliveredIntents() {
        return delivered;
    }

    /**
     * Delivers every intent sent with startService to its service and runs the main and the
     * background loopers (IntentService workers) until nothing more is posted or sent.
     */
    void settle() {
        for (int round = 0; round < 200; round++) {
            boolean busy = false;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (!shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                service(classOf(intent));
                delivered.add(intent);
                services.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
                busy = true;
            }
            if (!busy) {
                return;
            }
        }
        throw new AssertionError("the app did not settle");
    }

    private static Class<? extends Service> classOf(Intent intent) {
        try {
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
        if (!view.isShown()) {
            return;
        }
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
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- " + name + ": " + file + " ----");
        return texts;
    }
}
