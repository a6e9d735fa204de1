/*
 * Base widget whose four side anchors are created with it, each holding the widget as owner.
 * Visibility, the baseline flag and the debug name start at 0, false and null.
 */
package constraint;

/** A widget with its four side anchors (types 2, 3, 4, 5: left, top, right, bottom). */
public class LayoutWidget {
    public final WidgetAnchor mLeft = new WidgetAnchor(this, 2);
    public final WidgetAnchor mTop = new WidgetAnchor(this, 3);
    public final WidgetAnchor mRight = new WidgetAnchor(this, 4);
    public final WidgetAnchor mBottom = new WidgetAnchor(this, 5);
    public int visibility;
    public boolean hasBaseline;
    public String debugName;
}
