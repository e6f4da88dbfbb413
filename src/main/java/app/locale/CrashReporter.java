/*
 * Reports errors to a remote endpoint through ReportClient, either from a crash handler or on
 * request. installCrashHandler wraps the current thread's handler in a CrashHandler. On a crash,
 * the CrashHandler sends the trace and cause chain, then ends the process, or passes the crash on
 * to the wrapped handler when nothing was sent. The static errorCount is shared. The crash handler
 * and reportException skip sending once it is positive, and sendReport ignores it. Every report
 * carries the same install id, held in the default shared preferences.
 */
package app.locale;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.StrictMode;

import androidx.preference.PreferenceManager;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;

public abstract class CrashReporter {

    /**
     * Number of reports counted so far; any value above zero blocks the crash handler and
     * reportException.
     */
    private static int errorCount;

    /**
     * Applies only to the thread that calls it. The instanceof check keeps a second call on the
     * same thread from wrapping the handler twice.
     */
    public static void installCrashHandler(Context context) {
        final Thread thread = Thread.currentThread();
        Thread.UncaughtExceptionHandler currentHandler = thread.getUncaughtExceptionHandler();
        if (!(currentHandler instanceof CrashHandler)) {
            currentHandler = new CrashHandler(context, currentHandler);
            thread.setUncaughtExceptionHandler(currentHandler);
        }
    }

    // random id, created once and kept in the preferences
    private static String getInstallId(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        long id;
        // The first call draws a SecureRandom long and saves it with apply(); later calls read it
        // back. toHexString prints it unsigned, so an id of -1 becomes ffffffffffffffff.
        if (!preferences.contains("briciola")) {
            id = (new SecureRandom()).nextLong();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("briciola", id);
            editor.apply();
        } else
            id = preferences.getLong("briciola", 0);
        // The result is always non-empty hex, so it can be sent as the uid parameter as it is.
        return Long.toHexString(id);
    }

    private static class CrashHandler implements Thread.UncaughtExceptionHandler {

        private final Thread.UncaughtExceptionHandler defaultHandler;
        private final String appVersion;
        /**
         * Computed once when the handler is made, so a process that outlives the limit still
         * reports.
         */
        private final boolean expired;
        private final String installId;

        CrashHandler(Context context, Thread.UncaughtExceptionHandler defaultHandler) {
            this.defaultHandler = defaultHandler;
            installId = getInstallId(context);
            PackageManager pm = context.getPackageManager();
            // Falls back to "<package>-unknown" when the package info lookup throws or returns
            // null; otherwise it becomes "<package>-<versionName>".
            String avrsion = context.getPackageName() + "-unknown";
            try {
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                if (pi != null)
                    avrsion = context.getPackageName() + "-" + pi.versionName;
            } catch (Exception unused) {
            }
            appVersion = avrsion;
            // the suffix after the version holds the build time in minutes, base 36
            long stampOffset = Long.valueOf("9.5.1-1jwz3".substring(6), 36);
            // Both values count whole minutes from the same origin, so their difference is the
            // build's age; the integer division drops any partial minute.
            long ts_min = (System.currentTimeMillis() - 1605916800000L) / 60000L;
            // no reports once the build is older than 259200 minutes
            expired = ts_min - stampOffset > 72 * 60 * 60;
        }

