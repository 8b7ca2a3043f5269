/*
 * Checks two widgets under Robolectric: the grid layout manager's column count must follow the
 * list's laid-out width, and a bound checkbox preference title must wrap. gridAt is the shared
 * step that attaches a grid at a chosen width and confirms that its count agrees with
 * computeSpanCount.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Dog.Barking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /** Lays out a grid of two initial columns at the width in an activity's window. */
    private static ColumnGridLayoutManager gridAt(int width) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView recyclerView = new RecyclerView(activity);
        // Two is the initial column count that computeSpanCount is checked against below.
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        // Under the mdpi qualifiers used here a dp equals a pixel, so this width also reads as dp.
        activity.setContentView(recyclerView, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        AudioCacheServiceTest.idle();
        assertEquals(width, recyclerView.getWidth());
        // The live count must equal computeSpanCount(2), so each expected figure is that method's
        // answer at this width.
        assertEquals(layoutManager.computeSpanCount(2), layoutManager.getSpanCount());
        return layoutManager;
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land-mdpi")
    public void gridColumnsFitTheListsWidth() {
        // Two columns are made for the upright width of 480: 240 each.
        ColumnGridLayoutManager wide = gridAt(800);
        // 800 / 240 is about 3.33, which gives 3 whole columns.
        assertEquals(3, wide.getSpanCount());
        // Attached again, it still counts from its two initial columns.
        RecyclerView recyclerView = wide.recyclerViewRef.get();
        ViewGroup parent = (ViewGroup) recyclerView.getParent();
        // Removing and re-adding the view detaches and reattaches it before the next layout.
        parent.removeView(recyclerView);
        parent.addView(recyclerView);
        AudioCacheServiceTest.idle();
        assertEquals(3, wide.getSpanCount());
        assertEquals(2, gridAt(480).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp-port-mdpi")
    public void gridColumnsStayOnAnUprightPhone() {
        assertEquals(2, gridAt(480).getSpanCount());
        // Not even one 240-wide column fits in 120, yet the count stays at the initial two.
        assertEquals(2, gridAt(120).getSpanCount());
    }

    @Test
    public void boundCheckboxPreferenceTitleWraps() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A checkbox title long enough to need more than one line on a narrow screen");
        // A single-line title is requested so that the check below shows binding overrides it.
        preference.setSingleLineTitle(true);
        View view = LayoutInflater.from(activity).inflate(preference.getLayoutResource(), new FrameLayout(activity), false);
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertFalse(((TextView) view.findViewById(android.R.id.title)).isSingleLine());
    }
}
