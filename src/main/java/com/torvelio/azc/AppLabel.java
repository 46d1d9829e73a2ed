package com.torvelio.azc;

import android.content.Context;

/** The app's name as the launcher shows it. */
public class AppLabel {

    /** The string resource of the app's label, 0 when the label is plain text. */
    public static int resolveId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The label from its resource, or the plain label when the resource is 0. */
    public static CharSequence getText(Context context, int labelId) {
        if (labelId != 0) {
            return context.getText(labelId);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
    }
}
