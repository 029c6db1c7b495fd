/*
 * Screen titles are looked up by resource name, so each name in screens must match both a
 * "<name>_activity_title" string and an activity class in the app package. The launcher's visible
 * texts are checked for all five titles; one title is then tapped and the started intent must name
 * that screen's class.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: opens the app as Android does (the manifest's launcher activity),
 * prints what it shows and writes target/start.png; with -Dstart.open=Audio6289xx it taps that
 * screen's title and shows the screen the tap opens as well. Run as a test, it checks that the
 * launcher lists the five screens and that a tap opens the one tapped.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherListsTheScreensAndOpensTheOneTapped() throws Exception {
        AppHost host = new AppHost();
        Activity launcher = host.launch();
        List<String> shown = AppHost.show(launcher, "launcher", new File("target/start.png"));
        String[] screens = {"Audio628891", "Audio628897", "Audio628914", "Audio628925", "Audio628927"};
        for (String name : screens) {
            assertTrue(shown.toString(), shown.contains(title(launcher, name)));
        }

        // An empty start.open means a plain test run: Audio628914 is tapped and no second
        // screenshot is taken.
        String open = System.getProperty("start.open", "");
        String screen = open.isEmpty() ? "Audio628914" : open;
        assertTrue(AppHost.tapTitle(launcher, title(launcher, screen)));
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // The screen class must sit directly in the app package, for example
        // "<package>.Audio628914".
        assertEquals(launcher.getPackageName() + "." + screen, intent.getComponent().getClassName());

        if (!open.isEmpty()) {
            AppHost.show(host.start(intent).get(), screen, new File("target/start-" + screen + ".png"));
        }
    }

    private static String title(Activity activity, String screen) {
        // getIdentifier gives 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException.
        return activity.getString(activity.getResources().getIdentifier(
                screen + "_activity_title", "string", activity.getPackageName()));
    }
}
