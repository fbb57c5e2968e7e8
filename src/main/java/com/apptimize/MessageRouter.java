package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The Handler behind the service's Messenger: hands each message from an app process to its ServiceConnector
 * (MessageSwitchTask), logging a failure instead of throwing it.
 */
final class MessageRouter extends Handler {
    final ServiceConnector target;

    /**
     * The looper decides which thread handles the messages.
     */
    MessageRouter(ServiceConnector target, Looper looper) {
        super(looper);
        this.target = target;
    }

    @Override
    public void handleMessage(Message message) {
        SafeRunner.run(ApptimizeService.TAG, new MessageSwitchTask(this, message));
    }

    /**
     * Static bridge that lets MessageSwitchTask reach Handler's own handleMessage, passing over
     * the override above.
     */
    static void dispatchToSuper(MessageRouter router, Message message) {
        router.superHandleMessage(message);
    }

    private void superHandleMessage(Message message) {
        super.handleMessage(message);
    }
}
