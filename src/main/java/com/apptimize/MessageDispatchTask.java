/*
 * Queues one Message so that running this task passes it to the session client's deliver method.
 */
package com.apptimize;

import android.os.Message;

class MessageDispatchTask extends Describable {
    final SessionClient client;
    final Message message;

    MessageDispatchTask(SessionClient client, Message message) {
        this.client = client;
        this.message = message;
    }

    @Override
    public void run() {
        this.client.deliver(this.message);
    }
}
