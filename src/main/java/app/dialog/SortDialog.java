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

    /**
     * These keys match the ones the apply button sends back under sort_key.
     */
    public static SortDialog newInstance(boolean alpha, boolean reverse) {
        SortDialog dialog = new SortDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("alpha_sort", alpha);
        bundle.putBoolean("reverse_sort", reverse);
        dialog.B1(bundle);
        return dialog;
    }

    @Override
    public int R1() {
        return R.style.a;
    }

    @Override
    public void onClick(View v) {
        if (v == cancelButton) {
            O1();
        } else if (v == applyButton) {
            Bundle bundle = new Bundle();
            // Alphabetical order is read from this radio button alone; the other button is only
            // its complement.
            bundle.putBoolean("alpha_sort", alphaSortButton.isChecked());
            bundle.putBoolean("reverse_sort", reverseSwitch.isChecked());
            K().g1("sort_key", bundle);
            O1();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.P, container);
        // These defaults apply only when there are no arguments. A Bundle that lacks a key returns
        // false from getBoolean.
        boolean alpha = true, reverse = true;
        if (r() != null) {
            alpha = r().getBoolean("alpha_sort");
            reverse = r().getBoolean("reverse_sort");
        }

        alphaSortButton = view.findViewById(R.id.b);
        alphaSortButton.setChecked(alpha);
        // The two radio buttons are set as complements, so exactly one sort order starts selected.
        RadioButton s2 = view.findViewById(R.id.Z0);
        s2.setChecked(!alpha);
        reverseSwitch = view.findViewById(R.id.H0);
        reverseSwitch.setChecked(reverse);

        Q1().setTitle(R.string.J0);
        applyButton = view.findViewById(R.id.y0);
        cancelButton = view.findViewById(R.id.n);
        applyButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        return view;
    }
}
