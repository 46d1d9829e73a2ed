package com.torvelio.azc;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;

/** Reads colours and resources from themes, and the screen size class. */
public class ThemeUtils {

    /** The colour the context's theme gives the attribute, 0 when it gives none. */
    public static int getThemeColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** The resource the context's theme names for the attribute, 0 when it names none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    /** The context with the theme laid over its own. */
    public static Context themedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The main colour drawn on a toolbar of the context's theme: its primary text colour. */
    public static int getTintColor(Context themedContext) {
        return getThemeColor(themedContext, android.R.attr.textColorPrimary);
    }

    /**
     * The colour for inactive controls on a toolbar of the context's theme: its secondary text
     * colour, or the fallback when the theme gives none.
     */
    public static int getAltTintColor(Context themedContext, int fallback) {
        TypedArray values = themedContext.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }

    /** True on screens at least 600dp wide in both orientations. */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The screen's width in portrait, in pixels: the width the grid's columns are sized against. */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
