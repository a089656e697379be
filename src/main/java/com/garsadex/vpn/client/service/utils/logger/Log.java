/*
 * Writes leveled log lines to logcat and to a rotating pair of files, and packs those files into a
 * zip. Every public logging method funnels into println, which filters by the static level, sends
 * the line to android.util.Log, then hands it to writeFile. writeFile appends a formatted line
 * under the class lock and then calls rotateIfFull. The file stream and context are static state
 * set by initLogFile, so until it runs, lines reach logcat only and exportTo writes an empty zip.
 * setLogLevel changes the in-memory level and persists it; getLogLevel reads the persisted value
 * back.
 */
package com.garsadex.vpn.client.service.utils.logger;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The client's log: every line goes to logcat and, once initLogFile has run, to AndroidClient.log
 * in the app's files directory (the file LogActivity exports and ShowLogActivity shows). When the
 * file grows past MAX_FILE_SIZE it becomes AndroidClient.old.log and a new file is started.
 * <p>
 * Levels: 1 debug, 2 info, 3 warn, 4 error. Lines below the current level are dropped; the level
 * is kept in the "Log" preferences (LogActivity's debug switch sets 1, the app's start sets 2).
 */
public class Log {

	public static final String LOG_FILE = "AndroidClient.log";
	public static final String OLD_LOG_FILE = "AndroidClient.old.log";

	public static final int DEBUG = 1;
	public static final int INFO = 2;
	public static final int WARN = 3;
	public static final int ERROR = 4;

	/**
	 * This is 2,097,152 bytes. The size is checked after each write, so the file can pass it by
	 * one line before it rotates.
	 */
	private static final long MAX_FILE_SIZE = 2 * 1024 * 1024;
	private static final String PREFS = "Log";
	private static final String KEY_LEVEL = "level";
	/**
	 * Indexed by priority 1 to 4; slot 0 is unused so that DEBUG maps to "D".
	 */
	private static final String[] LEVEL_NAMES = { "", "D", "I", "W", "E" };

	/** The current level; lines of a lower level are dropped. */
	public static int level = DEBUG;
	/**
	 * Set only by initLogFile. rotateIfFull and exportTo resolve both file paths through it.
	 */
	private static Context appContext = null;
	private static FileOutputStream logStream = null;
	/**
	 * SimpleDateFormat is not thread-safe; it is used only inside the synchronized writeFile.
	 */
	private static final SimpleDateFormat TIME_FORMAT =
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	/**
	 * Opens (appends to) the log file in the app's files directory.
	 */
	public static synchronized void initLogFile(Context context) throws FileNotFoundException {
		// Keeping the application context, when there is one, ties this static field to the
		// process rather than to the calling component.
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// Closing first means repeated calls do not leave an earlier stream open.
		closeStream();
		logStream = appContext.openFileOutput(LOG_FILE, Context.MODE_APPEND);
	}

