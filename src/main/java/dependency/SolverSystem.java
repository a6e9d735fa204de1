/*
 * Raw list that ConstraintWidgetHelper checks to avoid adding a widget twice.
 */
package dependency;

import java.util.ArrayList;

/** The widgets gathered for one solve. */
public final class SolverSystem {
    public final ArrayList widgets = new ArrayList();
}
