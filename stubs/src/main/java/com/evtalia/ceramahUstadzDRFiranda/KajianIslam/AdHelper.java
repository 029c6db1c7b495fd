package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt: it has the calls the screens make, shows no
 * ad and leaves the ad container (contentAdLayout) empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** Would load a banner into container; shows none. */
    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    /** Would resume the ads; there are none. */
    public static void resume() {
    }
}
