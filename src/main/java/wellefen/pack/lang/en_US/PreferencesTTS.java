/*
 * Hosts the speech settings screen and lets the system back up any setting change. The activity
 * applies a stored orientation and then, only on first creation, places PrefsFragment over the
 * whole content area. The fragment shows the speech language option only for the "en_US" default
 * language, opens SeekBarDialog for SeekBarPreference entries, and stays registered for preference
 * changes between onCreatePreferences and onDestroy.
 */
package wellefen.pack.lang.en_US;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import dictionary.backend.Constants;

import tools.SeekBarPreference;

import ui.SeekBarDialog;

public final class PreferencesTTS extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		//conditionally set screen orientation (used only when API level <= 28)
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
			String screenOrientation = prefs.getString("orientation", "standard");
			// A requested orientation can be refused with IllegalStateException, and the system
			// default is then kept.
			try {
				if(screenOrientation.equals("portrait"))
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				else if(screenOrientation.equals("landscape"))
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} catch(IllegalStateException ise) {
				//ignore this exception, using the default setting
			}
		}
		super.onCreate(savedInstanceState);

		// On recreation the fragment manager restores PrefsFragment, so it is added only the first
		// time.
		if(savedInstanceState == null) {
			getSupportFragmentManager()
					.beginTransaction()
					.replace(android.R.id.content, new PrefsFragment())
					.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		int id = item.getItemId();
		if(id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public static class PrefsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.a, rootKey);
			PreferenceScreen ps = getPreferenceScreen();
			// For any other default language the option is removed from the screen rather than
			// hidden.
			if(Constants.defaultLanguage.equals("en_US")) {
				Preference prefTtsLang = ps.findPreference("tts_language");
				prefTtsLang.setVisible(true);
			}
			else
				ps.removePreference(ps.findPreference("tts_language"));

			SharedPreferences psm = ps.getSharedPreferences();
			// Unregistered in onDestroy; shared preferences hold listeners weakly, so this
			// fragment must stay referenced while registered.
			psm.registerOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onDestroy() {
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			super.onDestroy();
		}

		/**
		 * Provide BackupManager with the information it needs to initiate the backup
		 */
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Skipped when the fragment is detached, since BackupManager needs a context.
			Activity activity = getActivity();
			if(activity != null) {
				BackupManager backupManager = new BackupManager(activity);
				backupManager.dataChanged(); //queue up a backup at a time convenient to the system
			}
		}

		/**
		 * Show the seek bar dialog for seek bar preferences
		 */
		@Override
		public void onDisplayPreferenceDialog(Preference preference){
			// try if the custom preference is requesting the custom dialog
			if(getParentFragmentManager().findFragmentByTag("SeekBarDialogPreference") != null) {
				return;
			}
			if(preference instanceof SeekBarPreference) {
				SeekBarDialog dialogFragment = SeekBarDialog.newInstance(preference.getKey());
				// The target fragment lets SeekBarDialog reach this screen's preferences when it
				// saves the chosen value.
				dialogFragment.setTargetFragment(PrefsFragment.this, 0);
				dialogFragment.show(getParentFragmentManager(), "SeekBarDialogPreference");
			}
			else {
				// let the preference superclass handle anything else
				super.onDisplayPreferenceDialog(preference);
			}
		}
	}

}
