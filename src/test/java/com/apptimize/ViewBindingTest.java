/*
 * Checks that visual changes reach the right views in a real Robolectric view tree and are undone
 * when dropped. setUp builds a fixed layout, registers one binding per value the tests set, and
 * binds the screen to the shared rule set, which starts empty. Each test turns values into change
 * records for a target view, applies them through apply, and then reads the views back. Later
 * apply calls with fewer groups, or none, are expected to bring back the views' original values.
 * Two tests drive the hook callbacks by hand, in the order the app's own calls would come.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Visual changes on a real view tree. Change records are the JSON the SDK writes for a property; their blank keys
 * collide, so a record's name is its value, and each binding is registered under the value it sets.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewBindingTest {
    private Activity activity;
    private TextView first, second, nested;
    private ProgressBar bar;
    private FrameLayout slot;
    private ViewTreeManager manager;
    private ActivityViewHelper screen;
    /**
     * Filled only through apply, and JUnit makes a new test instance per test, so every test
     * starts with no rules.
     */
    private final NodeSet rules = NodeSet.create();

    /** A change record whose name and value are the given string, as BindingFactory.toJson writes it. */
    static KeyValueRecord record(String value) throws Exception {
        // The sample's text is what toJson serializes, so a value such as "80" yields a record
        // that names the integer binding registered under "80".
        TextView sample = new TextView(RuntimeEnvironment.getApplication());
        sample.setText(value);
        return new KeyValueRecord(BindingFactory.create(value, BindingType.TEXT, new CharSequenceConverter(), TextViewBindings.TEXT).toJson(sample));
    }

    private TextView text(String value) {
        TextView view = new TextView(activity);
        view.setText(value);
        return view;
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        LinearLayout inner = new LinearLayout(activity);
        slot = new FrameLayout(activity);
        // The horizontal style makes the bar determinate, so setProgress takes effect. The 10 is
        // the original value that the removal test expects back.
        bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setProgress(10);
        layout.addView(first = text("first"));
        layout.addView(second = text("second"));
        layout.addView(bar);
        layout.addView(inner);
        layout.addView(slot);
        inner.addView(text("x"));
        inner.addView(nested = text("nested"));
        slot.addView(text("old"));
        activity.setContentView(layout);

        ScreenTracker tracker = ScreenTest.newTracker(false);
        manager = tracker.config;
        // Added directly because bind only builds integer bindings.
        manager.getPropertyRegistry().add(BindingFactory.create("Changed", BindingType.TEXT, new CharSequenceConverter(), TextViewBindings.TEXT));
        bind(String.valueOf(Color.BLUE), TextViewBindings.TEXT_COLOR);
        // Gravity.BOTTOM is 80 and Gravity.RIGHT is 5, so together these turn a TOP|START view
        // into BOTTOM|RIGHT. The "4" below is View.INVISIBLE.
        bind("80", GravityProperty.VERTICAL);
        bind("5", GravityProperty.HORIZONTAL);
        bind("4", BasicViewBindings.VISIBILITY);
        bind("42", MethodLookup.find(ProgressBar.class, int.class, "setProgress"));
        // Binding once to the empty rules lets the screen know the tree before any change is
        // applied.
        screen = ActivityViewHelper.createForActivity(activity, rules, manager);
        screen.bind(rules);
    }

    private void bind(String name, ViewProperty<Integer, ?> property) {
        manager.getPropertyRegistry().add(BindingFactory.create(name, BindingType.INTEGER, new IntegerConverter(), property));
    }

    private ConfigGroup change(View target, String... values) throws Exception {
        List<ConfigEntry> entries = new ArrayList<ConfigEntry>();
        for (String value : values) {
            entries.add(record(value));
        }
        // The renderers come from the target's node, so the group matches the view by its place in
        // the tree, as the sibling test checks.
        return new ConfigGroup(entries, manager.findNode(target).collectRenderers());
    }

    private void apply(ConfigGroup... groups) {
        // The removal tests expect each call to stand for the whole current set of changes.
        rules.addRules(Arrays.asList(groups));
        screen.bind(rules);
    }

    private void assertOriginal(TextView view, String text, int color) {
        assertEquals(text, view.getText().toString());
        assertEquals(color, view.getCurrentTextColor());
        assertEquals(Gravity.TOP | Gravity.START, view.getGravity());
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void configChangesAreAppliedToTheMatchingView() throws Exception {
        apply(change(first, "Changed", String.valueOf(Color.BLUE), "80", "5", "4"), change(bar, "42"));
        assertEquals("Changed", first.getText().toString());
        assertEquals(Color.BLUE, first.getCurrentTextColor());
        // getAbsoluteGravity resolves START/END for a left-to-right layout, so 80 plus 5 compare
        // equal to BOTTOM|RIGHT however the gravity is stored.
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, Gravity.getAbsoluteGravity(first.getGravity(), View.LAYOUT_DIRECTION_LTR));
        assertEquals(View.INVISIBLE, first.getVisibility());
        assertEquals(42, bar.getProgress());
    }

    @Test
    public void matchingPicksTheViewAtItsPathAmongSiblings() throws Exception {
        apply(change(second, "Changed"));
        assertEquals("Changed", second.getText().toString());
        assertEquals("first", first.getText().toString());
        // Same index as the target, under another parent.
        assertEquals("nested", nested.getText().toString());
    }

    @Test
    public void removedChangesRestoreTheOriginalValues() throws Exception {
        // Read before any change so the restored colour can be compared with the default.
        int color = first.getCurrentTextColor();
        apply(change(first, "Changed", String.valueOf(Color.BLUE), "80", "5", "4"), change(bar, "42"));
        // A change kept stays; the ones dropped get their original values back.
        apply(change(first, "Changed"));
        assertOriginal(first, "Changed", color);
        // The bar's group was dropped, so progress falls back from 42 to 10.
        assertEquals(10, bar.getProgress());
        // With no groups, the text change goes too, and "first" returns.
        apply();
        assertOriginal(first, "first", color);
    }

    @Test
    public void viewAddedLaterGetsTheChangeAndTheRemovedOneIsReset() throws Exception {
        TextView old = (TextView) slot.getChildAt(0);
        apply(change(old, "Changed"));
        assertEquals("Changed", old.getText().toString());

        TextView fresh = text("fresh");
        ViewGroupMethodHook hook = new ViewGroupMethodHook(new ViewGroupHook(manager));
        // As the hook engine calls it after the app's removeView and addView.
        slot.removeView(old);
        // The removed view is reported first, so its change is undone and it reads "old" again.
        hook.invoke(null, slot, new Object[]{old});
        slot.addView(fresh);
        // fresh now sits at index 0 of slot, the place old had, so it matches the same group.
        hook.invoke(null, slot, new Object[]{fresh});
        assertEquals("old", old.getText().toString());
        assertEquals("Changed", fresh.getText().toString());
    }

    @Test
    public void valueTheAppSetsWhileChangedIsRestoredLaterAndTheChangeStays() throws Exception {
        apply(change(bar, "42"));
        bar.setProgress(7);
        // As the hook engine calls it after the app's setProgress.
        BindingFactory<?, ?, ?> progress = manager.getPropertyRegistry().findForObject(bar, "42");
        // While the change is live, the listener keeps the app's 7 as the value to restore and
        // puts 42 back.
        new MethodBindingListener(manager, progress, null).invoke(null, bar, new Object[]{7});
        assertEquals(42, bar.getProgress());
        apply();
        assertEquals(7, bar.getProgress());
    }
}
