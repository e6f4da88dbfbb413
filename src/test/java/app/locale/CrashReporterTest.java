/*
 * Sends crash reports to a local ReportServer on a free port (0). Its URL goes into the report.url
 * system property for each test, and the old value is restored afterwards. The first test checks
 * the fields of one report and that a second exception is not sent. The second test installs the
 * crash handler and checks that it passes a crash on to the handler set before it, without sending
 * anything.
 */
package app.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.preference.PreferenceManager;

import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import report.ReportServer;

/** Reports go to the stand-in server of stubs/ through the report.url setting. */
@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    private ReportServer server;
    private String reportUrl;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = new ReportServer(0);
        // setProperty returns the previous value. It is kept so that stopServer can restore it, or
        // clear the property when it was unset.
        reportUrl = System.setProperty("report.url", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        if (reportUrl == null)
            System.clearProperty("report.url");
        else
            System.setProperty("report.url", reportUrl);
    }

    /**
     * Reports go out on threads whose class name starts with CrashReporter's. Joining each of
     * them, for at most 20 s, lets any sending finish before the server is checked.
     */
    private static void joinReporters() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getClass().getName().startsWith(CrashReporter.class.getName()))
                thread.join(20000);
    }

    @Test
    public void exceptionIsReportedWithItsFieldsOnlyOnce() throws Exception {
        CrashReporter.reportException(context, "wellefen.pack.lang.en_US-test", new IllegalStateException("boom"));
        Map<String, String> report = server.next(20000);
        // The key names the exception class and the class of the throwing frame, which is this
        // test class.
        assertEquals("java.lang.IllegalStateException in " + getClass().getName(), report.get("key"));
        assertTrue(report.get("msg").startsWith("java.lang.IllegalStateException: boom<br>at " + getClass().getName()));
        assertEquals("wellefen.pack.lang.en_US-test", report.get("s"));
        assertEquals(Locale.getDefault().getLanguage(), report.get("l"));
        // uid is the hex form of the long stored under "briciola" in the default preferences.
        long installId = PreferenceManager.getDefaultSharedPreferences(context).getLong("briciola", 0);
        assertEquals(Long.toHexString(installId), report.get("uid"));
        joinReporters();

        CrashReporter.reportException(context, "wellefen.pack.lang.en_US-test", new RuntimeException("again"));
        joinReporters();
        // After the first report, a further exception produces no request within 500 ms.
        assertNull(server.next(500));
    }

    @Test
    public void expiredBuildPassesCrashesOnUnsent() throws Exception {
        Thread thread = Thread.currentThread();
        Thread.UncaughtExceptionHandler before = thread.getUncaughtExceptionHandler();
        Throwable[] passedOn = new Throwable[1];
        // A recording handler is installed first, so installCrashHandler finds it as the previous
        // handler and the test can see what is passed on.
        thread.setUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
        try {
            CrashReporter.installCrashHandler(context);
            RuntimeException crash = new RuntimeException("crash");
            thread.getUncaughtExceptionHandler().uncaughtException(thread, crash);
            assertSame(crash, passedOn[0]);
            assertNull(server.next(500));
        } finally {
            // Restores the thread's own handler, so the test thread is left as it was found.
            thread.setUncaughtExceptionHandler(before);
        }
    }
}