	public static synchronized void setLogLevel(Context context, int newLevel) {
		level = newLevel;
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_LEVEL, newLevel).apply();
	}

	public static synchronized int getLogLevel(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// A stored value wins. With none stored, the in-memory level is returned, for example
		// DEBUG before any setLogLevel call.
		return sp.getInt(KEY_LEVEL, level);
	}

	/**
	 * Packs the current and the old log file into the zip file given.
	 */
	public static void exportTo(File zipFile) throws IOException {
		// Flushing under the lock puts the bytes written so far into the file before it is read
		// below.
		synchronized (Log.class) {
			if (logStream != null) {
				logStream.flush();
			}
		}
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			// The old file comes first, so entries run from oldest to newest; a file that does not
			// exist is skipped.
			for (String name : new String[] { OLD_LOG_FILE, LOG_FILE }) {
				File file = appContext == null ? null : appContext.getFileStreamPath(name);
				if (file == null || !file.exists()) {
					continue;
				}
				zip.putNextEntry(new ZipEntry(name));
				FileInputStream in = new FileInputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) > 0) {
						zip.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				zip.closeEntry();
			}
		} finally {
			zip.close();
		}
	}

	public static void d(String tag, String msg) {
		println(DEBUG, tag, msg, null);
	}

	public static void d(String tag, String msg, Throwable tr) {
		println(DEBUG, tag, msg, tr);
	}

	public static void debug(String tag, String msg) {
		println(DEBUG, tag, msg, null);
	}

	public static void debug(String tag, String msg, Throwable tr) {
		println(DEBUG, tag, msg, tr);
	}

	public static void i(String tag, String msg) {
		println(INFO, tag, msg, null);
	}

	public static void i(String tag, String msg, Throwable tr) {
		println(INFO, tag, msg, tr);
	}

	public static void info(String tag, String msg) {
		println(INFO, tag, msg, null);
	}

	public static void info(String tag, String msg, Throwable tr) {
		println(INFO, tag, msg, tr);
	}

	public static void w(String tag, String msg) {
		println(WARN, tag, msg, null);
	}

	public static void w(String tag, String msg, Throwable tr) {
		println(WARN, tag, msg, tr);
	}

	public static void warn(String tag, String msg) {
		println(WARN, tag, msg, null);
	}

	public static void warn(String tag, String msg, Throwable tr) {
		println(WARN, tag, msg, tr);
	}

	public static void e(String tag, String msg) {
		println(ERROR, tag, msg, null);
	}

	public static void e(String tag, String msg, Throwable tr) {
		println(ERROR, tag, msg, tr);
	}

	/**
	 * A call with a Throwable as its third argument picks the Throwable overload rather than this
	 * one, so it is not formatted.
	 */
	public static void e(String tag, String format, Object... args) {
		println(ERROR, tag, String.format(format, args), null);
	}

	public static void error(String tag, String msg) {
		println(ERROR, tag, msg, null);
	}

	public static void error(String tag, String msg, Throwable tr) {
		println(ERROR, tag, msg, tr);
	}

	public static void exception(String tag, String msg, Throwable tr) {
		println(ERROR, tag, msg, tr);
	}

	/** A step of a flow (login and cancel tasks); logged at debug level. */
	public static void c(String tag, String msg) {
		println(DEBUG, tag, msg, null);
	}

	/** Debug level. */
	public static void b(String tag, String msg) {
		println(DEBUG, tag, msg, null);
	}

	/** An unexpected case; logged at warn level. */
	public static void a(String tag, String msg) {
		println(WARN, tag, msg, null);
	}

	/** Warn level. */
	public static void log(String tag, String msg) {
		println(WARN, tag, msg, null);
	}

	/** Error level. */
	public static void write(String tag, String msg) {
		println(ERROR, tag, msg, null);
	}

	/**
	 * Logs at debug level the class, method and line that called it.
	 */
	public static void trace() {
		// Skips the stack walk when debug lines would be dropped anyway.
		if (level > DEBUG) {
			return;
		}
		StackTraceElement[] stack = new Throwable().getStackTrace();
		if (stack.length < 2) {
			return;
		}
		// stack[0] is trace itself, so stack[1] is its caller. For a class com.x.Foo the tag
		// becomes Foo; a name without a dot is kept whole, since lastIndexOf gives -1 and the
		// substring starts at 0.
		StackTraceElement caller = stack[1];
		String className = caller.getClassName();
		String tag = className.substring(className.lastIndexOf('.') + 1);
		println(DEBUG, tag, caller.getMethodName() + ":" + caller.getLineNumber(), null);
	}

	private static void println(int priority, String tag, String msg, Throwable tr) {
		// With level INFO (2), a DEBUG (1) line returns here, while WARN and ERROR pass.
		if (priority < level) {
			return;
		}
		// A null message is logged as empty text, both to logcat and to the file.
		if (msg == null) {
			msg = "";
		}
		switch (priority) {
		case DEBUG:
			android.util.Log.d(tag, msg, tr);
			break;
		case INFO:
			android.util.Log.i(tag, msg, tr);
			break;
		case WARN:
			android.util.Log.w(tag, msg, tr);
			break;
		// ERROR lands here.
		default:
			android.util.Log.e(tag, msg, tr);
			break;
		}
		writeFile(priority, tag, msg, tr);
	}

	private static synchronized void writeFile(int priority, String tag, String msg, Throwable tr) {
		// Before initLogFile runs, or after a reopen in rotateIfFull has thrown, lines go to
		// logcat only.
		if (logStream == null) {
			return;
		}
		StringBuilder line = new StringBuilder();
		// Gives the time followed by, for example, "W/Login(12): no reply", where 12 is the
		// writing thread's id.
		line.append(TIME_FORMAT.format(new Date())).append(' ')
				.append(LEVEL_NAMES[priority]).append('/').append(tag)
				.append('(').append(Thread.currentThread().getId()).append("): ")
				.append(msg).append('\n');
		if (tr != null) {
			StringWriter trace = new StringWriter();
			tr.printStackTrace(new PrintWriter(trace));
			line.append(trace);
		}
		try {
			logStream.write(line.toString().getBytes("UTF-8"));
			logStream.flush();
			// Rotation runs while this method still holds the class lock, so no other line is
			// written between the size check and the swap.
			rotateIfFull();
		} catch (IOException e) {
			// Write failures reach logcat only; callers never see them.
			android.util.Log.e("Log", "write log file fail", e);
		}
	}

	private static void rotateIfFull() throws IOException {
		File current = appContext.getFileStreamPath(LOG_FILE);
		// A file of exactly MAX_FILE_SIZE bytes rotates.
		if (current.length() < MAX_FILE_SIZE) {
			return;
		}
		// Closing before the rename keeps the stream from writing on into the renamed file.
		closeStream();
		File old = appContext.getFileStreamPath(OLD_LOG_FILE);
		// Only one old file is kept; the previous one is discarded.
		old.delete();
		current.renameTo(old);
		// The new file starts empty. If this open throws, logStream stays null and file logging
		// stops until initLogFile runs again.
		logStream = appContext.openFileOutput(LOG_FILE, Context.MODE_APPEND);
	}

	private static void closeStream() {
		if (logStream != null) {
			try {
				logStream.close();
			} catch (IOException e) {
			}
			// Nulled even when close fails, so writeFile treats the file as closed.
			logStream = null;
		}
	}
}
