package com.apptimize;

/**
 * The app's class loader as the activity hooks see it: takes the event records forwarded to the hooks and the
 * objects of hooked calls (MethodCallbackAdapter), and traces those that belong to the app.
 */
final class ClassLoaderHost {
    private static final String TAG = ClassLoaderHost.class.getSimpleName();

    private final ClassLoader loader;

    ClassLoaderHost(ClassLoader loader) {
        this.loader = loader;
    }

    void forwardEvent(EventRecord record) {
        // The record is only traced and is not acted on.
        ApptimizeLog.verbose(TAG, record.kind + " " + record.name);
    }

    void handle(Object object) {
        // Classes are compared by identity, so null and objects from framework or other loaders
        // are skipped.
        if (object != null && object.getClass().getClassLoader() == loader) {
            ApptimizeLog.verbose(TAG, object.getClass().getName());
        }
    }
}
