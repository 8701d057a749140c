/*
 * Two Robolectric checks of custom widgets: one builds an activity on a large, portrait screen,
 * forces its track list to 1800 pixels wide and checks the grid's column count after layout and
 * after the list is attached again; the other binds CustomCheckboxPreference to a hand-made row
 * and checks that its single-line title is made to wrap.
 */
package com.Lorvorix.CarSoundRIngtones;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The track grid on a large screen, and the checkbox preference bound to a row. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @Test
    @Config(qualifiers = "w1200dp-h1600dp-xlarge-port-mdpi")
    public void largeScreenGridFitsColumnsToListWidth() {
        ActivityController<Audioplayer_1613712600_b62e209a04> controller =
                Robolectric.buildActivity(Audioplayer_1613712600_b62e209a04.class).create();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.track_list);
        // The width is set before start so that the first layout measures the list at 1800 pixels.
        list.getLayoutParams().width = 1800;
        controller.start().resume().visible();
        // Running the main looper for a second lets the pending layout and posted tasks finish
        // before the width is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1800, list.getWidth());
        // A 1200 pixel screen and 2 suggested columns make columns of 600: 1800 holds 3.
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        // Attached again, as when its screen comes back, the list keeps its columns.
        ViewGroup parent = (ViewGroup) list.getParent();
        // Removing and adding the list again detaches it and attaches it once more, which must not
        // reset its column count.
        parent.removeView(list);
        parent.addView(list);
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        controller.destroy();
    }

    @Test
    public void checkboxPreferenceLetsItsTitleWrap() {
        Application app = RuntimeEnvironment.getApplication();
        LinearLayout row = new LinearLayout(app);
        TextView title = new TextView(app);
        // The title view uses android.R.id.title so that binding can find it in the row.
        title.setId(android.R.id.title);
        // The title starts on a single line, so the maximum line count checked below must come
        // from the binding.
        title.setSingleLine(true);
        row.addView(title);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(app);
        preference.setTitle("Play the engine sound when a call comes in");
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertEquals("Play the engine sound when a call comes in", title.getText().toString());
        // Integer.MAX_VALUE lines means the long title can wrap onto as many lines as it needs.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
