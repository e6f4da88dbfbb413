/*
 * Turns the Material alert dialog style into background insets and wraps a drawable in them.
 * getInsets reads the start, top, end and bottom insets from the style, falling back to the
 * library's default dimensions for any unset value. It then maps start and end onto left and right
 * for the layout direction. createInsetDrawable applies such a Rect to a drawable, so the builder
 * passes the result of one to the other.
 */
package app.ui.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.view.View;

import com.google.android.material.R;

public abstract class DialogUtils {

    public static Rect getInsets(Context context, int defStyleAttr, int defStyleRes) {
        TypedArray boxAttributes = context.obtainStyledAttributes(null, R.styleable.MaterialAlertDialog, defStyleAttr, defStyleRes);
        Resources resources = context.getResources();
        int insetStart = boxAttributes.getDimensionPixelSize(R.styleable.MaterialAlertDialog_backgroundInsetStart,
                resources.getDimensionPixelSize(R.dimen.mtrl_alert_dialog_background_inset_start));
        int insetTop = boxAttributes.getDimensionPixelSize(R.styleable.MaterialAlertDialog_backgroundInsetTop,
                resources.getDimensionPixelSize(R.dimen.mtrl_alert_dialog_background_inset_top));
        int insetEnd = boxAttributes.getDimensionPixelSize(R.styleable.MaterialAlertDialog_backgroundInsetEnd,
                resources.getDimensionPixelSize(R.dimen.mtrl_alert_dialog_background_inset_end));
        int insetBottom = boxAttributes.getDimensionPixelSize(R.styleable.MaterialAlertDialog_backgroundInsetBottom,
                resources.getDimensionPixelSize(R.dimen.mtrl_alert_dialog_background_inset_bottom));
        // Recycled only after all four reads; the array must not be touched afterwards.
        boxAttributes.recycle();

        boolean isRtl = resources.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        // In RTL start is the right edge: start 24 and end 8 give left 8 and right 24.
        int insetLeft = isRtl ? insetEnd : insetStart;
        int insetRight = isRtl ? insetStart : insetEnd;
        return new Rect(insetLeft, insetTop, insetRight, insetBottom);
    }

    public static InsetDrawable createInsetDrawable(Drawable backgroundDrawable, Rect insets) {
        return new InsetDrawable(backgroundDrawable, insets.left, insets.top, insets.right, insets.bottom);
    }
}
