package common;

import android.graphics.Canvas;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Fast scroller for a RecyclerView. It attaches itself in the constructor, draws a thumb on a
 * track along the end edge (and along the bottom when the list also scrolls sideways), and
 * scrolls the list while the thumb is dragged. Nothing is drawn for a list shorter than
 * minimumRange or one that fits on screen.
 */
public class FastScroller extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {
    private static final int[] PRESSED = {android.R.attr.state_pressed};
    private static final int[] NORMAL = {};

    private final RecyclerView recyclerView;
    private final StateListDrawable verticalTrack;
    private final StateListDrawable verticalThumb;
    private final StateListDrawable horizontalTrack;
    private final StateListDrawable horizontalThumb;
    private final int thickness;
    private final int minimumRange;
    private final int margin;
    /**
     * 0 while not dragging, otherwise 1 for the vertical and 2 for the horizontal thumb.
     */
    private int dragging;
    private float lastPosition;

    public FastScroller(RecyclerView recyclerView, StateListDrawable verticalTrack, StateListDrawable verticalThumb,
                        StateListDrawable horizontalTrack, StateListDrawable horizontalThumb,
                        int thickness, int minimumRange, int margin) {
        this.recyclerView = recyclerView;
        this.verticalTrack = verticalTrack;
        this.verticalThumb = verticalThumb;
        this.horizontalTrack = horizontalTrack;
        this.horizontalThumb = horizontalThumb;
        this.thickness = thickness;
        this.minimumRange = minimumRange;
        this.margin = margin;
        recyclerView.addItemDecoration(this);
        recyclerView.addOnItemTouchListener(this);
    }

    private boolean isRtl() {
        return recyclerView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Returns {start, end} of the thumb along an axis of the given length, or null when that axis
     * has nothing to scroll.
     */
    private static int[] thumbSpan(int length, int range, int extent, int offset, int minLength) {
        if (range <= extent || length <= 0)
            return null;
        int size = Math.min(length, Math.max(minLength, (int) ((long) length * extent / range)));
        int start = (int) ((long) (length - size) * offset / (range - extent));
        return new int[] {start, start + size};
    }

    private int[] verticalSpan() {
        if (recyclerView.getHeight() < minimumRange)
            return null;
        return thumbSpan(recyclerView.getHeight(), recyclerView.computeVerticalScrollRange(),
                recyclerView.computeVerticalScrollExtent(), recyclerView.computeVerticalScrollOffset(), thickness * 2);
    }

    private int[] horizontalSpan() {
        if (recyclerView.getWidth() < minimumRange)
            return null;
        return thumbSpan(recyclerView.getWidth(), recyclerView.computeHorizontalScrollRange(),
                recyclerView.computeHorizontalScrollExtent(), recyclerView.computeHorizontalScrollOffset(), thickness * 2);
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int width = parent.getWidth();
        int height = parent.getHeight();
        int[] span = verticalSpan();
        if (span != null) {
            int left = isRtl() ? 0 : width - thickness;
            verticalTrack.setBounds(left, 0, left + thickness, height);
            verticalTrack.draw(canvas);
            verticalThumb.setBounds(left, span[0], left + thickness, span[1]);
            verticalThumb.draw(canvas);
        }
        span = horizontalSpan();
        if (span != null) {
            horizontalTrack.setBounds(0, height - thickness, width, height);
            horizontalTrack.draw(canvas);
            horizontalThumb.setBounds(span[0], height - thickness, span[1], height);
            horizontalThumb.draw(canvas);
        }
    }

    /**
     * 1 when (x, y) is on the vertical thumb, 2 when on the horizontal one, else 0. The margin
     * widens the area that can be grabbed.
     */
    private int hit(float x, float y) {
        int[] span = verticalSpan();
        boolean nearEdge = isRtl() ? x <= thickness + margin : x >= recyclerView.getWidth() - thickness - margin;
        if (span != null && nearEdge && y >= span[0] - margin && y <= span[1] + margin)
            return 1;
        span = horizontalSpan();
        if (span != null && y >= recyclerView.getHeight() - thickness - margin
                && x >= span[0] - margin && x <= span[1] + margin)
            return 2;
        return 0;
    }

    private void setDragging(int which) {
        dragging = which;
        verticalThumb.setState(which == 1 ? PRESSED : NORMAL);
        verticalTrack.setState(which == 1 ? PRESSED : NORMAL);
        horizontalThumb.setState(which == 2 ? PRESSED : NORMAL);
        horizontalTrack.setState(which == 2 ? PRESSED : NORMAL);
        recyclerView.invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int which = hit(e.getX(), e.getY());
            if (which != 0) {
                lastPosition = which == 1 ? e.getY() : e.getX();
                setDragging(which);
                return true;
            }
        }
        return dragging != 0;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (dragging == 0)
            return;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                boolean vertical = dragging == 1;
                float position = vertical ? e.getY() : e.getX();
                int[] span = vertical ? verticalSpan() : horizontalSpan();
                if (span != null) {
                    int length = vertical ? rv.getHeight() : rv.getWidth();
                    int scrollable = vertical
                            ? rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent()
                            : rv.computeHorizontalScrollRange() - rv.computeHorizontalScrollExtent();
                    int free = length - (span[1] - span[0]);
                    // The thumb moves over the free part of the track while the content moves over
                    // its scrollable range, so the finger's movement is scaled by their ratio.
                    int delta = free > 0 ? Math.round((position - lastPosition) * scrollable / free) : 0;
                    if (delta != 0) {
                        if (vertical)
                            rv.scrollBy(0, delta);
                        else
                            rv.scrollBy(delta, 0);
                    }
                }
                lastPosition = position;
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setDragging(0);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
