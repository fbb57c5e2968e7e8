package com.apptimize;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

/**
 * SessionClient's connection to ApptimizeService: on connect it keeps the service's Messenger and registers the
 * client; on disconnect it resets the client so that the next message binds again.
 */
final class ConnectionListener implements ServiceConnection {
    final SessionClient client;

    ConnectionListener(SessionClient client) {
        this.client = client;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Set before registerClient() so the client holds the service's Messenger when it
        // registers.
        client.remote = new Messenger(service);
        client.registerClient();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Android calls this when the service's process is lost, not when the client unbinds.
        client.reset();
    }
}
