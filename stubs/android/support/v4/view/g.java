/*
 * Stand-in for android.support.v4.view.g, an obfuscated support-library name (MenuItemCompat) that no
 * package serves. A small working replacement with only the members the screens call: it shows and
 * hides the indeterminate progress that replaces the refresh item while a playlist is refreshed.
 */
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public class g {

    /** Hides the progress: the item shows its icon again. */
    public static void a(MenuItem item) {
        item.setActionView((View) null);
    }

    /** Shows the progress (layout refresh_progress) in place of the item's icon. */
    public static void b(MenuItem item) {
        item.setActionView(com.torvelio.azc.R.layout.refresh_progress);
    }
}
