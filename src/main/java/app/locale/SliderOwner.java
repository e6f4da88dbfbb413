package app.locale;

import android.widget.TextView;

import com.google.android.material.slider.Slider;

/**
 * Holds the value chosen on a slider; handleSliderChange keeps the owner and the value text in
 * step with the slider.
 */
public interface SliderOwner {
    void setValue(int value);

    /**
     * Shows the value as a percentage, e.g. 120 as "120%", and passes it to the owner.
     */
    static void handleSliderChange(SliderOwner owner, TextView valueView, Slider slider, float value, boolean fromUser) {
        int percent = Math.round(value);
        valueView.setText(percent + "%");
        owner.setValue(percent);
    }
}
