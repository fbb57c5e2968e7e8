/*
 * Forwards one stored Message to the session client's deliver method when the task is run, with no
 * other work.
 */
package com.apptimize;

import android.os.Message;

class MessageForwardTask extends Describable {
    final SessionClient client;
    final Message message;

    MessageForwardTask(final SessionClient client, final Message message) {
        this.client = client;
        this.message = message;
    }

    @Override
    public void run() {
        this.client.deliver(this.message);
    }
}
