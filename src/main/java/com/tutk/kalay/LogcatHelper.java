/*
 * Copies this process's logcat lines into a dated file in a Logcat directory, on external storage
 * when it is mounted and in the app's files directory otherwise. getInstance creates the single
 * helper, which picks the directory and records the process id. start runs a LogcatThread that
 * reads logcat output and appends the lines containing that id. stop tells the thread to end and
 * drops it, so the next start makes a new thread.
 */
package com.tutk.kalay;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogcatHelper {
	public static final String TAG = "LogcatHelper";
	/**
	 * Static and set by init; it is read when start creates a thread.
	 */
	private static String logDir;

	private static LogcatHelper instance = null;
	private LogcatThread logcatThread = null;
	private int pid;

	private LogcatHelper(Context context) {
		init(context);
		pid = android.os.Process.myPid();
	}

	public void init(Context context) {
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			logDir = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + File.separator + "Logcat";
		} else {
			logDir = context.getFilesDir().getAbsolutePath() + File.separator
					+ "Logcat";
		}
		File file = new File(logDir);
		if (!file.exists()) {
			file.mkdirs();
		}
		Log.i(TAG, "--init--"+file.exists());
	}

	/**
	 * The context is used only on the first call; later calls return the same helper and ignore
	 * their context.
	 */
	public static LogcatHelper getInstance(Context context) {
		if (instance == null) {
			instance = new LogcatHelper(context);
		}
		return instance;
	}

	public void start() {
		if (logcatThread == null) {
			logcatThread = new LogcatThread(String.valueOf(pid), logDir);
		}
		logcatThread.start();
		Log.i(TAG, "--start--");
	}

	public void stop() {
		if (logcatThread != null) {
			logcatThread.stopLogging();
			logcatThread = null;
		}
		Log.i(TAG, "--stop--");
	}

	private class LogcatThread extends Thread {
		private Process process;
		private BufferedReader reader = null;
		/**
		 * Volatile so that a write by stopLogging on another thread is seen by run. The loop
		 * checks it only after readLine returns, so stopping takes effect when the next line
		 * arrives.
		 */
		private volatile boolean running = true;
		String[] command = null;
		private FileOutputStream output = null;
		private String pidFilter;

		public LogcatThread(String pid, String logDir) {
			pidFilter = pid;
            try {
				// Opens "Logcat_yyyy-MM-dd.log" for appending, so a restart on the same day keeps
				// the earlier lines. If opening fails, output stays null and lines are read but
				// dropped.
				output = new FileOutputStream(new File(logDir,
						"Logcat_" + getFileName() + ".log"), true);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
			// exec runs no shell, so logcat is given as an argument list; the lines of this
			// process are picked in run().
			command = new String[] {"logcat"};
		}

		public void stopLogging() {
			running = false;
		}

		@Override
		public void run() {
			try {
				process = Runtime.getRuntime().exec(command);
				reader = new BufferedReader(new InputStreamReader(process
						.getInputStream()), 1024);
				String line = null;
				while (running && (line = reader.readLine()) != null) {
					if (!running) {
						break;
					}
					if (line.length() == 0) {
						continue;
					}
					// A line is kept when the pid string appears anywhere in its text; each kept
					// line is prefixed with the current time and two spaces.
					if (output != null && line.contains(pidFilter)) {
						output.write((getDateEN() + "  " + line + "\n")
								.getBytes());
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Destroying the logcat process ends its output; the reader and file are closed
				// whether the loop ended by stop, end of stream or an IOException.
				if (process != null) {
					process.destroy();
					process = null;
				}
				if (reader != null) {
					try {
						reader.close();
						reader = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (output != null) {
					try {
						output.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					output = null;
				}

			}
		}
	}

	public String getFileName() {
		// A new formatter is built on each call, and the default locale and time zone shape the
		// text.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date curDate = new Date(System.currentTimeMillis());
		return formatter.format(curDate);
	}

	public String getDateEN() {
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		return formatter.format(curDate);
	}

}
