/*
 * Unit tests for pieces below the app level. They cover constraint-layout anchors and their solver
 * registration, a bottom sheet saved state sent through a Parcel, an offset layout behavior,
 * button ordering in a toggle group, and the growth of a state-set registry held in
 * EegWebSocketManager. Each test builds its objects directly, sets fields where needed and checks
 * the resulting values, with no launched activity.
 */
package com.calrovo.treeofmind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.ble.device.SortComparator;
import app.eeg.server.EegWebSocketManager;

import behavior.OffsetLayoutBehavior;

import bottomsheet.BottomSheetSavedState;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.shape.ShapeAppearanceModel;

import constraint.GuidelineWidget;
import constraint.LayoutWidget;
import constraint.WidgetAnchor;

import dependency.SolverSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.android.material.shape.ShapeAppearanceModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

    @Test
    public void widgetAnchorConnectionRules() {
        LayoutWidget a = new LayoutWidget();
        LayoutWidget b = new LayoutWidget();
        // A left anchor accepts a left or right anchor on another widget but not a top anchor; top
        // pairs with bottom, and bottom refuses right.
        assertTrue(a.mLeft.isConnectionAllowed(b.mLeft));
        assertTrue(a.mLeft.isConnectionAllowed(b.mRight));
        assertFalse(a.mLeft.isConnectionAllowed(b.mTop));
        assertTrue(a.mTop.isConnectionAllowed(b.mBottom));
        assertFalse(a.mBottom.isConnectionAllowed(b.mRight));
        // Anchors of type 6 connect to each other only after both widgets have hasBaseline set;
        // they then accept a top anchor but not a left anchor.
        WidgetAnchor baselineA = new WidgetAnchor(a, 6);
        WidgetAnchor baselineB = new WidgetAnchor(b, 6);
        assertFalse(baselineA.isConnectionAllowed(baselineB));
        a.hasBaseline = true;
        b.hasBaseline = true;
        assertTrue(baselineA.isConnectionAllowed(baselineB));
        assertFalse(baselineA.isConnectionAllowed(b.mLeft));
        assertTrue(baselineA.isConnectionAllowed(b.mTop));
        // The type 7 anchor refuses type 6 and type 9 targets but accepts a left anchor, while a
        // type 8 anchor on a plain widget refuses left.
        WidgetAnchor center = new WidgetAnchor(a, 7);
        assertFalse(center.isConnectionAllowed(baselineB));
        assertFalse(center.isConnectionAllowed(new WidgetAnchor(b, 9)));
        assertTrue(center.isConnectionAllowed(b.mLeft));
        assertFalse(new WidgetAnchor(a, 8).isConnectionAllowed(b.mLeft));
        // Left may target a type 8 anchor only on a guideline, and top only a type 9 one, so the
        // allowed pairs depend on the target's owner as well as its type.
        GuidelineWidget guideline = new GuidelineWidget();
        assertTrue(a.mLeft.isConnectionAllowed(new WidgetAnchor(guideline, 8)));
        assertFalse(a.mLeft.isConnectionAllowed(new WidgetAnchor(b, 8)));
        assertTrue(a.mTop.isConnectionAllowed(new WidgetAnchor(guideline, 9)));
        assertFalse(a.mTop.isConnectionAllowed(new WidgetAnchor(guideline, 8)));

        // A refused pair makes connect return false without linking; an allowed pair registers the
        // source in the target's dependents.
        assertFalse(a.mLeft.connect(b.mTop, 4, Integer.MIN_VALUE, false));
        assertTrue(a.mLeft.connect(b.mRight, 4, 20, false));
        assertTrue(b.mRight.dependents.contains(a.mLeft));
        // The 4 passed to connect shows up as the snap priority rather than the margin. The 20
        // takes its place once the target widget's visibility is 8, the value of View.GONE.
        assertEquals(0, a.mLeft.getMargin());
        a.mLeft.setMargin(8);
        assertEquals(8, a.mLeft.getMargin());
        assertEquals(4, a.mLeft.getSnapPriority());
        b.visibility = 8;
        assertEquals(20, a.mLeft.getSnapPriority());
        // reset clears the link on both ends: the target's dependents become null and the margin
        // returns to 0.
        a.mLeft.reset();
        assertNull(b.mRight.dependents);
        assertEquals(0, a.mLeft.getMargin());

        LayoutWidget c = new LayoutWidget();
        a.mLeft.connect(b.mRight, 0);
        c.mLeft.connect(b.mRight, 0);
        SolverSystem solver = new SolverSystem();
        ArrayList widgets = new ArrayList();
        // Adding the same anchor twice still leaves exactly two widgets, a and c, in the solver,
        // so dependents are not added twice.
        b.mRight.addToSolver(0, widgets, solver);
        b.mRight.addToSolver(0, widgets, solver);
        assertEquals(2, solver.widgets.size());
        assertTrue(solver.widgets.containsAll(Arrays.asList(a, c)));
    }

    @Test
    public void bottomSheetSavedStateThroughAParcel() {
        BottomSheetBehavior<View> behavior = new BottomSheetBehavior<>();
        behavior.peekHeight = 120;
        behavior.state = 3;
        behavior.fitToContents = false;
        behavior.hideable = true;
        behavior.skipCollapsed = true;
        Parcel parcel = Parcel.obtain();
        // The state is written, the parcel is rewound to position 0, and then it is read back
        // through CREATOR; without the rewind the read would start past the written data.
        new BottomSheetSavedState(behavior).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        BottomSheetSavedState restored = BottomSheetSavedState.CREATOR.createFromParcel(parcel);
        assertEquals(120, restored.peekHeight);
        assertEquals(3, restored.state);
        assertFalse(restored.fitToContents);
        assertTrue(restored.hideable);
        assertTrue(restored.skipCollapsed);
    }

    @Test
    public void offsetLayoutBehaviorKeepsTheLaidOutPlace() {
        CoordinatorLayout parent = new CoordinatorLayout(RuntimeEnvironment.getApplication());
        parent.setPadding(10, 12, 0, 0);
        View child = new View(RuntimeEnvironment.getApplication());
        parent.addView(child);
        child.measure(View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        child.layout(0, 100, 50, 140);
        OffsetLayoutBehavior behavior = new OffsetLayoutBehavior() {
        };
        // The child laid out at (0,100) ends at the parent's padding, left 10 and top 12, and the
        // helper records the same place in layoutLeft and layoutTop.
        assertTrue(behavior.onLayoutChild(parent, child, View.LAYOUT_DIRECTION_LTR));
        assertSame(child, behavior.helper.view);
        assertEquals(12, child.getTop());
        assertEquals(10, child.getLeft());
        assertEquals(12, behavior.helper.layoutTop);
        assertEquals(10, behavior.helper.layoutLeft);
    }

    @Test
    public void toggleButtonsSortUncheckedThenUnpressedThenByPlace() {
        MaterialButtonToggleGroup group = new MaterialButtonToggleGroup(RuntimeEnvironment.getApplication());
        MaterialButton checked = new MaterialButton(RuntimeEnvironment.getApplication());
        MaterialButton pressed = new MaterialButton(RuntimeEnvironment.getApplication());
        MaterialButton first = new MaterialButton(RuntimeEnvironment.getApplication());
        MaterialButton last = new MaterialButton(RuntimeEnvironment.getApplication());
        for (MaterialButton button : Arrays.asList(checked, first, pressed, last)) group.addView(button);
        checked.checked = true;
        pressed.setPressed(true);
        List<MaterialButton> buttons = new ArrayList<>(Arrays.asList(checked, pressed, last, first));
        // The order puts unchecked before checked, then unpressed before pressed, then sorts by
        // position in the group: first (index 1) before last (index 3), then pressed, then
        // checked.
        buttons.sort(new SortComparator(1, group));
        assertEquals(Arrays.asList(first, last, pressed, checked), buttons);
    }

    @Test
    public void stateSetRegistryKeepsDefaultsAndGrows() {
        ShapeAppearanceModel first = new ShapeAppearanceModel();
        // The constructor stores its argument as the default in context and in slot 0.
        EegWebSocketManager registry = new EegWebSocketManager(first);
        assertSame(first, registry.context);
        ShapeAppearanceModel pressed = new ShapeAppearanceModel();
        registry.registerHandler(new int[]{android.R.attr.state_pressed}, pressed);
        assertSame(first, registry.context);
        ShapeAppearanceModel empty = new ShapeAppearanceModel();
        // Registering an empty state set replaces the default, while a non-empty set such as
        // pressed does not.
        registry.registerHandler(new int[0], empty);
        assertSame(empty, registry.context);
        // Slots 0 to 2 are already taken, so seven more entries fill the initial capacity of 10.
        // The eleventh entry doubles both arrays to 20, and port holds the count, 11.
        for (int i = 3; i < 10; i++) registry.registerHandler(new int[]{i}, new ShapeAppearanceModel());
        assertEquals(10, ((int[][]) registry.running).length);
        ShapeAppearanceModel eleventh = new ShapeAppearanceModel();
        registry.registerHandler(new int[]{11}, eleventh);
        assertEquals(20, ((int[][]) registry.running).length);
        assertEquals(11, registry.port);
        assertSame(first, ((ShapeAppearanceModel[]) registry.jsonCache)[0]);
        assertSame(pressed, ((ShapeAppearanceModel[]) registry.jsonCache)[1]);
        assertSame(eleventh, ((ShapeAppearanceModel[]) registry.jsonCache)[10]);
        // Slot 1 keeps the state array given for pressed, so entries stay in registration order.
        assertEquals(android.R.attr.state_pressed, ((int[][]) registry.running)[1][0]);
    }
}
