/*
 * Builds an ActivityObserver from the application context and the other context's class loader,
 * then publishes it through the shared AtomicReference for other threads to read.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

final class ManagerInitTask extends Describable {
    final Context appCtx;
    final Context ctx;
    final AtomicReference managerReference;

    ManagerInitTask(Context appCtx, Context ctx, AtomicReference atomicReference) {
        this.appCtx = appCtx;
        this.ctx = ctx;
        this.managerReference = atomicReference;
    }

    @Override
    public void run() {
        // appCtx must be an Application, or this cast throws ClassCastException.
        this.managerReference.set(new ActivityObserver((Application)this.appCtx, this.ctx.getClassLoader()));
    }
}
