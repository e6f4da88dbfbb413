package tools;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

/**
 * An integer preference in percent (such as the speech rate "tts_rate"), edited with a slider in
 * ui.SeekBarDialog. Values are kept between MIN and MAX, on multiples of STEP.
 */
public class SeekBarPreference extends DialogPreference {
    public static final int MIN = 50;
    public static final int MAX = 200;
    public static final int STEP = 10;
    private int value;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getValue() {
        return value;
    }

    /**
     * Stores the value, clamped to the range and rounded to a step: 123 becomes 120, 300 becomes
     * 200.
     */
    public void setValue(int newValue) {
        newValue = Math.max(MIN, Math.min(MAX, newValue));
        newValue = MIN + Math.round((newValue - MIN) / (float) STEP) * STEP;
        value = newValue;
        persistInt(newValue);
        setSummary(newValue + "%");
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 100);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        setValue(getPersistedInt(defaultValue instanceof Integer ? (Integer) defaultValue : 100));
    }
}
