/*
 * Lets the user choose between two sort orders with a pair of radio buttons and toggle reversal
 * with a switch, then returns both choices as a "sort_key" fragment result. The arguments written
 * by newInstance use the same keys as the result bundle, so the caller can pass back the last
 * result's values to reopen the dialog in that state.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.SwitchCompat;

import wellefen.pack.lang.en_US.R;

/**
 * DialogFragment for choosing sort criteria.
 */

public final class SortDialog extends AppCompatDialogFragment implements View.OnClickListener {

    private RadioButton alphaSortButton;
    private SwitchCompat reverseSwitch;
    private Button applyButton;
    private Button cancelButton;

    public static SortDialog newInstance(boolean alpha, boolean reverse) {
        SortDialog dialog = new SortDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("alpha_sort", alpha);
        bundle.putBoolean("reverse_sort", reverse);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public int getTheme() {
        return R.style.a;
    }

    @Override
    public void onClick(View v) {
        if (v == cancelButton) {
            dismiss();
        } else if (v == applyButton) {
            Bundle bundle = new Bundle();
            // Only the first radio button is read; the other one's state is implied as its
            // opposite.
            bundle.putBoolean("alpha_sort", alphaSortButton.isChecked());
            bundle.putBoolean("reverse_sort", reverseSwitch.isChecked());
            getParentFragmentManager().setFragmentResult("sort_key", bundle);
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.P, container);
        // Both default to true only when there are no arguments at all. Arguments lacking a key
        // make getBoolean return false.
        boolean alpha = true, reverse = true;
        if (getArguments() != null) {
            alpha = getArguments().getBoolean("alpha_sort");
            reverse = getArguments().getBoolean("reverse_sort");
        }

        alphaSortButton = view.findViewById(R.id.b);
        alphaSortButton.setChecked(alpha);
        RadioButton dateSortButton = view.findViewById(R.id.Z0);
        // Both radio buttons are set explicitly so that exactly one starts checked.
        dateSortButton.setChecked(!alpha);
        reverseSwitch = view.findViewById(R.id.H0);
        reverseSwitch.setChecked(reverse);

        requireDialog().setTitle(R.string.J0);
        applyButton = view.findViewById(R.id.y0);
        cancelButton = view.findViewById(R.id.n);
        applyButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        return view;
    }
}
