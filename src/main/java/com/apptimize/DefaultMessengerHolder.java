package com.apptimize;

import android.os.Message;
import android.os.Messenger;

/**
 * The MessengerHolder before ApptimizeController starts, and in a process other than the service's: there is no
 * service side here, so it has no Messenger and drops what it is handed.
 */
final class DefaultMessengerHolder implements MessengerHolder {
    @Override
    public Messenger getMessenger() {
        return null;
    }

    @Override
    public void handleMessage(Message message) {
    }

    /**
     * Messages and timers are dropped without error, so a caller gets no sign that nothing was
     * sent.
     */
    @Override
    public void sendMessage(Message message) {
    }

    @Override
    public void addTimer(String name, long checksum) {
    }
}
