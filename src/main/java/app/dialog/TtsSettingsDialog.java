/*
 * Builds an alert dialog offering three choices: open the system text-to-speech settings screen,
 * ask the hosting activity to retry through RetryListener, or close without action. The host
 * activity must implement RetryListener, because the retry button casts requireActivity() to it.
 */
package app.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.ui.dialog.MaterialAlertDialogBuilder;

import wellefen.pack.lang.en_US.R;

public final class TtsSettingsDialog extends AppCompatDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FragmentActivity activity = getActivity();
        // With no attached activity the dialog falls back to the plain one from the superclass.
        if (activity != null) {
            Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.p);
            // Tints the icon gray by drawing the color through the drawable's own shape.
            drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);

            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            builder.setIcon(drawable)
                    .setTitle(getString(R.string.N0))
                    .setMessage(getString(R.string.M0))
                    .setPositiveButton(getString(R.string.O0), (dialog, which) -> {
                        try {
                            Intent intent = new Intent();
                            intent.setAction("com.android.settings.TTS_SETTINGS");
                            // FLAG_ACTIVITY_NEW_TASK starts the settings screen in its own task.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // Devices without that settings screen only log the failure, and the
                            // dialog closes as usual.
                            Log.d("TTS_Failure_DF", "TTS_SETTINGS not found");
                        }
                    }).setNegativeButton(getString(R.string.L0), (dialog, which) -> ((RetryListener) requireActivity()).onRetry())
                    .setNeutralButton(getString(android.R.string.cancel), (dialog, which) -> {
                    });
            return builder.create();
        }
        return super.onCreateDialog(savedInstanceState);
    }

    /** Implemented by the hosting activity. */
    public interface RetryListener {
        /**
         * Called on the hosting activity when the user picks the retry button.
         */
        void onRetry();
    }
}
