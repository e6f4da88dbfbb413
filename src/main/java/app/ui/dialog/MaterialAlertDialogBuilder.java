package app.ui.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.appcompat.view.d_2;

import com.google.android.material.R;

import v1.i_2;

/**
 * Alert dialog builder that applies the Material dialog theme overlay, a tinted background
 * and background insets.
 */
public class MaterialAlertDialogBuilder extends androidx.appcompat.app.c_2.a_2 {

    /**
     * Insets, background tint and the wrapped context all use this default style and attribute, so
     * they resolve from the same style.
     */
    private static final int defaultStyleRes = R.style.MaterialAlertDialog_MaterialComponents;
    private static final int defaultAttrRes = e.a_2.k;
    private static final int themeAttrRes = R.attr.materialAlertDialogTheme;

    private final Rect backgroundInsets;
    private Drawable backgroundDrawable;

    /**
     * Creates a builder using the theme overlay from the app theme, if any.
     *
     * @param context the parent context
     */
    public MaterialAlertDialogBuilder(@NonNull Context context) {
        this(context, 0);
    }

    /**
     * Creates a builder using a theme overlay. If {@code overlayThemeResId} is 0, the overlay
     * from the app theme is used.
     *
     * @param context the parent context
     * @param overlayThemeResId the theme overlay to inflate
     */
    public MaterialAlertDialogBuilder(@NonNull Context context, @StyleRes int overlayThemeResId) {
        // The wrapped context always takes the overlay from the app theme attribute; a non-zero
        // overlayThemeResId only reaches the second argument.
        super(
                wrapWithOverlay(context),
                resolveOverlayTheme(context, overlayThemeResId));

        // Insets, surface colour, tint and corner radius below are all resolved against
        // themedContext, not the caller's context.
        Context themedContext = b();
        Resources.Theme theme = themedContext.getTheme();
        backgroundInsets = DialogUtils.getInsets(themedContext, defaultAttrRes, defaultStyleRes);

        // colorSurface is the fallback when the style sets no backgroundTint.
        int surfaceColor =
                k1.a_2.c(
                        themedContext,
                        R.attr.colorSurface,
                        getClass().getCanonicalName());

        TypedArray a =
                themedContext.obtainStyledAttributes(
                        null, R.styleable.MaterialAlertDialog, defaultAttrRes, defaultStyleRes);

        int backgroundColor =
                a.getColor(R.styleable.MaterialAlertDialog_backgroundTint, surfaceColor);
        // The TypedArray must not be read after recycle.
        a.recycle();

        // The background uses the same default attribute and style as the insets and is tinted
        // with backgroundColor.
        i_2 backgroundDrawable = new i_2(themedContext, null, defaultAttrRes, defaultStyleRes);
        backgroundDrawable.U(themedContext);
        backgroundDrawable.g0(ColorStateList.valueOf(backgroundColor));

        // Use the platform dialog corner radius when it is a non-negative dimension.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            TypedValue cornerSize = new TypedValue();
            // TypedValue.getDimension converts the raw data without checking its type, so the type
            // test below is what rejects non-dimension values.
            theme.resolveAttribute(android.R.attr.dialogCornerRadius, cornerSize, true);
            float dialogCornerRadius =
                    cornerSize.getDimension(b().getResources().getDisplayMetrics());

            if (cornerSize.type == TypedValue.TYPE_DIMENSION && dialogCornerRadius >= 0) {
                backgroundDrawable.c0(dialogCornerRadius);
            }
        }

