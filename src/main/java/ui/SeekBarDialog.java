/*
 * Edits a SeekBarPreference in a dialog made of a centred value label above a Material slider that
 * runs from MIN to MAX in STEP steps. The slider's change listener gets this dialog and the label.
 * On binding, the slider starts at the preference's stored value. The field value holds whatever
 * was last passed to setValue, and that is the value offered to the preference when the dialog
 * closes.
 */
package ui;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceDialogFragmentCompat;

import app.locale.SliderChangeListener;
import app.locale.SliderOwner;

import com.google.android.material.slider.Slider;

import tools.SeekBarPreference;

/**
 * Dialog that edits a SeekBarPreference with a slider; the chosen value is saved on OK only.
 */
public class SeekBarDialog extends PreferenceDialogFragmentCompat implements SliderOwner {
    private Slider slider;
    private int value;

    /**
     * ARG_KEY is the argument PreferenceDialogFragmentCompat reads to find the preference that
     * getPreference returns.
     */
    public static SeekBarDialog newInstance(String key) {
        SeekBarDialog dialog = new SeekBarDialog();
        Bundle bundle = new Bundle(1);
        bundle.putString(ARG_KEY, key);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void setValue(int value) {
        this.value = value;
    }

    @Override
    protected View onCreateDialogView(Context context) {
        // Converts 24 dp to pixels. At density 2.0 this gives 48 px on the sides and 24 px on top.
        int padding = Math.round(24 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding / 2, padding, 0);
        TextView valueView = new TextView(context);
        valueView.setGravity(Gravity.CENTER_HORIZONTAL);
        slider = new Slider(context);
        slider.setValueFrom(SeekBarPreference.MIN);
        slider.setValueTo(SeekBarPreference.MAX);
        slider.setStepSize(SeekBarPreference.STEP);
        slider.addOnChangeListener(new SliderChangeListener(this, valueView));
        layout.addView(valueView);
        layout.addView(slider);
        return layout;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Set after the listener is added, so the value text shows at once.
        slider.setValue(((SeekBarPreference) getPreference()).getValue());
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        SeekBarPreference preference = (SeekBarPreference) getPreference();
        // A change listener that returns false vetoes the value, so the preference keeps its old
        // one.
        if (positiveResult && preference.callChangeListener(value))
            preference.setValue(value);
    }
}
