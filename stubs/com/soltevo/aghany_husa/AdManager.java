package com.soltevo.aghany_husa;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't be had here: it loads no ad, so the screens' ad
 * layout stays empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Would load a content ad into the layout; loads nothing.
     */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /**
     * Would reset the ad refresh state; there is none.
     */
    public static void reset() {
    }
}
