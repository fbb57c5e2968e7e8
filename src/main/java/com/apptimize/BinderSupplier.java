/*
 * Yields the binder of the held service's messenger, read from that service each time get is
 * called.
 */
package com.apptimize;

import android.os.IBinder;

class BinderSupplier extends ValueSource<IBinder> {
    final ApptimizeService service;
    BinderSupplier(ApptimizeService svc) {
        service = svc;
    }
    @Override
    public IBinder get() {
        return service.messenger.getBinder();
    }
}