        private boolean reportCrash(Thread thread, Throwable exception) {
            String key;
            if (expired) return false;
            // errorCount is raised before sending, so even a failed send blocks all later reports
            // from this handler and from reportException.
            if (errorCount > 0) return false;
            errorCount++;
            try {
                // The policy permits network access on the crashing thread, since ReportClient is
                // called directly here rather than on a new thread; the policy built holds only
                // that permission.
                StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitNetwork().build());
            } catch (NoClassDefFoundError ignored) {
            }
            try {
                String lang = Locale.getDefault().getLanguage();
                StringBuilder message = new StringBuilder(exception.toString());
                StackTraceElement[] elems = exception.getStackTrace();
                Throwable cause = exception.getCause();
                // The outer exception contributes its full trace, with each frame prefixed by
                // "<br>at ".
                for (StackTraceElement elem : elems)
                    message.append("<br>at ").append(elem);
                // Each cause adds only its top frame. After this loop elems holds the innermost
                // cause's trace, so the key names where that cause was thrown. A cause with an
                // empty trace adds no frame.
                while (cause != null) {
                    elems = cause.getStackTrace();
                    message.append("<br>Caused by: ").append(cause);
                    if (elems.length > 0)
                        message.append("<br>at ").append(elems[0]);
                    cause = cause.getCause();
                }
                HashMap<String, String> params = new HashMap<>();
                final String excName = exception.getClass().getName();
                // The key joins the outer exception's class with the innermost cause's top frame,
                // for example "java.lang.IllegalStateException in a.B.c".
                if (elems.length > 0)
                    key = excName + " in " + elems[0].getClassName() + "." + elems[0].getMethodName();
                else
                    key = excName;
                // Parameter names are the ones the endpoint receives: key, msg, s (app version), l
                // (language) and uid (install id).
                params.put("key", key);
                params.put("msg", message.toString());
                params.put("s", appVersion);
                params.put("l", lang);
                params.put("uid", installId);
                (new ReportClient()).send("https://reports.example/error", params);
                return true;
            } catch (Exception ignored) {
            }
            return false;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable exception) {
            // After a sent report the process sleeps one second and exits with status 0, so the
            // wrapped handler never sees that crash.
            if (reportCrash(thread, exception)) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }
                System.exit(0);
            } else
                defaultHandler.uncaughtException(thread, exception);
        }
    }

    /**
     * Unlike the crash handler, this uses the version string the caller passes, leaves out the
     * cause chain, and keys on the class name only, with no method name.
     */
    public static void reportException(final Context context, final String version, final Throwable exception) {
        if (errorCount > 0) {
            return;
        }
        // The send runs on a new thread, so the caller is never blocked by network access.
        new Thread() {
            @Override
            public void run() {
                try {
                    String lang = Locale.getDefault().getLanguage();
                    StringBuilder message = new StringBuilder(exception.toString());
                    StackTraceElement[] elems = exception.getStackTrace();
                    for (StackTraceElement elem : elems)
                        message.append("<br>at ").append(elem);
                    HashMap<String, String> params = new HashMap<>();
                    final String excName = exception.getClass().getName();
                    if (elems.length > 0)
                        params.put("key", excName + " in " + elems[0].getClassName());
                    else
                        params.put("key", excName);
                    params.put("msg", message.toString());
                    params.put("s", version);
                    params.put("l", lang);
                    params.put("uid", getInstallId(context));
                    (new ReportClient()).send("https://reports.example/error", params);
                    // Reached only when send returns without throwing, so a failed send leaves
                    // later calls free to try again.
                    errorCount++;
                } catch (Exception ignored) {
                }
            }
        }.start();
    }

    /**
     * Sends on every call, without checking or raising errorCount; a stack trace is added only
     * when addTrace is set.
     */
    public static void sendReport(final Context context, final String appVersion, final String message, final boolean addTrace, final String key) {
        // Taken on the caller's thread, so the trace shows where the report comes from.
        final StackTraceElement[] stackTrace = (new Throwable()).getStackTrace();
        // The caller supplies both the key and the message text; nothing is derived from an
        // exception.
        new Thread() {
            @Override
            public void run() {
                StringBuilder msg = new StringBuilder(message);
                if (addTrace) {
                    // Frame 0 is sendReport itself, so it is left out.
                    for (int i = 1; i < stackTrace.length; i++)
                        msg.append("<br>at ").append(stackTrace[i]);
                }
                try {
                    String lang = Locale.getDefault().getLanguage();
                    HashMap<String, String> params = new HashMap<>();
                    params.put("key", key);
                    params.put("msg", msg.toString());
                    params.put("s", appVersion);
                    params.put("l", lang);
                    params.put("uid", getInstallId(context));
                    (new ReportClient()).send("https://reports.example/error", params);
                } catch (Exception ignored) {
                }
            }
        }.start();
    }
}
