package com.torvelio.azc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the playlist screens. It gives each screen its content view, its title in the action bar
 * of the framework theme, the toolbar colours once the controls exist, and the delayed ad load.
 */
public abstract class AndromoActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screens look up their views right after super.onCreate, so the content is set here.
        setContentView();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's onCreate has inflated its controls by now. The framework action bar has no
        // swatch of its own, so the screen takes its colours from the toolbar theme.
        onToolbarSwatchReady(-1, -1);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /** Sets the screen's content view. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Finishes the options menu after the screen has inflated its own items. The base has no items
     * of its own, so addBaseItems changes nothing.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called once the screen's controls exist. swatchColor is the toolbar background colour and
     * tintColor the colour drawn on it; -1 means none, and the screen takes them from its theme.
     */
    protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
    }

    /** Called once after creation, when the screen may load its ads again. */
    public void onDelayedAdLoad() {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screens this one goes up to. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    public static class ParentChecker {

        /**
         * True when one of the screen's parent class names is an activity of this app, so the
         * screen can go up to it. All screens use the "material" navigation style, whose toolbar
         * carries the Up arrow; the style does not change the answer.
         */
        public boolean checkReachable(AndromoActivity activity, String navigationStyle) {
            for (String className : activity.getParentClassNamesArray()) {
                Intent intent = new Intent().setClassName(activity, className);
                if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                    return true;
                }
            }
            return false;
        }
    }
}
