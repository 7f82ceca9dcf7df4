/*
 * Robolectric tests for the app's custom controls. One test checks that ColumnGridLayoutManager
 * sets its column count from the available width in landscape and keeps its starting count in
 * portrait. The other test checks that CustomCheckboxPreference lets a long title wrap over
 * several lines.
 */
package com.braviren.athanmadina;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class ControlsTest {

    /**
     * Adds a RecyclerView 1600 pixels wide, starting at 2 columns, and idles the main looper so
     * the first layout runs before counts are read.
     */
    private static RecyclerView grid(Activity activity, FrameLayout frame) {
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        frame.addView(recycler, new FrameLayout.LayoutParams(1600, 500));
        shadowOf(Looper.getMainLooper()).idle();
        return recycler;
    }

    private static int spanCount(RecyclerView recycler) {
        return ((ColumnGridLayoutManager) recycler.getLayoutManager()).getSpanCount();
    }

    @Test
    public void gridTakesColumnsForItsWidthInLandscapeOnly() {
        RuntimeEnvironment.setQualifiers("+land");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        RecyclerView recycler = grid(activity, frame);
        // attached before it had a width: the count comes with the first layout
        assertEquals(3, spanCount(recycler));
        // Detaching and reattaching the view must not change the count already set from its width.
        frame.removeView(recycler);
        frame.addView(recycler);
        assertEquals(3, spanCount(recycler));

        RuntimeEnvironment.setQualifiers("+port");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        frame = new FrameLayout(activity);
        activity.setContentView(frame);
        // In portrait the count stays at the 2 given at construction, despite the same width.
        assertEquals(2, spanCount(grid(activity, frame)));
    }

    /**
     * A preference screen holding one checkbox preference whose title is too long for a single
     * line.
     */
    public static class Preferences extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getContext());
            CustomCheckboxPreference preference = new CustomCheckboxPreference(getContext());
            preference.setTitle("Play the athan at each prayer time, also when the phone is silent");
            screen.addPreference(preference);
            setPreferenceScreen(screen);
        }
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Preferences fragment = new Preferences();
        // commitNow and then idling the looper let the list bind its first row before the title is
        // looked up.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = fragment.getListView().getChildAt(0).findViewById(android.R.id.title);
        // The title allows more than one line, so the long text wraps instead of being cut off.
        assertTrue(title.getMaxLines() > 1);
    }
}
