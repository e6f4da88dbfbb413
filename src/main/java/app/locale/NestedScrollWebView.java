/*
 * Provides a WebView that acts as a nested-scrolling child, so an enclosing nested-scrolling
 * parent can take vertical drag distance before and after the page scrolls. Each nested-scrolling
 * method hands off to a NestedScrollingChildHelper. onTouchEvent works on a copy of each event,
 * shifted by how far the view has moved in the window during the current gesture. It offers the
 * drag to the parent first, lets the WebView scroll with the adjusted copy, and then offers the
 * parent the remaining distance. Only the one-argument constructor is public.
 */
package app.locale;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;

public final class NestedScrollWebView extends WebView implements NestedScrollingChild {

    private final NestedScrollingChildHelper childHelper;
    /**
     * Reused buffers for the helper's output; index 1 holds the vertical value.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];
    private int lastTouchY;
    /**
     * The total vertical distance the view has moved in its window since the gesture began, added
     * to each event copy so positions stay consistent.
     */
    private int nestedOffset;

    public NestedScrollWebView(Context context) {
        this(context, null);
    }

    private NestedScrollWebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    private NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return this.childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return this.childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return this.childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return this.childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return this.childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return this.childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        // The copy is shifted and changed here, leaving the caller's event untouched; it is
        // recycled at the end.
        final MotionEvent eventCopy = MotionEvent.obtain(event);
        final int actionMasked = eventCopy.getAction() & MotionEvent.ACTION_MASK;
        // A new gesture starts with no accumulated shift.
        if (actionMasked == MotionEvent.ACTION_DOWN) nestedOffset = 0;
        int eventY = (int) eventCopy.getY();
        // The copy is shifted before the switch, while eventY holds the unshifted Y used for the
        // delta arithmetic.
        eventCopy.offsetLocation(0, nestedOffset);
        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN:
                result = super.onTouchEvent(eventCopy);
                lastTouchY = eventY;
                startNestedScroll(SCROLL_AXIS_VERTICAL);
                break;

            case MotionEvent.ACTION_MOVE: {
                // A positive delta means the finger moved up. For example, lastTouchY 300 and
                // eventY 280 give a delta of 20.
                int deltaY = lastTouchY - eventY;
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    // Whatever the parent consumed is removed first. If the parent takes 15 of the
                    // 20, only 5 remain.
                    deltaY -= scrollConsumed[1];
                    // When the parent moved the view, the reference Y and the copy are shifted by
                    // that movement, so the next delta is not inflated by it.
                    lastTouchY = eventY - scrollOffset[1];
                    eventCopy.offsetLocation(0, -scrollOffset[1]);
                    nestedOffset += scrollOffset[1];
                }
                result = super.onTouchEvent(eventCopy);
                // The remaining delta is offered to the parent again after the WebView has handled
                // the copy. Any further movement of the view is added to the copy, nestedOffset
                // and lastTouchY.
                if (dispatchNestedScroll(0, scrollOffset[1], 0, deltaY, scrollOffset)) {
                    eventCopy.offsetLocation(0, scrollOffset[1]);
                    nestedOffset += scrollOffset[1];
                    lastTouchY -= scrollOffset[1];
                }
                break;
            }

            // Only these four actions reach the WebView's own handler. Others, such as a second
            // pointer going down, return false.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                result = super.onTouchEvent(eventCopy);
                stopNestedScroll();
                break;
        }
        // The copy is recycled before returning, on every path.
        eventCopy.recycle();
        return result;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        this.childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return this.childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        this.childHelper.stopNestedScroll();
    }
}
