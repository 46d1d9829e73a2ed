/*
 * Starts each launcher screen of the app under Robolectric in turn and prints what it shows. An
 * HttpServer from Device.serve is started first and is stopped in the finally block, even when a
 * screen fails. The package manager is then asked for the launcher entries. Each screen is built,
 * settled, printed and taken down before the next one starts. print lays out the track list, then
 * reads the rows and the player controls through two helpers that tolerate missing views.
 */
package com.torvelio.azc;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.List;

/**
 * The start command (see README): starts each screen that the launcher lists, as the launcher starts it, under
 * Robolectric, with {@link Device} playing the device's part, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        HttpServer server = Device.serve();
        try {
            Device.install();
            // Storage is marked mounted and both services are made bindable before any screen is
            // built, because setup runs the whole start-up of each screen.
            ShadowEnvironment.setExternalStorageState("mounted");
            Device.bindable(AudioService.class, "com.torvelio.azc.audio.action.START");
            Device.bindable(AudioCacheService.class, (String) null);
            // Limiting the query to the app's own package means each resolved entry is one of this
            // app's launcher screens.
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(main, 0);
            for (ResolveInfo entry : entries) {
                // Each launch is a copy of the MAIN/LAUNCHER intent aimed at one entry's class
                // with NEW_TASK, as a home screen starts it; asSubclass throws if the named class
                // is not an Activity.
                Intent launch = new Intent(main).setClassName(entry.activityInfo.packageName, entry.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                        Class.forName(entry.activityInfo.name).asSubclass(Activity.class), launch).setup();
                // Settling before printing lets work started during setup reach the views.
                Device.settle();
                print(controller.get());
                controller.pause().stop();
                // Settling between stop and destroy lets work that the stop starts finish while
                // the screen still exists.
                Device.settle();
                controller.destroy();
            }
        } finally {
            server.stop(0);
        }
    }

    static void print(Activity screen) {
        System.out.println("== " + screen.getTitle() + " (" + screen.getClass().getSimpleName() + ")");
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The list is measured and laid out at exactly 480x1600 because only laid-out rows become
        // children. A list taller than 1600 pixels therefore prints only its first rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A selected row is marked with " > ", and other rows are indented to match.
            System.out.println((row.isSelected() ? " > " : "   ") + text(row, R.id.title) + " - " + text(row, R.id.description));
        }
        SeekBar seek = screen.findViewById(R.id.seekbar);
        // The bracket shows whichever of Play and Pause is visible: "[Pause]" while playing, "[]"
        // when neither is visible, "[PlayPause]" if both are.
        System.out.println("   now: " + text(screen.getWindow().getDecorView(), R.id.track_title) + "  "
                + text(screen.getWindow().getDecorView(), R.id.time_current) + " / "
                + text(screen.getWindow().getDecorView(), R.id.time_total) + "  seek " + seek.getProgress() + "/"
                + seek.getMax() + "  [" + (visible(screen, R.id.play) ? "Play" : "") + (visible(screen, R.id.pause)
                ? "Pause" : "") + "]");
    }

    private static boolean visible(Activity screen, int id) {
        View view = screen.findViewById(id);
        // A view that is missing counts as not visible, so screens without a play or pause button
        // still print.
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private static CharSequence text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // A missing view yields an empty string instead of a NullPointerException.
        return view == null ? "" : view.getText();
    }
}
