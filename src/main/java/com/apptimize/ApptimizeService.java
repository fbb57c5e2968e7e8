package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

/**
 * The SDK's Android Service: the app processes bind to it, and it hands them the Messenger of the service process's
 * ApptimizeController (its ServiceConnector).
 */
public class ApptimizeService extends Service {
    /**
     * The simple class name serves as the log tag passed to SafeRunner.
     */
    static final String TAG = ApptimizeService.class.getSimpleName();

    /**
     * Set in onCreate, which Android calls before any onBind.
     */
    Messenger messenger;

    @Override
    public void onCreate() {
        super.onCreate();
        messenger = SafeRunner.run(TAG, null, new MessengerValue(this), false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Goes through SafeRunner with the same tag and arguments as onCreate.
        return SafeRunner.run(TAG, null, new BinderSupplier(this), false);
    }
}
