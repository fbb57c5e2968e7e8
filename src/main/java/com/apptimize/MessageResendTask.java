/*
 * Holds one Message and passes it again to the session client's deliver method once this task
 * runs.
 */
package com.apptimize;

import android.os.Message;

class MessageResendTask extends Describable {
    final SessionClient client;
    final Message message;

    MessageResendTask(SessionClient client, Message message) {
        this.client = client;
        this.message = message;
    }

    @Override
    public void run() {
        this.client.deliver(this.message);
    }
}
