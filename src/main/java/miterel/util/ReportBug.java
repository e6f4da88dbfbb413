package miterel.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

public class ReportBug {

	/*
	 * Enables the uncaught exception monitor
	 * @param ctx - the application context
	 * @param uid - the user id
	 */
	public static void enableMonitor(final Context ctx, final String uid) {
		// Only the calling thread gets the handler; other threads keep theirs.
		Thread t = Thread.currentThread();
		Thread.UncaughtExceptionHandler h = t.getUncaughtExceptionHandler();
		// Checking the type first keeps a second call from wrapping the handler around itself,
		// which would chain two report attempts for one crash.
		if (!(h instanceof UncaughtHandler)) {
			t.setUncaughtExceptionHandler(new UncaughtHandler(ctx, uid, h));
		}
	}

	/*
	 * One exception is reported (all subsequent ones will be ignored)
	 * @param fetch - the web fetch object
	 * @param source - the source of the error (e.g. "package-version")
	 * @param ex - the exception to report
	 */
	private static int report_counter = 0;
	public static void reportException(final WebFetch fetch,
			final String source, final String uid, final Throwable ex) {
		if (report_counter > 0)
			return;
		// The fetch runs on its own thread because Android rejects network calls on the main
		// thread.
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					StringBuilder sb = new StringBuilder(ex.toString());
					StackTraceElement[] stk = ex.getStackTrace();
					for (int i = 0; i < stk.length; i++)
						sb.append("<br>at " + stk[i]);
					String l = Locale.getDefault().getLanguage();
					fetch.fetchURL("http://logger.example/android?type=error" + "&msg=" + URLEncoder.encode(sb.toString()) + "&s=" + source + "&l=" + l + "&uid=" + uid);
					// Counted only after the fetch returns without an exception, so a failed send
					// allows another try.
					report_counter++;
				} catch (Exception ee) {
				}	
			}
		};
		t.start();
	}
	/*
	 * One error is reported 
	 * @param fetch - the web fetch object
	 * @param source - the source of the error (e.g. "package-version")
	 * @param report - the report message
	 */
	public static void reportError(final WebFetch fetch,
			final String source, final String uid, final String report) {
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					String l = Locale.getDefault().getLanguage();
					fetch.fetchURL("http://logger.example/android?type=error" + "&msg=" + URLEncoder.encode(report) + "&s=" + source + "&l=" + l + "&uid=" + uid);
				} catch (Exception ee) {
				}	
			}
		};
		t.start();
	}

	private static class UncaughtHandler implements Thread.UncaughtExceptionHandler {

		public UncaughtHandler(Context ctx, String uid, Thread.UncaughtExceptionHandler old) {
			
			this.uid = uid;
			PackageManager pm = ctx.getPackageManager();
			String pName = ctx.getPackageName();
			// Fallback when the version lookup fails; for package "a.b" at version "1.2" this
			// becomes "a.b-1.2".
			source = pName + "-unknown";
			try {
				PackageInfo pinfo = pm.getPackageInfo(pName, 0);
				if (pinfo != null)
					source = pName + "-" + pinfo.versionName;
			} catch (Exception e1) {
			}

			oldHandler = old;
		}

		private String source, uid;
		private Thread.UncaughtExceptionHandler oldHandler;


		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			if (performUncaught(thread, ex)) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				// After a sent report the process exits with status 0, so the previous handler
				// never sees this exception.
				System.exit(0);
			} else {
				oldHandler.uncaughtException(thread, ex);
			}
		}

		/*
		 * perform the actual uncaught job
		 */
		private boolean performUncaught(Thread thread, Throwable ex) {
			// Errors, and any exception after the first report, go to the previous handler; the
			// counter is shared with reportException.
			if ((ex instanceof Error) || (report_counter > 0)) //to be handeled later
				return false;
			// Counted before posting, so a failed post still uses up the single report.
			report_counter++;
			try {
				String l = Locale.getDefault().getLanguage();
				StringBuilder report = new StringBuilder(ex.toString());
				StackTraceElement[] stace = ex.getStackTrace();
				Throwable cause = ex.getCause();
				for (int i = 0; i < stace.length; i++) {
					report.append("<br>at " + stace[i]);
				}
				// Only the top frame of each cause is appended, keeping the message short.
				while (cause != null) {
					stace = cause.getStackTrace();
					report.append("<br>Caused by: " + cause.toString());
					if (stace.length > 0)
						report.append("<br>at " + stace[0]);
					cause = cause.getCause();
				}
				HashMap<String, String> parameters = new HashMap<String, String>();
				parameters.put("type", "error");
				parameters.put("msg", report.toString());
				parameters.put("s", source);
				parameters.put("l", l);
				parameters.put("uid", uid);
				WebPush push = new WebPush();
				push.postData("http://logger.example/android", parameters);
				return true;
			} catch (Exception ee) { };
			return false;
		}


	}
}
