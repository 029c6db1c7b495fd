/*
 * Static lookups of the app's label and manifest theme through the given context's
 * ApplicationInfo; the private constructor keeps the class from being instantiated.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.content.Context;

/**
 * What the app says about itself: its name (the share text's fallback) and its theme.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** The app's name. The app has one name whatever its theme, so themeIndex picks nothing. */
    public static String getAppName(Context context, int themeIndex) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The app's theme, as the manifest gives it. */
    public static int getThemeIndex(Context context) {
        // This is 0 when the manifest sets no theme on the application.
        return context.getApplicationInfo().theme;
    }
}
