/*
 * Stores a Message and, when run, hands it to the session client's deliver method unchanged.
 */
package com.apptimize;

import android.os.Message;

class MessageRetryTask extends Describable {
    final SessionClient client;
    final Message message;

    MessageRetryTask(SessionClient client, Message message) {
        this.client = client;
        this.message = message;
    }

    @Override
    public void run() {
        this.client.deliver(this.message);
    }
}
