/*
 * Stand-in for the ad service the screens load their content ads from. The service can't be had
 * here, so this loader shows no ad: the ad layout stays as the screen's layout has it.
 */
package com.torvelio.azc;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdLoader {

    /** Would fill the layout with content ads; shows none. */
    public static void loadContentAds(Activity activity, LinearLayout adLayout) {
    }

    /** Would restart the ad service after the screen restarts; there is none. */
    public static void restart() {
    }
}
