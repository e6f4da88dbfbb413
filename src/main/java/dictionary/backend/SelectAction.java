/*
 * Preference list built from two parallel string arrays: codes are the stored values and actions
 * the visible labels, matched by index. A length mismatch is logged, and when filtering runs any
 * tail past the shorter array is dropped.
 */
package dictionary.backend;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;

import androidx.preference.ListPreference;

import java.util.ArrayList;

import wellefen.pack.lang.en_US.R;

import app.locale.AppUtils;

public final class SelectAction extends ListPreference {
    public SelectAction(Context context) {
        this(context, null);
    }

    public SelectAction(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = context.getResources();
        String[] codes = res.getStringArray(R.array.b);
        String[] actions = res.getStringArray(R.array.a);
        if (codes.length != actions.length)
            Log.e("SelectAction", "lengths of fab_codes and fab_actions are different, check definition of array strings");
        // The "camera" choice is removed unless AppUtils.isRtl reports true; with defaultLanguage
        // en_US, the "ru" test never matches.
        if (Constants.defaultLanguage.startsWith("ru") || !AppUtils.isRtl(context)) {
            ArrayList<String> outCodes = new ArrayList<>(Math.min(codes.length, actions.length));
            ArrayList<String> outActions = new ArrayList<>(Math.min(codes.length, actions.length));
            for (int i = 0; i < codes.length && i < actions.length; i++) {
                if (!codes[i].equals("camera")) {
                    outCodes.add(codes[i]);
                    outActions.add(actions[i]);
                }
            }
            codes = outCodes.toArray(new String[0]);
            actions = outActions.toArray(new String[0]);
        }
        setEntries(actions);
        setEntryValues(codes);
    }
}
