/*
 * Adds each widget to the solver's list at most once, and appends it to the caller's list at the
 * same time.
 */
package dependency;

import constraint.LayoutWidget;

import java.util.ArrayList;

public final class ConstraintWidgetHelper {
    private ConstraintWidgetHelper() {
    }

    /** Adds the widget to the solve once. */
    public static void addToSolver(LayoutWidget widget, int annotation, ArrayList widgets, SolverSystem solver) {
        if (!solver.widgets.contains(widget)) {
            solver.widgets.add(widget);
            widgets.add(widget);
        }
    }
}
