package com.apptimize;

import android.os.Message;
import android.os.Messenger;

/**
 * The service side of ApptimizeController: the Messenger that ApptimizeService hands to the app processes, the
 * messages of this process, and the checksum notices sent to every process.
 */
interface MessengerHolder {
    Messenger getMessenger();

    /**
     * Messages meant for this process come here.
     */
    void handleMessage(Message message);

    void sendMessage(Message message);

    void addTimer(String name, long checksum);
}
