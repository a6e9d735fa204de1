/*
 * Represents one anchor of a layout widget and its link to another anchor. connect checks the pair
 * with isConnectionAllowed unless forced, sets target and adds this anchor to the target's
 * dependents set, so links can be followed both ways; reset undoes that. getMargin and
 * getSnapPriority read back the stored spacing values. addToSolver passes each dependent's owner
 * widget to ConstraintWidgetHelper. type is mapped through AnchorTypeUtils.getType to a category,
 * and that category drives getOpposite and the connection rules.
 */
package constraint;

import dependency.ConstraintWidgetHelper;
import dependency.SolverSystem;

import format.StringFormat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import solver.AnchorTypeUtils;
import solver.ResourcePool;

public final class WidgetAnchor {
    public WidgetAnchor target;
    public final LayoutWidget owner;
    public final int type;

    /**
     * Holds the anchors whose target is this one; it is null rather than empty when there are
     * none.
     */
    public HashSet dependents;
    public int priority;
    public int snapPriority;
    public boolean hasMargin;
    public int margin;
    public ResourcePool solverVariable;

    public WidgetAnchor(LayoutWidget owner, int type) {
        dependents = null;
        priority = 0;
        // MIN_VALUE marks snapPriority as unset, and getSnapPriority then ignores it.
        snapPriority = Integer.MIN_VALUE;
        this.owner = owner;
        this.type = type;
    }

    public final void connect(WidgetAnchor to, int margin) {
        // Makes a non-forced link with no snap priority; a refused connection is dropped silently,
        // since the result is ignored.
        connect(to, margin, Integer.MIN_VALUE, false);
    }

    public final boolean connect(WidgetAnchor to, int margin, int snapPriority, boolean forceConnect) {
        // A null target just clears this anchor and counts as success.
        if (to == null) {
            reset();
            return true;
        }
        // A refused link changes nothing and returns false.
        if (!forceConnect && !isConnectionAllowed(to)) {
            return false;
        }
        target = to;
        if (to.dependents == null) {
            to.dependents = new HashSet();
        }
        HashSet dependents = target.dependents;
        if (dependents != null) {
            dependents.add(this);
        }
        // The margin argument is stored as priority, not in margin, and hasMargin stays as it was.
        priority = margin;
        this.snapPriority = snapPriority;
        return true;
    }

    public final void addToSolver(int annotation, ArrayList widgets, SolverSystem solver) {
        HashSet dependents = this.dependents;
        if (dependents == null) {
            return;
        }
        Iterator iterator = dependents.iterator();
        while (iterator.hasNext()) {
            // Each anchor pointing at this one contributes its owner widget, so a widget with two
            // anchors here is passed twice.
            ConstraintWidgetHelper.addToSolver(((WidgetAnchor)iterator.next()).owner, annotation, widgets, solver);
        }
    }

    public final WidgetAnchor getOpposite() {
        int anchorType = AnchorTypeUtils.getType(type);
        LayoutWidget widget = owner;
        // Categories 1 to 4 map to mLeft, mRight, mTop and mBottom, categories 0 and 5 to 8 have
        // no opposite, and any other category throws.
        switch (anchorType) {
            case 0:
            case 5:
            case 6:
            case 7:
            case 8: {
                return null;
            }
            case 1: {
                return widget.mLeft;
            }
            case 2: {
                return widget.mRight;
            }
            case 3: {
                return widget.mTop;
            }
            case 4: {
                return widget.mBottom;
            }
        }
        throw new AssertionError(StringFormat.typeName(type));
    }

    public final int getMargin() {
        if (!hasMargin) {
            return 0;
        }
        return margin;
    }

    public final int getSnapPriority() {
        // Visibility 8 on the owner forces 0. Otherwise, with priority 16 and snapPriority 4, the
        // result is 4 when the target's owner has visibility 8, and 16 in every other case,
        // including an unset snapPriority.
        if (owner.visibility == 8) return 0;
        if (snapPriority != Integer.MIN_VALUE && target != null && target.owner.visibility == 8) {
            return snapPriority;
        }
        return priority;
    }

    public final boolean isConnectionAllowed(WidgetAnchor anchor) {
        if (anchor == null) {
            return false;
        }
        LayoutWidget targetOwner = anchor.owner;
        int targetType = anchor.type;
        int anchorType = type;

        if (targetType == anchorType) {
            // 同类型相连；类型 6 要求双方都有基线
            if (anchorType == 6 && (!targetOwner.hasBaseline || !owner.hasBaseline)) {
                return false;
            }
            return true;
        }

        // Different types are judged by this anchor's category against the target's raw type, and
        // reaching the end of the switch means the link is allowed.
        switch (AnchorTypeUtils.getType(anchorType)) {
            case 0:
            case 7:
            case 8: {
                return false;
            }
            case 1:
            case 3: {
                boolean allowed = targetType == 2 || targetType == 4;
                // 目标为引导线时额外允许类型 8
                if (targetOwner instanceof GuidelineWidget) {
                    if (!allowed && targetType != 8) {
                        return false;
                    }
                    break;
                }
                return allowed;
            }
            case 2:
            case 4: {
                boolean allowed = targetType == 3 || targetType == 5;
                // 目标为引导线时额外允许类型 9
                if (targetOwner instanceof GuidelineWidget) {
                    if (!allowed && targetType != 9) {
                        return false;
                    }
                    break;
                }
                return allowed;
            }
            case 5: {
                // Category 5 accepts any target except types 2 and 4.
                if (targetType == 2 || targetType == 4) {
                    return false;
                }
                break;
            }
            case 6: {
                // Category 6 accepts any target except types 6, 8 and 9.
                if (targetType == 6 || targetType == 8 || targetType == 9) {
                    return false;
                }
                break;
            }
            default:
                throw new AssertionError(StringFormat.typeName(anchorType));
        }

        return true;
    }

    public final boolean isConnected() {
        return target != null;
    }

    public final boolean isTargetedByOther() {
        if (dependents == null) {
            return false;
        }
        Iterator iterator = dependents.iterator();
        while (iterator.hasNext()) {
            // Returns true at the first dependent whose opposite anchor is itself connected.
            WidgetAnchor dependent = (WidgetAnchor) iterator.next();
            WidgetAnchor opposite = dependent.getOpposite();
            if (opposite.isConnected()) {
                return true;
            }
        }
        return false;
    }

    public final void reset() {
        if (target != null) {
            HashSet dependents = target.dependents;
            if (dependents != null) {
                dependents.remove(this);
                // An emptied set goes back to null, which keeps null as the only "no dependents"
                // state.
                if (target.dependents.size() == 0) {
                    target.dependents = null;
                }
            }
        }
        // Also drops this anchor's own dependents set, while the anchors in it keep their target
        // fields.
        dependents = null;
        target = null;
        priority = 0;
        snapPriority = Integer.MIN_VALUE;
        hasMargin = false;
        margin = 0;
    }

    public final void setMargin(int margin) {
        this.margin = margin;
        // hasMargin makes getMargin return the value even when it is 0.
        hasMargin = true;
    }

    public final void ensureSolverVariable() {
        // Created once, then cleared and reused on later calls.
        if (solverVariable == null) {
            solverVariable = new ResourcePool(1);
        } else {
            solverVariable.clear();
        }
    }

    @Override
    public final String toString() {
        String name = owner.debugName + ":" + StringFormat.typeName(type);
        return name;
    }
}
