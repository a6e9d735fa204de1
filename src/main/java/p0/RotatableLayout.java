/*
 * Frame layout that draws its children and routes touches to them through one rotation matrix.
 * setAngle normalizes the angle, stores it, and then forces a new measure and draw. At 90 and 270
 * degrees the measure specs are swapped and the result is swapped back. Children are laid out in
 * the unrotated frame. contentMatrix maps that frame onto the view for drawing, and its inverse
 * maps touches back into it.
 */
package p0;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/** Draws its content turned by 0, 90, 180 or 270 degrees; width and height swap at 90 and 270. */
public final class RotatableLayout extends FrameLayout {
    private int angle;

    public RotatableLayout(Context context) {
        super(context);
    }

    public int getAngle() {
        return angle;
    }

    public void setAngle(int angle) {
        // Example: -90 becomes ((-90 % 360) + 360) % 360 = 270, and 450 becomes 90.
        int normalized = ((angle % 360) + 360) % 360;
        if (normalized != this.angle) {
            this.angle = normalized;
            requestLayout();
            invalidate();
        }
    }

    private boolean sideways() {
        return angle == 90 || angle == 270;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (sideways()) {
            // Children measure against the swapped specs, then the size is swapped back. For
            // example, a 300x500 slot at 90 degrees measures the content as 500x300 and reports
            // 300x500.
            super.onMeasure(heightMeasureSpec, widthMeasureSpec);
            setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children get the unrotated size. For a 300-wide, 500-tall layout at 90 degrees, each
        // child is laid out 500 wide and 300 tall at the origin.
        int width = sideways() ? bottom - top : right - left;
        int height = sideways() ? right - left : bottom - top;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each child is measured again with exact specs, so every child fills the content
            // frame whatever size it asked for.
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            child.layout(0, 0, width, height);
        }
    }

    /** Maps this view's coordinates onto the turned content. */
    private Matrix contentMatrix() {
        Matrix matrix = new Matrix();
        // Rotating about the origin moves the content off the view; the translation brings it
        // back. At 90 degrees, a point (x, y) goes to (-y, x) and then moves right by the view
        // width.
        matrix.postRotate(angle);
        switch (angle) {
            case 90 -> matrix.postTranslate(getWidth(), 0);
            case 180 -> matrix.postTranslate(getWidth(), getHeight());
            case 270 -> matrix.postTranslate(0, getHeight());
            default -> { }
        }
        return matrix;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // save and restore keep the rotation from affecting anything drawn after the children.
        canvas.save();
        canvas.concat(contentMatrix());
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // At 0 degrees the matrix is the identity, so the event passes through without a copy.
        if (angle == 0) {
            return super.dispatchTouchEvent(event);
        }
        Matrix inverse = new Matrix();
        // Touches arrive in view coordinates; the inverse matrix maps them into the children's
        // unrotated frame.
        contentMatrix().invert(inverse);
        // The copy is transformed so the caller's event stays unchanged, and the copy is recycled
        // after dispatch.
        MotionEvent turned = MotionEvent.obtain(event);
        turned.transform(inverse);
        boolean handled = super.dispatchTouchEvent(turned);
        turned.recycle();
        return handled;
    }
}
