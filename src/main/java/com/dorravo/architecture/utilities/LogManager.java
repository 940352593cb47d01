/*
 * Lazy singleton application log. Until a context is given, it runs at INFO with no log file. The
 * first non-null context sets the level from the settings and picks the file location. Each entry
 * at or above the level goes to logcat, is appended to the log file and, while the database is
 * open, is inserted into mm_mobile_log. The synchronized log method and the writing flag keep
 * entries from interleaving, and drop any entry raised while one is being written.
 */
package com.dorravo.architecture.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.dorravo.architecture.assistants.MetrixApplicationAssistant;
import com.dorravo.architecture.database.MetrixDatabaseManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

/**
 * The application log, at the level saved in the settings. Each entry goes to the log file in the
 * logs folder and, once the database is open, into mm_mobile_log.
 */
public class LogManager {

	public enum Level {
		DEBUG, INFO, WARN, ERROR
	}

	private static final String TAG = "LogManager";
	private static final String LOG_FILE = "log.txt";
	private static LogManager instance;

	private Context context;
	private Level level = Level.INFO;
	private File logFile;
	/**
	 * Set while an entry is being written; log is synchronized, so only a nested call on the same
	 * thread, e.g. from insertRow, sees it and is dropped instead of recursing.
	 */
	private boolean writing;

	private LogManager(Context context) {
		setContext(context);
	}

	/**
	 * Creating the manager without a context means entries reach only logcat and the database
	 * until a context is supplied.
	 */
	public static synchronized LogManager getInstance() {
		if (instance == null)
			instance = new LogManager(null);
		return instance;
	}

	public static synchronized LogManager getInstance(Context context) {
		LogManager manager = getInstance();
		// Only the first non-null context is applied; later contexts are ignored.
		if (manager.context == null && context != null)
			manager.setContext(context);
		return manager;
	}

	private void setContext(Context context) {
		if (context == null)
			return;
		// The application context is kept in preference to the given one, so no activity is held.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// The saved text must be exactly DEBUG, INFO, WARN or ERROR; otherwise Level.valueOf
		// throws IllegalArgumentException.
		level = Level.valueOf(SettingsHelper.getLogLevel(this.context));
		recreateInstance();
	}

	public void setLevel(Level level) {
		this.level = level;
	}

	/** Opens the log file again, e.g. once external storage may be written. */
	public void recreateInstance() {
		if (context == null)
			return;
		File dir = new File(Environment.getExternalStorageDirectory(), MetrixApplicationAssistant.getApplicationLogsDirectory());
		// If the external logs folder cannot be created, the internal files/logs folder is used;
		// the mkdirs below creates that fallback and its result is not checked.
		if (!dir.exists() && !dir.mkdirs())
			dir = new File(context.getFilesDir(), "logs");
		dir.mkdirs();
		logFile = new File(dir, LOG_FILE);
	}

	public void debug(String message) {
		log(Level.DEBUG, message);
	}

	public void info(String message) {
		log(Level.INFO, message);
	}

	public void warn(String message) {
		log(Level.WARN, message);
	}

	public void error(String message) {
		log(Level.ERROR, message);
	}

	public void error(Throwable throwable) {
		StringWriter trace = new StringWriter();
		throwable.printStackTrace(new PrintWriter(trace));
		log(Level.ERROR, trace.toString());
	}

	private synchronized void log(Level entryLevel, String message) {
		// Compares ordinals: at level WARN, DEBUG (0) and INFO (1) are dropped while WARN and
		// ERROR are kept.
		if (entryLevel.ordinal() < level.ordinal() || writing)
			return;
		if (message == null)
			message = "null";
		String source = callerClass();
		String date = MetrixDateTimeHelper.getCurrentDate(MetrixDateTimeHelper.DATE_TIME_FORMAT_WITH_SECONDS, true);
		// Logcat only gets ERROR or INFO priority, so DEBUG and WARN entries show up there as
		// INFO.
		Log.println(entryLevel == Level.ERROR ? Log.ERROR : Log.INFO, TAG, message);
		writing = true;
		try {
			if (logFile != null) {
				// The file is opened in append mode and closed after each entry.
				FileWriter out = new FileWriter(logFile, true);
				try {
					out.write(date + " " + entryLevel + " " + source + ": " + message + "\n");
				} finally {
					out.close();
				}
			}
			if (MetrixDatabaseManager.isOpen()) {
				ArrayList<DataField> fields = new ArrayList<DataField>();
				fields.add(new DataField("log_type", entryLevel.name()));
				fields.add(new DataField("log_date", date));
				fields.add(new DataField("class", source));
				// The title keeps the first 128 characters and the message the first 2000, e.g. a
				// 3000-character stack trace is stored as 2000.
				fields.add(new DataField("title", message.length() > 128 ? message.substring(0, 128) : message));
				fields.add(new DataField("message", message.length() > 2000 ? message.substring(0, 2000) : message));
				MetrixDatabaseManager.insertRow("mm_mobile_log", fields);
			}
		} catch (IOException e) {
			Log.e(TAG, "Cannot write the log file", e);
		} finally {
			writing = false;
		}
	}

	private static String callerClass() {
		// The top frames belong to LogManager itself, so the first other class is the code that
		// called debug, info, warn or error; an empty string is returned when there is none.
		for (StackTraceElement element : new Throwable().getStackTrace()) {
			if (!element.getClassName().equals(LogManager.class.getName()))
				return element.getClassName();
		}
		return "";
	}

	/** Mails the log file. */
	public void sendEmail(Activity activity) {
		StringBuilder text = new StringBuilder();
		if (logFile != null && logFile.exists()) {
			try {
				// The whole file is read as UTF-8 into the mail body; a missing file leaves the
				// body empty, and a read error is logged.
				text.append(new String(MetrixStringHelper.load(logFile.getPath()), "UTF-8"));
			} catch (IOException e) {
				error(e);
			}
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// The file name serves as both the subject and the chooser title.
		intent.putExtra(Intent.EXTRA_SUBJECT, LOG_FILE);
		intent.putExtra(Intent.EXTRA_TEXT, text.toString());
		activity.startActivity(Intent.createChooser(intent, LOG_FILE));
	}
}
