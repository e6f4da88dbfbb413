/*
 * Sends every Material Slider value change, together with the stored owner and valueView, to
 * SliderOwner.handleSliderChange, unchanged.
 */
package app.locale;

import android.widget.TextView;

import com.google.android.material.slider.Slider;

public final class SliderChangeListener implements Slider.OnChangeListener {
    public final SliderOwner owner;
    public final TextView valueView;

    public SliderChangeListener(SliderOwner owner, TextView valueView) {
        this.owner = owner;
        this.valueView = valueView;
    }

    @Override
    public final void onValueChange(Slider slider, float value, boolean fromUser) {
        SliderOwner.handleSliderChange(this.owner, this.valueView, slider, value, fromUser);
    }
}
