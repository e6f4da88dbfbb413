package common;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONException;

import wellefen.pack.lang.en_US.R;

/**
 * Writes a host's backup JSON and reads it back: through a file in the backup folder (shared
 * through the FileProvider), a document created or chosen in the system pickers, or a file opened
 * from another app. Up to Android 10 the backup folder needs the storage permission; a file
 * operation asks for it first and runs once it is granted.
 */
public final class BackupHelper {
    private static final int PERMISSION_REQUEST = 41;

    private final Activity activity;
    private final BackupHost host;
    private final boolean compressed;
    private final File folder;
    /** The file operation waiting for the storage permission. */
    private Runnable pending;

    /**
     * @param compressed the backup is stored deflated
     * @param backupDir  folder of the backup files
     */
    public BackupHelper(Activity activity, BackupHost host, boolean compressed, String backupDir) {
        this.activity = activity;
        this.host = host;
        this.compressed = compressed;
        this.folder = new File(backupDir);
    }

    /**
     * Takes the result of a document launched by the host: 42 the created document to write,
     * 43 and 44 the chosen documents to restore.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null)
            return;
        if (requestCode == 42) {
            if (data.getData() != null)
                try (OutputStream out = activity.getContentResolver().openOutputStream(data.getData(), "wt")) {
                    write(out, data.getData().getLastPathSegment());
                } catch (IOException | JSONException | SecurityException e) {
                    failed(data.getData().getLastPathSegment(), e);
                }
        } else if (requestCode == 43 || requestCode == 44) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++)
                    openUri(clip.getItemAt(i).getUri());
            } else if (data.getData() != null)
                openUri(data.getData());
        }
    }

    /** Restores the backup in a document, e.g. one opened from a file manager. */
    public void openUri(Uri uri) {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            read(in, uri.getLastPathSegment());
        } catch (IOException | JSONException | SecurityException e) {
            failed(uri.getLastPathSegment(), e);
        }
    }

    /**
     * Lets the user create the document the backup is written to.
     *
     * @return false if there is no document picker
     */
    public boolean exportDocument(String name) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/octet-stream")
                .putExtra(Intent.EXTRA_TITLE, name);
        try {
            host.launchFile(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.d("BackupHelper", "no document creator", e);
            return false;
        }
    }

    /**
     * Writes the backup to {@code fileName} in the backup folder and offers to share it.
     *
     * @param authority FileProvider authority covering the backup folder
     * @param iconRes   the app icon; the share sheet shows the sending app with its own icon
     */
    public void shareFile(String fileName, String name, String authority, int iconRes) {
        withStorage(() -> {
            File file = new File(folder, fileName);
            try {
                if (!folder.isDirectory() && !folder.mkdirs())
                    throw new IOException("cannot create " + folder);
                write(new FileOutputStream(file), name);
                Intent send = new Intent(Intent.ACTION_SEND)
                        .setType("application/octet-stream")
                        .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, authority, file))
                        .putExtra(Intent.EXTRA_SUBJECT, name)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(Intent.createChooser(send, host.getAppTitle()));
            } catch (IOException | JSONException | IllegalArgumentException | ActivityNotFoundException e) {
                failed(name, e);
            }
        });
    }

    /** Restores the backup from {@code fileName} in the backup folder. */
    public void restoreFile(String fileName, String name) {
        withStorage(() -> {
            try {
                read(new FileInputStream(new File(folder, fileName)), name);
            } catch (IOException | JSONException e) {
                failed(name, e);
            }
        });
    }

    /** Lets the user choose the documents to restore in the system picker. */
    public void pickDocument(String mimeType, boolean multiple) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mimeType)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        if (!host.launchSafPicker(intent))
            failed(host.getAppTitle(), null);
    }

    /** Lets the user browse for a backup file to restore, e.g. with a file manager. */
    public void restoreBackup() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*");
        try {
            host.launchDocument(intent);
        } catch (ActivityNotFoundException e) {
            failed(host.getAppTitle(), e);
        }
    }

    /** @return true if the result answers this helper's permission request */
    public boolean handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST)
            return false;
        Runnable operation = pending;
        pending = null;
        if (operation != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            operation.run();
        else
            failed(host.getAppTitle(), null);
        return true;
    }

    private void withStorage(Runnable operation) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            pending = operation;
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST);
        } else
            operation.run();
    }

    private void write(OutputStream out, String name) throws IOException, JSONException {
        byte[] data = host.encodeBackup().getBytes(StandardCharsets.UTF_8);
        try (OutputStream os = compressed ? new DeflaterOutputStream(out) : out) {
            os.write(data);
        }
        Toast.makeText(activity, activity.getString(R.string.backup_saved, name), Toast.LENGTH_SHORT).show();
    }

    private void read(InputStream in, String name) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream is = compressed ? new InflaterInputStream(in) : in) {
            byte[] buffer = new byte[8192];
            for (int n; (n = is.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
        }
        boolean restored = host.importBackup(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        Toast.makeText(activity, activity.getString(restored ? R.string.backup_restored
                : R.string.backup_empty, name), Toast.LENGTH_SHORT).show();
    }

    private void failed(String name, Exception e) {
        Log.d("BackupHelper", "backup failed: " + name, e);
        Toast.makeText(activity, activity.getString(R.string.backup_failed, name), Toast.LENGTH_SHORT).show();
    }
}
