/*
 * For each touch on the dialog's decor view, decides whether it falls inside the content area and,
 * if not, hands a changed copy to Dialog.onTouchEvent. The constructor captures the left and top
 * insets and the scaled window touch slop once, and onTouch rebuilds the content box from them on
 * every event.
 */
package app.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class OutsideTouchListener implements View.OnTouchListener {

    private final int insetLeft;
    private final int insetTop;
    private final int touchSlop;
    private final Dialog dialog;

    public OutsideTouchListener(Dialog dialog, Rect insets) {
        this.dialog = dialog;
        this.insetLeft = insets.left;
        this.insetTop = insets.top;
        touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        View contentView = v.findViewById(android.R.id.content);
        // The box is the content view shifted by the insets: inset 24, content left 0 and width
        // 300 give x from 24 to 324.
        int left = insetLeft + contentView.getLeft();
        int right = left + contentView.getWidth();
        int top = insetTop + contentView.getTop();
        int bottom = top + contentView.getHeight();
        RectF boundingBox = new RectF(left, top, right, bottom);
        if (boundingBox.contains(event.getX(), event.getY())) {
            // False lets touches inside the content reach its views unchanged.
            return false;
        }
        MotionEvent eventCopy = MotionEvent.obtain(event);
        // On API 28 and up only ACTION_UP becomes ACTION_OUTSIDE; other actions keep their type.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            eventCopy.setAction(MotionEvent.ACTION_OUTSIDE);
        }
        // Before API 28 the dialog gets a down event placed just outside its bounds instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            eventCopy.setAction(MotionEvent.ACTION_DOWN);
            // Below API 28 every outside event becomes a down at (-9, -9) for slop 8, just beyond
            // the slop margin.
            eventCopy.setLocation(-touchSlop - 1, -touchSlop - 1);
        }
        v.performClick();
        return dialog.onTouchEvent(eventCopy);
    }
}
