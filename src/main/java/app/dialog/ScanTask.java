/*
 * Runs repeated dictionary check passes on a background thread while a modal progress dialog shows
 * how many words have been covered, then hands a result string to a listener. onPreExecute shows
 * the dialog and wires its cancel button to cancel(true). doInBackground loops until a pass yields
 * a result or the task is cancelled, and publishes a running count that onProgressUpdate forwards
 * to the bar. A finished run goes through onPostExecute, which dismisses the dialog before calling
 * the listener. A cancelled run goes through onCancelled, which reports null.
 */
package app.dialog;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.ui.dialog.MaterialAlertDialogBuilder;

import dictionary.Dictionary;
import dictionary.PosIndex;

import java.lang.ref.WeakReference;

import wellefen.pack.lang.en_US.R;

/**
 * AsyncTask for scanning the dictionary in a background thread,
 * showing the progress in a dialog.
 */
public final class ScanTask extends AsyncTask<String, Integer, String> {
    private ProgressDialog progressDialog;
    /**
     * Held weakly so the background work does not keep the activity alive. Each checkEntries call
     * and onPreExecute fetch it afresh.
     */
    private final WeakReference<FragmentActivity> activityRef;
    private final PosIndex dictionary;
    private final ScanResultListener callback;
    /**
     * Passed unchanged to every checkEntries call.
     */
    private final boolean fullScan;

    public ScanTask(FragmentActivity activity, PosIndex dictionary, boolean fullScan, ScanResultListener listener) {
        this.activityRef = new WeakReference<>(activity);
        this.dictionary = dictionary;
        this.callback = listener;
        this.fullScan = fullScan;
    }

    @Override
    protected String doInBackground(String... params) {
        long start = System.currentTimeMillis();
        int scanned = 0;

        try {
            String result;
            // Scans in chunks of 4096 words until checkEntries returns a non-null result or the task
            // is cancelled. Progress is cumulative: after three empty chunks it is 12288.
            do {
                result = Dictionary.checkEntries(activityRef.get(), dictionary, 4096, fullScan);
                if (result != null)
                    return "scan time=" + (System.currentTimeMillis() - start) + ", result=" + result;
                scanned += 4096;
                publishProgress(scanned);
            } while (!isCancelled());
        } catch (Exception e) {
            // Any exception ends the scan, and its message (possibly null) is delivered as the
            // result string.
            return e.getMessage();
        }
        // Reached only when the loop stops because of cancellation.
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog();
        // Back presses and outside touches cannot close the dialog, so its cancel button is the
        // only way to stop the scan from the dialog.
        progressDialog.setCancelable(false);
        // cancel(true) sets the flag that the loop tests after each chunk and may interrupt the
        // worker thread.
        progressDialog.setCancelListener( () -> cancel(true));
        progressDialog.show(activityRef.get().getSupportFragmentManager(), "progbar");
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        progressDialog.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        progressDialog.dismiss();
        callback.onResult(result);
    }

    /**
     * A cancelled scan reports null, on the UI thread like a finished one.
     */
    @Override
    protected void onCancelled() {
        callback.onResult(null);
    }

    public interface ScanResultListener {
        void onResult(String result);
    }

    public static class ProgressDialog extends AppCompatDialogFragment {
        ProgressBar progressBar;
        CancelListener cancelListener;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LayoutInflater inflater = requireActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.I, null, false);

            progressBar = view.findViewById(R.id.z0);
            // Progress climbs in steps of 4096 and can pass this maximum; ProgressBar clamps it to
            // the maximum.
            progressBar.setMax(Dictionary.getWordCount() - 1);
            return new MaterialAlertDialogBuilder(requireActivity())
                    .setView(view)
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                        // The listener is only set through setCancelListener, so a dialog without
                        // one just closes.
                        if (cancelListener != null)
                            cancelListener.onCancel();
                    }).create();
        }

        void setCancelListener(CancelListener cancelListener) {
            this.cancelListener = cancelListener;
        }

        void setProgress(int progress) {
            // Updates that arrive before onCreateDialog has built the bar are dropped.
            if (progressBar != null)
                progressBar.setProgress(progress);
        }
    }

    interface CancelListener {
        void onCancel();
    }
}
