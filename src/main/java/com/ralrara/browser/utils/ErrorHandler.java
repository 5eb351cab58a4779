package com.ralrara.browser.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Default uncaught exception handler: each crash is saved as one report file in the app's files
 * ("crashlogs"), then handed on to the handler that was there before. On the next start Main reads
 * the reports with getCrashReport and clears them after offering to send them.
 */
public class ErrorHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = ErrorHandler.class.getName();
	private static final String CRASH_DIR = "crashlogs";
	private static final String REPORT_PREFIX = "crash_";

	private final File dir;
	private final Thread.UncaughtExceptionHandler previous;

	public ErrorHandler(Context context) {
		dir = new File(context.getFilesDir(), CRASH_DIR);
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// A recreated activity installs a new handler; chaining to the old one would save twice.
		if (current instanceof ErrorHandler) {
			current = ((ErrorHandler) current).previous;
		}
		previous = current;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			saveReport(thread, ex);
		} catch (Throwable t) {
			MLog.e(TAG, "could not save crash report", t);
		}
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		}
	}

	private void saveReport(Thread thread, Throwable ex) throws Exception {
		StringWriter text = new StringWriter();
		PrintWriter pw = new PrintWriter(text);
		pw.println("Time: " + new Date());
		pw.println("Thread: " + thread.getName());
		ex.printStackTrace(pw);
		pw.flush();

		dir.mkdirs();
		File report = new File(dir, REPORT_PREFIX + System.currentTimeMillis() + ".txt");
		FileOutputStream out = new FileOutputStream(report);
		try {
			out.write(text.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
		MLog.i(TAG, "crash report saved: ", report.getName());
	}

	/** The saved reports, oldest first; empty when there are none. */
	public ArrayList<String> getCrashReport() {
		ArrayList<String> reports = new ArrayList<String>();
		File[] files = dir.listFiles();
		if (files == null) {
			return reports;
		}
		Arrays.sort(files);
		for (File f : files) {
			if (f.getName().startsWith(REPORT_PREFIX)) {
				try {
					reports.add(read(f));
				} catch (Exception e) {
					MLog.e(TAG, "could not read crash report ", f.getName(), e);
				}
			}
		}
		return reports;
	}

	public void clearCrashLogs() {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.getName().startsWith(REPORT_PREFIX)) {
					f.delete();
				}
			}
		}
	}

	private static String read(File f) throws Exception {
		FileInputStream in = new FileInputStream(f);
		try {
			byte[] data = new byte[(int) f.length()];
			int off = 0;
			int n;
			while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
				off += n;
			}
			return new String(data, 0, off, "UTF-8");
		} finally {
			in.close();
		}
	}
}