        // Kept so that a() can pass the elevation to it and wrap it in the insets.
        this.backgroundDrawable = backgroundDrawable;
    }

    /**
     * A non-zero overlayThemeResId wins; 0 falls back to the app theme attribute, which itself
     * gives 0 when absent.
     */
    @StyleRes
    private static int resolveOverlayTheme(
            @NonNull Context context, @StyleRes int overlayThemeResId) {
        return overlayThemeResId == 0 ? resolveOverlayResId(context) : overlayThemeResId;
    }

    @NonNull
    private static Context wrapWithOverlay(@NonNull Context context) {
        int overlayThemeResId = resolveOverlayResId(context);
        Context originalContext = y1.a_2.d(context, null, defaultAttrRes, defaultStyleRes);
        // With no overlay in the app theme, the context from y1.a_2.d is returned unwrapped.
        if (overlayThemeResId == 0) {
            return originalContext;
        }

        return new d_2(originalContext, overlayThemeResId);
    }

    /**
     * Returns 0 when materialAlertDialogTheme does not resolve; otherwise returns the resolved
     * data, used as a style resource id.
     */
    private static int resolveOverlayResId(@NonNull Context context) {
        TypedValue theme = s1.b_2.a(context, themeAttrRes);

        if (theme == null) {
            return 0;
        }

        return theme.data;
    }

    @SuppressLint("RestrictedApi")
    @Override
    @NonNull
    public androidx.appcompat.app.c_2 a() {
        // The window background and the decor view touch listener are set after the dialog is
        // created, replacing whatever was there.
        androidx.appcompat.app.c_2 dialog = super.a();
        Window window = dialog.getWindow();
        View decorView = window.getDecorView();

        Drawable backgroundDrawable = this.backgroundDrawable;
        // The constructor always stores an i_2 here, so the elevation is always passed on.
        if (backgroundDrawable instanceof i_2) {
            float elevation = decorView.getElevation();
            ((i_2) backgroundDrawable).f0(elevation);
        }
        // The inset margins stay transparent, which is why the touch listener below needs the same
        // insets.
        window.setBackgroundDrawable(
                DialogUtils.createInsetDrawable(this.backgroundDrawable, backgroundInsets));

        // Uses the same backgroundInsets as the drawable, so taps on the transparent margin count
        // as outside the dialog.
        decorView.setOnTouchListener(new OutsideTouchListener(dialog, backgroundInsets));
        return dialog;
    }

    // Methods below are used to override the return type to make chaining easier

    @Override
    @NonNull
    public MaterialAlertDialogBuilder u(@Nullable CharSequence title) {
        // Each cast below throws ClassCastException if the superclass method returns anything
        // other than this builder.
        return (MaterialAlertDialogBuilder) super.u(title);
    }

    @Override
    @NonNull
    public MaterialAlertDialogBuilder v(int titleId) {
        return (MaterialAlertDialogBuilder) super.v(titleId);
    }

    @Override
    @NonNull
    public MaterialAlertDialogBuilder w(@Nullable View customTitleView) {
        return (MaterialAlertDialogBuilder) super.w(customTitleView);
    }

    /**
     * setMessage, setIconId, setCancelable, setCustomLayoutId and setNeutralButton are new
     * methods, not overrides, each wrapping a differently named superclass method.
     */
    @NonNull
    public MaterialAlertDialogBuilder setMessage(int messageId) {
        return (MaterialAlertDialogBuilder) super.h(messageId);
    }

    @Override
    @NonNull
    public MaterialAlertDialogBuilder i(@Nullable CharSequence message) {
        return (MaterialAlertDialogBuilder) super.i(message);
    }

    @Override
    @NonNull
    public MaterialAlertDialogBuilder g(@Nullable Drawable icon) {
        return (MaterialAlertDialogBuilder) super.g(icon);
    }

    @NonNull
    public MaterialAlertDialogBuilder setIconId(int iconId) {
        return (MaterialAlertDialogBuilder) super.f(iconId);
    }

    @NonNull
    public MaterialAlertDialogBuilder setCancelable(boolean cancelable) {
        return (MaterialAlertDialogBuilder) super.d(cancelable);
    }

    @Override
    @NonNull
    public MaterialAlertDialogBuilder n(@Nullable DialogInterface.OnDismissListener onDismissListener) {
        return (MaterialAlertDialogBuilder) super.n(onDismissListener);
    }

    @Override
    @NonNull
    public MaterialAlertDialogBuilder o(@Nullable DialogInterface.OnKeyListener onKeyListener) {
        return (MaterialAlertDialogBuilder) super.o(onKeyListener);
    }

    @Override
    @NonNull
    public MaterialAlertDialogBuilder c(
            @Nullable final ListAdapter adapter, @Nullable final DialogInterface.OnClickListener listener) {
        return (MaterialAlertDialogBuilder) super.c(adapter, listener);
    }

    @Override
    @NonNull
    public MaterialAlertDialogBuilder j(
            @Nullable CharSequence[] items,
            @Nullable boolean[] checkedItems,
            @Nullable DialogInterface.OnMultiChoiceClickListener listener) {
        return (MaterialAlertDialogBuilder) super.j(items, checkedItems, listener);
    }

    @Override
    @NonNull
    public MaterialAlertDialogBuilder s(
            @Nullable CharSequence[] items,
            int checkedItem,
            @Nullable final DialogInterface.OnClickListener listener) {
        return (MaterialAlertDialogBuilder) super.s(items, checkedItem, listener);
    }

    @Override
    @NonNull
    public MaterialAlertDialogBuilder r(
            @Nullable final ListAdapter adapter, final int checkedItem,
            @Nullable final DialogInterface.OnClickListener listener) {
        return (MaterialAlertDialogBuilder) super.r(adapter, checkedItem, listener);
    }

    @Override
    @NonNull
    public MaterialAlertDialogBuilder e(@Nullable View view) {
        return (MaterialAlertDialogBuilder) super.e(view);
    }

    @NonNull
    public MaterialAlertDialogBuilder setCustomLayoutId(int layoutResId) {
        return (MaterialAlertDialogBuilder) super.t(layoutResId);
    }

    @Override
    @NonNull
    public MaterialAlertDialogBuilder k(
            int textId, final DialogInterface.OnClickListener listener) {
        return (MaterialAlertDialogBuilder) super.k(textId, listener);
    }

    @Override
    @NonNull
    public MaterialAlertDialogBuilder l(
            CharSequence text, final DialogInterface.OnClickListener listener) {
        return (MaterialAlertDialogBuilder) super.l(text, listener);
    }

    @NonNull
    @Override
    public MaterialAlertDialogBuilder p(
            int textId, final DialogInterface.OnClickListener listener) {
        return (MaterialAlertDialogBuilder) super.p(textId, listener);
    }

    @NonNull
    @Override
    public MaterialAlertDialogBuilder q(
            CharSequence text, final DialogInterface.OnClickListener listener) {
        return (MaterialAlertDialogBuilder) super.q(text, listener);
    }

    @NonNull
    public MaterialAlertDialogBuilder setNeutralButton(
            CharSequence text, final DialogInterface.OnClickListener listener) {
        return (MaterialAlertDialogBuilder) super.m(text, listener);
    }
}
