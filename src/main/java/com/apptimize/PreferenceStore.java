/*
 * Acts as a process-wide singleton that reads and writes booleans, longs and strings in a
 * SharedPreferences file named from a table entry plus the app's package name. Each read or write
 * runs as a task inside runLocked, which holds the current storage lock while the task runs. That
 * lock is a NoOpLock until openStorage swaps in a PidLockFile in the app's files directory. Writes
 * pass through runWithCallback, which wraps a PreferenceEdit in a PreferenceEditTask. The public
 * accessors are also synchronized on the instance.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StrictMode;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

public class PreferenceStore {
	private ProcessLock storage;
	private ConfigContext callbacks = null;

	private static final String TAG = PreferenceStore.class.getSimpleName();
	private static PreferenceStore instance = null;

	public static void init(ConfigContext callbacks) {
		// Only the first call creates the instance, and later calls keep the first callbacks.
		// getInstance returns null until init has run.
		if (instance == null) {
			instance = new PreferenceStore(callbacks);
		}
	}

	public static PreferenceStore getInstance() {
		return instance;
	}

	private PreferenceStore(ConfigContext callbacks) {
		this.callbacks = callbacks;
		this.storage = new NoOpLock();
	}

	final SharedPreferences getPrefs(Context context) {
		int mode = Context.MODE_PRIVATE;
		// MODE_MULTI_PROCESS is added only on API level 11 (HONEYCOMB) and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mode |= Context.MODE_MULTI_PROCESS;
		}

		// Disk reads are briefly allowed under StrictMode. The finally block restores the previous
		// policy even when getSharedPreferences throws.
		StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
		try {
			return context.getSharedPreferences(strings2[2] + context.getPackageName(), mode);
		} finally {
			StrictMode.setThreadPolicy(oldPolicy);
		}
	}

	public synchronized boolean getBoolean(Context context, final String key, boolean defaultValue) {
		// The application context is used so the task never holds on to an activity or other
		// short-lived context.
		final Context app = context.getApplicationContext();
		// The reference starts at the default, so if locking fails and the task never runs, the
		// default is returned.
		final AtomicReference<Boolean> ref = new AtomicReference<Boolean>(defaultValue);
		runLocked(new GetBooleanTask(this, ref, app, key, defaultValue));
		return ref.get();
	}

	public synchronized void putBoolean(Context context, final String key, final boolean value) {
		Context app = context.getApplicationContext();
		runWithCallback(app, new PutBooleanTask(this, key, value));
	}

	public synchronized long getLong(Context context, final String key, long defaultValue) {
		final Context app = context.getApplicationContext();
		final AtomicReference<Long> ref = new AtomicReference<Long>(defaultValue);
		runLocked(new GetLongTask(this, ref, app, key, defaultValue));
		return ref.get();
	}

	public synchronized void putLong(Context context, final String key, final long value) {
		Context app = context.getApplicationContext();
		runWithCallback(app, new PutLongTask(this, key, value));
	}

	public synchronized String getString(Context context, final String key, String defaultValue) {
		final Context app = context.getApplicationContext();
		final AtomicReference<String> ref = new AtomicReference<String>(defaultValue);
		runLocked(new GetStringTask(this, ref, app, key, defaultValue));
		return ref.get();
	}

	public synchronized void putString(Context context, final String key, final String value) {
		Context app = context.getApplicationContext();
		runWithCallback(app, new PutStringTask(this, key, value));
	}

	public synchronized void runWithCallback(Context context, PreferenceEdit callback) {
		Context app = context.getApplicationContext();
		runLocked(new PreferenceEditTask(this, app, callback));
	}

	public synchronized void clear(Context context) {
		final Context app = context.getApplicationContext();
		runWithCallback(app, new ClearTask(this));
	}

	public void openStorage(Context context) {
		// Disk writes are allowed only for building the lock file object, and the old policy is
		// restored afterwards. This method is not synchronized and simply replaces the lock used
		// by later calls.
		StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
		try {
			this.storage = new PidLockFile(new File(context.getFilesDir(), strings2[0]));
		} finally {
			StrictMode.setThreadPolicy(oldPolicy);
		}
	}

	private void runLocked(Describable task) {
		try {
			// The finally block releases the lock even if the task throws, and an unchecked
			// exception from the task still propagates. An IOException from lock or unlock is
			// logged and swallowed, so a failed write is silent and a failed read yields its
			// default.
			this.storage.lock();
			try {
				task.run();
			} finally {
				this.storage.unlock();
			}
		} catch (IOException e) {
			ApptimizeLog.error(this.TAG, strings2[1], e);
		}
	}

	/**
	 * Table entries: 0 is the lock file name, 1 is the log message for lock failures, and 2 is the
	 * preferences name prefix.
	 */
	private static final String[] strings2;

	// decodes the obfuscated string table
	static {
		// Uses the same five-key XOR cycle by index mod 5 as the other table, with its own keys,
		// over three entries.
		String[] encoded = new String[] {"", "", ""};
		String[] decoded = new String[3];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			int index = 0;
			while (index < chars.length) {
				int key;
				switch (index % 5) {
					case 0: {
						key = 38;
						break;
					}
					case 1: {
						key = 24;
						break;
					}
					case 2: {
						key = 29;
						break;
					}
					case 3: {
						key = 8;
						break;
					}
					default: {
						key = 2;
						break;
					}
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			}
			decoded[n] = new String(chars).intern();
		}
		strings2 = decoded;
	}

}
