/*
 * Handles one Message for the handler's client by its what code. Code 1 is a timer message, 2 a
 * result check, 4 ready, 3 a listener start or stop, and 5 marks the client closed and disables
 * Apptimize. Any other code goes to the handler's superclass dispatch.
 */
package com.apptimize;

import android.os.Message;

class DisableMessageTask extends Describable {
    final MessageHandler handler;
    final Message message;

    DisableMessageTask(final MessageHandler handler, final Message message) {
        this.handler = handler;
        this.message = message;
    }

    @Override
    public void run() {
        int flag = ApptimizeController.callCount;
        // When callCount is 0, each case breaks after its own action; any other value falls
        // through into the cases below.
        switch (this.message.what) {
            case 1:
                this.handler.client.onTimerMessage(this.message);
                if (flag == 0) break;
            case 2:
                this.handler.client.verifyResult(this.message);
                if (flag == 0) break;
            case 4:
                this.handler.client.onReady();
                if (flag == 0) break;
            case 3:
                if (this.handler.client.listener == null) break;
                // A nonzero arg1 means start and zero means stop; a null listener skips both.
                if (this.message.arg1 != 0) {
                    this.handler.client.listener.onStart();
                    if (flag == 0) break;
                }
                this.handler.client.listener.onStop();
                if (flag == 0) break;
            case 5:
                this.handler.client.closed = true;
                Apptimize.disable();
                if (flag == 0) break;
            default:
                MessageHandler.dispatchToSuper(this.handler, this.message);
        }
    }
}
