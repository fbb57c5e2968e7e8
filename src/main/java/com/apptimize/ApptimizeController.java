/*
 * Coordinates the SDK's work inside one process. The constructor sets a no-op lock, a null event
 * transport and a default messenger holder. start() replaces them with a file lock in the app's
 * files directory, a session client that binds to the service, and a messenger holder chosen by
 * whether this is the service process. runInStore holds the lock around each storage operation and
 * sends lock I/O failures to the error reporter. Logging, messages, timers and lifecycle calls are
 * forwarded to whichever transport or holder is current, so calls made before start() go to the
 * constructor's objects.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ApptimizeController {
	private static final int[] STRING_KEY = {104, 111, 68, 8, 117};

	private static final String TAG = ApptimizeController.class.getSimpleName();

    private ErrorReporter host;
	Context context;
	private boolean started = false;

    private Map<String, SharedStateLink> handlers;

	private ProcessLock store;
	private ServiceLink eventTracker;
	private MessengerHolder messengerHolder;
	private boolean shutdownDone = false;

	public static int callCount;
	/**
	 * Decoded once when the class loads. By use, index 0 is the non-Application error, 1 the lock
	 * file name, 2 the lock failure message and 3 the wrong-process log message.
	 */
	private static final String[] strings = {decode(""), decode(""), decode(""), decode("")};
	/**
	 * These are static, so the first started instance's check answers for every later instance in
	 * the same process.
	 */
	private static boolean isServiceProcess = false;
	private static boolean serviceCheckDone = false;

	public ApptimizeController(ErrorReporter errorReporter) {
		host = errorReporter;
		store = new NoOpLock();
		handlers = new HashMap<String, SharedStateLink>();
		eventTracker = new NullEventTransport(this);
		messengerHolder = new DefaultMessengerHolder();
	}

	// XOR-decodes an obfuscated string literal.
	private static String decode(String encoded) {
		// Each character is XORed with a key entry chosen by its index mod 5, so character 5
		// reuses entry 0. The result is interned.
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			chars[index] = (char) (chars[index] ^ STRING_KEY[index % STRING_KEY.length]);
		}
		return new String(chars).intern();
	}

	/**
	 * Registering a second handler for the same type replaces the first, as HashMap.put does.
	 */
	public void registerHandler(String type, SharedStateLink handler) {
		handlers.put(type, handler);
	}

    /**
     * Initializes storage and event tracking.
     * Must be called with the Application Context.
     */
	public void start(Context context) {
        // Any context that is not the Application instance, such as an Activity, is rejected
        // before any state changes.
        if(!(context instanceof Application)) {
            throw new IllegalArgumentException(strings[0]);
        }

		this.context = context;
		// getFilesDir is the same for every process of the app, so all of them lock the same file.
		store = new PidLockFile(new File(context.getFilesDir(), strings[1]));
		// This must be set before isServiceProcess() on the next line; otherwise that method would
		// return true without checking.
		started = true;

		messengerHolder = isServiceProcess() ? new ServiceConnector(this, context, host) : new DefaultMessengerHolder();
		eventTracker = new SessionClient(this, context, host);
		eventTracker.bindService();
	}

	public Messenger getMessenger() {
		// Returns null until start() has run.
		return started ? messengerHolder.getMessenger() : null;
	}

	public boolean isStarted() {
		return started;
	}

	public boolean isServiceProcess() {
		// Before start() there is no context to inspect, so the answer is true.
		if (!started) return true;

		if (!serviceCheckDone) {
			// Compares the process name declared for ApptimizeService with the current process
			// name, then keeps the result for later calls.
			isServiceProcess = AppEnvironment.getServiceProcessName(context, ApptimizeService.class.getName()).equals(AppEnvironment.getCurrentProcessName(context));
            serviceCheckDone = true;
		}

		return isServiceProcess;
	}

	public void verifyProcess() {
		if (!isServiceProcess()) {
			ApptimizeLog.error(TAG, strings[3], new Exception());
			host.report(ErrorCode.NOT_SERVICE_PROCESS, new Exception());
		}
	}

	/**
	 * unlock runs in finally even when the operation throws. An IOException is logged and reported
	 * instead of being rethrown, while other exceptions propagate to the caller.
	 */
	public void runInStore(final Describable operation) {
		try {
			store.lock();
			try {
				operation.run();
			} finally {
				store.unlock();
			}
		} catch (IOException exception) {
			ApptimizeLog.error(TAG, strings[2], exception);
			host.report(ErrorCode.STORAGE_LOCK_FAILED, exception);
		}
	}

	public void logEvent(String eventType, String data, long time, Object[] keys) {
		eventTracker.logEvent(eventType, data, time, keys);
	}

	public void logTrace(String eventType, String data, long time, Object[] keys) {
		eventTracker.logMessage(eventType, data, time, keys);
	}

	void handleMessage(Message message) {
		messengerHolder.handleMessage(message);
	}

	public void sendMessage(Message message) {
		messengerHolder.sendMessage(message);
	}

	public void addTimer(String name, long delay) {
		// Timers requested before start() are dropped.
		if (started) {
			messengerHolder.addTimer(name, delay);
		}
	}

	public void setStateListener(StateListener listener) {
		eventTracker.setListener(listener);
	}

    public void startLink() {
        eventTracker.start();
    }

	public void pause() {
		eventTracker.pause();
	}

    public int getPid() {
        return eventTracker.getPid();
    }

	SharedStateLink getHandler(String targetName) {
		return handlers.get(targetName);
	}

	public void shutdown() {
		// The flag makes the tracker stop at most once, however many times shutdown is called.
		if (!shutdownDone) {
			shutdownDone = true;
			eventTracker.stop();
		}
	}
}
