package common;

import android.content.Intent;

import org.json.JSONException;

/**
 * The activity a {@link BackupHelper} works for: it starts the document pickers with its own
 * result launchers and turns its data into the backup JSON and back.
 */
public interface BackupHost {
    /** Starts an open-document intent; its result goes to the helper with code 44. */
    void launchDocument(Intent intent);

    /** Starts a create-document intent; its result goes to the helper with code 42. */
    void launchFile(Intent intent);

    /**
     * Starts the system document picker; its result goes to the helper with code 43.
     *
     * @return false if no picker could be started
     */
    boolean launchSafPicker(Intent intent);

    /** @return the host's data as backup JSON */
    String encodeBackup() throws JSONException;

    /** @return true if the backup held data for this host */
    boolean importBackup(String data) throws JSONException;

    /** @return the title shown when a backup is shared */
    String getAppTitle();
}
