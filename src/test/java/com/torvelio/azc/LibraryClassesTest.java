/*
 * Checks two classes from outside the screens, using them the way a caller would. One test binds a
 * long title into a CustomCheckboxPreference row and checks that the title is not clamped to one
 * line. The other attaches a RecyclerView with a ColumnGridLayoutManager three times on a wide
 * screen and checks the width and span count after each layout pass.
 */
package com.torvelio.azc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Two classes that nothing in the app uses, as a caller uses them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryClassesTest {

    @Test
    public void checkboxPreferenceTitleIsNotLimitedToOneLine() {
        Application app = RuntimeEnvironment.getApplication();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(app);
        String title = "Keep the downloaded tracks in the cache after playback has finished";
        preference.setTitle(title);
        // The holder wraps the preference's own layout, inflated with no parent, so
        // onBindViewHolder fills the real title view.
        PreferenceViewHolder holder = PreferenceViewHolder.createInstanceForTests(
                LayoutInflater.from(app).inflate(preference.getLayoutResource(), null));
        preference.onBindViewHolder(holder);
        TextView view = (TextView) holder.findViewById(android.R.id.title);
        assertEquals(title, view.getText().toString());
        // Only the single-line limit is excluded; any other maximum passes.
        assertNotEquals(1, view.getMaxLines());
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp")
    public void gridKeepsThreeColumnsOnEachAttach() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        RecyclerView list = new RecyclerView(activity);
        // The manager is created with 2 spans, yet 3 are expected after each attach, so the count
        // must come from the measured width and not from this argument.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(manager);
        for (int attach = 0; attach < 3; attach++) {
            frame.addView(list);
            // Idling the main looper runs the layout pass that the attach schedules; without it
            // the width would still be 0.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1280, list.getWidth());
            assertEquals(3, manager.getSpanCount());
            frame.removeView(list);
        }
    }
}
