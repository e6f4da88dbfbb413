/*
 * Builds AppCompat alert dialogs with a Material theme overlay, a tinted shape background and
 * background insets. The constructor wraps the context with the overlay before the superclass sees
 * it. It then uses the resulting themed context to compute the insets through DialogUtils and to
 * build a MaterialShapeDrawable filled with backgroundTint or colorSurface, keeping both in
 * fields. create() copies the decor view's elevation onto that drawable, sets it, inset, as the
 * window background, and attaches an OutsideTouchListener built from the same insets. The
 * remaining setters only call the superclass and cast, so calls can be chained on this type.
 */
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
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

/**
 * Alert dialog builder that applies the Material dialog theme overlay, a tinted background
 * and background insets.
 */
public class MaterialAlertDialogBuilder extends AlertDialog.Builder {

    /**
     * Default attribute and style used for every read of the dialog style: insets, tint, shape and
     * the overlay wrap.
     */
    private static final int defaultStyleRes = R.style.MaterialAlertDialog_MaterialComponents;
    private static final int defaultAttrRes = androidx.appcompat.R.attr.alertDialogStyle;
    /**
     * Theme attribute whose value, if present, is the overlay style id applied to the dialog.
     */
    private static final int themeAttrRes = R.attr.materialAlertDialogTheme;

    /**
     * Computed once from the themed context; create() uses it both for the window background inset
     * and for the OutsideTouchListener bounds, so the drawn area and the touch area agree.
     */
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
        // A super call must come first, so the overlay is resolved in static helpers evaluated as
        // its arguments; the wrapped context always takes the app theme's overlay, while the theme
        // argument prefers a non-zero overlayThemeResId.
        super(
                wrapWithOverlay(context),
                resolveOverlayTheme(context, overlayThemeResId));

        // getContext() is the builder's context built from the two arguments above, so every
        // lookup below sees the overlay.
        Context themedContext = getContext();
        Resources.Theme theme = themedContext.getTheme();
        backgroundInsets = DialogUtils.getInsets(themedContext, defaultAttrRes, defaultStyleRes);

        // Fallback fill color; the class name goes into the error MaterialColors reports if
        // colorSurface cannot be resolved.
        int surfaceColor =
                MaterialColors.getColor(
                        themedContext,
                        R.attr.colorSurface,
                        getClass().getCanonicalName());

        TypedArray a =
                themedContext.obtainStyledAttributes(
                        null, R.styleable.MaterialAlertDialog, defaultAttrRes, defaultStyleRes);

        // A backgroundTint set in the dialog style overrides colorSurface.
        int backgroundColor =
                a.getColor(R.styleable.MaterialAlertDialog_backgroundTint, surfaceColor);
        a.recycle();

        // Shape appearance comes from the same default attribute and style, so corners follow the
        // dialog style unless the platform radius below replaces them.
        MaterialShapeDrawable backgroundDrawable = new MaterialShapeDrawable(themedContext, null, defaultAttrRes, defaultStyleRes);
        // Prepares the theme's elevation overlay color; the elevation that drives it is only set
        // in create().
        backgroundDrawable.initializeElevationOverlay(themedContext);
        backgroundDrawable.setFillColor(ColorStateList.valueOf(backgroundColor));

        // Use the platform dialog corner radius when it is a non-negative dimension.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            TypedValue cornerSize = new TypedValue();
            // resolveRefs true follows references, so the type checked below is that of the final
            // value.
            theme.resolveAttribute(android.R.attr.dialogCornerRadius, cornerSize, true);
            float dialogCornerRadius =
                    cornerSize.getDimension(getContext().getResources().getDisplayMetrics());

