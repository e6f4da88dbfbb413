/*
 * Lets the user type a category name, prefilled when an existing name is passed in, and hands the
 * trimmed name to the parent fragment manager as a fragment result under "category_key".
 * newInstance stores the optional name in the arguments. onCreateView reads it back to fill the
 * field and pick the title. onClick handles both buttons: save checks the text and then posts the
 * result and dismisses, while cancel only dismisses.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDialogFragment;

import wellefen.pack.lang.en_US.R;

/**
 * DialogFragment for entering a category name, new or existing.
 */

public final class AddCategoryDialog extends AppCompatDialogFragment implements View.OnClickListener {

    private EditText editText;
    private Button saveButton;
    private Button cancelButton;

    public static AddCategoryDialog newInstance(String orig) {
        AddCategoryDialog dialog = new AddCategoryDialog();
        Bundle bundle = new Bundle();
        // A null name leaves the "category" key out, so onCreateView keeps the default title and
        // an empty field.
        if (orig != null)
            bundle.putString("category", orig);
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
        } else if (v == saveButton) {
            // Trimming turns whitespace-only input into an empty string. The regex also requires
            // one non-whitespace character, so "  a " becomes "a" and is accepted, while "   "
            // shows the error and the dialog stays open.
            String name = editText.getText().toString().trim();
            if (name.isEmpty() || !name.matches(".*\\S.*"))
                editText.setError(getString(R.string.M));
            else {
                Bundle bundle = new Bundle();
                bundle.putString("category", name);
                // The name is delivered under the same "category" key that newInstance uses for
                // the original name.
                getParentFragmentManager().setFragmentResult("category_key", bundle);
                dismiss();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.G, container);
        editText = view.findViewById(R.id.s0);
        int titleId = R.string.q0;
        if (getArguments() != null) {
            String original = getArguments().getString("category");
            if (original != null) {
                editText.setText(original);
                // Places the cursor after the prefilled text so typing continues at its end.
                editText.setSelection(original.length());
                // A different title resource is used only when an existing name was supplied.
                titleId = R.string.E0;
            }
        }

        requireDialog().setTitle(titleId);

        saveButton = view.findViewById(R.id.y0);
        cancelButton = view.findViewById(R.id.n);
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        return view;
    }
}
