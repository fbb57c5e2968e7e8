/*
 * Handler on a given Looper that passes each incoming message, wrapped in a DisableMessageTask, to
 * SafeRunner under SessionClient's tag.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class MessageHandler extends Handler {
    final SessionClient client;

    MessageHandler(SessionClient sessionClient, Looper looper) {
        super(looper);
        this.client = sessionClient;
    }

    @Override
    public void handleMessage(Message message) {
        SafeRunner.run(SessionClient.TAG, new DisableMessageTask(this, message));
    }

    /**
     * Static route to the base Handler.handleMessage, bypassing the override above, through the
     * private superHandleMessage.
     */
    static void dispatchToSuper(MessageHandler handler, Message message) {
        handler.superHandleMessage(message);
    }

    private void superHandleMessage(Message message) {
        super.handleMessage(message);
    }
}