            // For 28dp at density 2.0, getDimension gives 56f and the corners become 56 px; any
            // other type, or a negative value, keeps the corners from the style.
            if (cornerSize.type == TypedValue.TYPE_DIMENSION && dialogCornerRadius >= 0) {
                backgroundDrawable.setCornerSize(dialogCornerRadius);
            }
        }

        // Kept so that create() can pass the elevation to it and wrap it in the insets.
        this.backgroundDrawable = backgroundDrawable;
    }

    @StyleRes
    private static int resolveOverlayTheme(
            @NonNull Context context, @StyleRes int overlayThemeResId) {
        // Zero means no explicit overlay, so the app theme's overlay is used; when the theme has
        // none either, 0 is returned and passed to super.
        return overlayThemeResId == 0 ? resolveOverlayResId(context) : overlayThemeResId;
    }

    @NonNull
    private static Context wrapWithOverlay(@NonNull Context context) {
        int overlayThemeResId = resolveOverlayResId(context);
        // The wrap is applied first, so the dialog overlay below is layered on top of whatever it
        // adds.
        Context originalContext = MaterialThemeOverlay.wrap(context, null, defaultAttrRes, defaultStyleRes);
        // With no overlay in the app theme, the context from MaterialThemeOverlay.wrap is returned unwrapped.
        if (overlayThemeResId == 0) {
            return originalContext;
        }

        // overlayThemeResId is applied on top of the wrapped context's theme.
        return new ContextThemeWrapper(originalContext, overlayThemeResId);
    }

    private static int resolveOverlayResId(@NonNull Context context) {
        // MaterialAttributes.resolve gives null when the theme lacks the attribute, which becomes
        // 0, meaning no overlay.
        TypedValue theme = MaterialAttributes.resolve(context, themeAttrRes);

        if (theme == null) {
            return 0;
        }

        // data holds the resolved style resource id.
        return theme.data;
    }

    @SuppressLint("RestrictedApi")
    @Override
    @NonNull
    public AlertDialog create() {
        // The window exists only once super.create() has run, so the background and the touch
        // listener are installed here, on every create() call, each time on the new dialog.
        AlertDialog dialog = super.create();
        Window window = dialog.getWindow();
        View decorView = window.getDecorView();

        Drawable backgroundDrawable = this.backgroundDrawable;
        // The constructor always stores a MaterialShapeDrawable here, so the elevation is always passed on.
        if (backgroundDrawable instanceof MaterialShapeDrawable) {
            // Read at create time so the elevation overlay tint matches the window's actual
            // elevation.
            float elevation = decorView.getElevation();
            ((MaterialShapeDrawable) backgroundDrawable).setElevation(elevation);
        }
        // The inset wrapper keeps the shape inside the margins and leaves the margins undrawn; the
        // listener below treats touches there as outside.
        window.setBackgroundDrawable(
                DialogUtils.createInsetDrawable(this.backgroundDrawable, backgroundInsets));

        // Any touch listener already on the decor view is replaced by this one.
        decorView.setOnTouchListener(new OutsideTouchListener(dialog, backgroundInsets));
        return dialog;
    }

    // Methods below are used to override the return type to make chaining easier

    @Override
    @NonNull
    public MaterialAlertDialogBuilder setTitle(@Nullable CharSequence title) {
        // Each setter returns the superclass result cast back; the cast holds because
        // AlertDialog.Builder setters return the builder itself.
        return (MaterialAlertDialogBuilder) super.setTitle(title);
    }

    @Override
    @NonNull
    public MaterialAlertDialogBuilder setTitle(int titleId) {
        return (MaterialAlertDialogBuilder) super.setTitle(titleId);
    }

    @Override
    @NonNull
    public MaterialAlertDialogBuilder setCustomTitle(@Nullable View customTitleView) {
        return (MaterialAlertDialogBuilder) super.setCustomTitle(customTitleView);
    }

    /**
     * setIconId and setCustomLayoutId are new methods, not overrides, each wrapping a differently
     * named superclass method.
     */
    @Override
    @NonNull
    public MaterialAlertDialogBuilder setMessage(int messageId) {
        return (MaterialAlertDialogBuilder) super.setMessage(messageId);
    }

    @Override
    @NonNull
    public MaterialAlertDialogBuilder setMessage(@Nullable CharSequence message) {
        return (MaterialAlertDialogBuilder) super.setMessage(message);
    }

    @Override
    @NonNull
    public MaterialAlertDialogBuilder setIcon(@Nullable Drawable icon) {
        return (MaterialAlertDialogBuilder) super.setIcon(icon);
    }

    @NonNull
    public MaterialAlertDialogBuilder setIconId(int iconId) {
        // Takes a drawable resource id and calls the superclass setIcon(int).
        return (MaterialAlertDialogBuilder) super.setIcon(iconId);
    }

    @Override
    @NonNull
    public MaterialAlertDialogBuilder setCancelable(boolean cancelable) {
        return (MaterialAlertDialogBuilder) super.setCancelable(cancelable);
    }

    @Override
    @NonNull
    public MaterialAlertDialogBuilder setOnDismissListener(@Nullable DialogInterface.OnDismissListener onDismissListener) {
        return (MaterialAlertDialogBuilder) super.setOnDismissListener(onDismissListener);
    }

    @Override
    @NonNull
    public MaterialAlertDialogBuilder setOnKeyListener(@Nullable DialogInterface.OnKeyListener onKeyListener) {
        return (MaterialAlertDialogBuilder) super.setOnKeyListener(onKeyListener);
    }

    @Override
    @NonNull
    public MaterialAlertDialogBuilder setAdapter(
            @Nullable final ListAdapter adapter, @Nullable final DialogInterface.OnClickListener listener) {
        return (MaterialAlertDialogBuilder) super.setAdapter(adapter, listener);
    }

    @Override
    @NonNull
    public MaterialAlertDialogBuilder setMultiChoiceItems(
            @Nullable CharSequence[] items,
            @Nullable boolean[] checkedItems,
            @Nullable DialogInterface.OnMultiChoiceClickListener listener) {
        return (MaterialAlertDialogBuilder) super.setMultiChoiceItems(items, checkedItems, listener);
    }

    @Override
    @NonNull
    public MaterialAlertDialogBuilder setSingleChoiceItems(
            @Nullable CharSequence[] items,
            int checkedItem,
            @Nullable final DialogInterface.OnClickListener listener) {
        return (MaterialAlertDialogBuilder) super.setSingleChoiceItems(items, checkedItem, listener);
    }

    @Override
    @NonNull
    public MaterialAlertDialogBuilder setSingleChoiceItems(
            @Nullable final ListAdapter adapter, final int checkedItem,
            @Nullable final DialogInterface.OnClickListener listener) {
        return (MaterialAlertDialogBuilder) super.setSingleChoiceItems(adapter, checkedItem, listener);
    }

    @Override
    @NonNull
    public MaterialAlertDialogBuilder setView(@Nullable View view) {
        return (MaterialAlertDialogBuilder) super.setView(view);
    }

    @NonNull
    public MaterialAlertDialogBuilder setCustomLayoutId(int layoutResId) {
        // Takes a layout resource id and calls the superclass setView(int), so the dialog inflates
        // the layout itself.
        return (MaterialAlertDialogBuilder) super.setView(layoutResId);
    }

    @Override
    @NonNull
    public MaterialAlertDialogBuilder setNegativeButton(
            int textId, final DialogInterface.OnClickListener listener) {
        return (MaterialAlertDialogBuilder) super.setNegativeButton(textId, listener);
    }

    @Override
    @NonNull
    public MaterialAlertDialogBuilder setNegativeButton(
            CharSequence text, final DialogInterface.OnClickListener listener) {
        return (MaterialAlertDialogBuilder) super.setNegativeButton(text, listener);
    }

    @NonNull
    @Override
    public MaterialAlertDialogBuilder setPositiveButton(
            int textId, final DialogInterface.OnClickListener listener) {
        return (MaterialAlertDialogBuilder) super.setPositiveButton(textId, listener);
    }

    @NonNull
    @Override
    public MaterialAlertDialogBuilder setPositiveButton(
            CharSequence text, final DialogInterface.OnClickListener listener) {
        return (MaterialAlertDialogBuilder) super.setPositiveButton(text, listener);
    }

    @Override
    @NonNull
    public MaterialAlertDialogBuilder setNeutralButton(
            CharSequence text, final DialogInterface.OnClickListener listener) {
        return (MaterialAlertDialogBuilder) super.setNeutralButton(text, listener);
    }
}
