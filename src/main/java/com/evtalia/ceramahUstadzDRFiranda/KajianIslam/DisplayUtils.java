/*
 * Static helpers that read screen size and width from the current configuration and resolve theme
 * attributes to resources and colours. The colour helpers expect a context that carries the wanted
 * style, such as one made by getThemeStyle, and blendColor builds its muted tint from the theme's
 * colorPrimary.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Screen and theme look-ups shared by the screens and their layout managers.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /** A tablet is a device whose screen is at least "large". */
    public static boolean isTablet(Context context) {
        // The mask keeps only the size bits of screenLayout, so both LARGE and XLARGE count as
        // tablets.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The screen width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The resource (e.g. a style) a theme attribute points at, or 0 when it resolves to none. */
    public static int resolveThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute
        // resolves to the final resource.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // Stays 0 when the attribute holds a literal value rather than a resource reference.
        return value.resourceId;
    }

    /** The context with the style laid over its theme. */
    public static Context getThemeStyle(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The colour the style gives icons and text: its textColorPrimary. */
    public static int getAccentFromStyle(Context themed) {
        return getThemeColor(themed, android.R.attr.textColorPrimary);
    }

    /** The colour half blended into the style's colorPrimary: the muted "off" tint. */
    public static int blendColor(Context themed, int color) {
        // A ratio of 0.5 weights both colours equally: white blended with black gives 0xFF7F7F7F,
        // since 255 × 0.5 = 127.5 truncates to 127 per channel.
        return ColorUtils.blendARGB(color, getThemeColor(themed, R.attr.colorPrimary), 0.5f);
    }

    /** The colour of a theme attribute (the default colour of a colour list), 0 when unset. */
    public static int getThemeColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        // The default 0 is fully transparent, which is what an unset attribute yields.
        int color = values.getColor(0, 0);
        // recycle hands the array back to the framework's pool, so it has to come after the read.
        values.recycle();
        return color;
    }
}
