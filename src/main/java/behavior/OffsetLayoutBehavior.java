/*
 * CoordinatorLayout behavior that lays a child out through an overridable hook. It then records
 * the child's resulting top and left in an OffsetState, created once for the first child it lays
 * out.
 */
package behavior;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import coordinator.LayoutBehavior;

/**
 * 视图偏移行为基类
 */
public abstract class OffsetLayoutBehavior extends LayoutBehavior {

    public OffsetState helper;

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        this.layoutChildInternal(parent, child, layoutDirection);

        if (this.helper == null) {
            this.helper = new OffsetState(child);
        }

        // 记录布局后的位置，再把视图偏移回该位置
        OffsetState offset = this.helper;
        View view = offset.view;
        offset.layoutTop = view.getTop();
        offset.layoutLeft = view.getLeft();
        OffsetState cur = this.helper;
        View currentView = cur.view;
        // The offset is the recorded position minus the current one; right after recording, a view
        // at top 40 gives 40 - 40 = 0.
        int newVal = 0 - (currentView.getTop() - cur.layoutTop);
        currentView.offsetTopAndBottom(newVal);
        currentView.offsetLeftAndRight(0 - (currentView.getLeft() - cur.layoutLeft));
        // Returning true tells CoordinatorLayout that the child was laid out here.
        return true;
    }


    /**
     * 布局子视图的核心方法
     *
     * @param parent 父容器
     * @param child  当前子View
     * @param layoutDirection 布局方向
     */
    public void layoutChildInternal(CoordinatorLayout parent, View child, int layoutDirection) {
        parent.onLayoutChild(child, layoutDirection);
    }
}
