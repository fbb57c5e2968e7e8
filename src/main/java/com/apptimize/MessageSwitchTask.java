/*
 * Routes one Message to the router's target by its what code. Code 1 is a state change, 2
 * register, 3 replay change, 4 process start, 5 process pause and 6 SDK stop. Any other code goes
 * to the router's superclass dispatch.
 */
package com.apptimize;

import android.os.Message;

class MessageSwitchTask extends Describable {
    final MessageRouter owner;
    final Message message;

    MessageSwitchTask(MessageRouter owner, Message message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public void run() {
        int flag = ApptimizeController.callCount;
        // When callCount is 0, each case breaks after its own call; any other value falls through
        // every case below, ending in the superclass dispatch.
        switch (this.message.what) {
            case 1:
                this.owner.target.onStateChange(this.message);
                if (flag == 0) break;
            case 2:
                this.owner.target.onRegister(this.message);
                if (flag == 0) break;
            case 3:
                this.owner.target.onReplayChange(this.message);
                if (flag == 0) break;
            case 4:
                this.owner.target.onProcessStart(this.message);
                if (flag == 0) break;
            case 5:
                this.owner.target.onProcessPause(this.message);
                if (flag == 0) break;
            case 6:
                // This is the only case that does not pass the message on.
                this.owner.target.onSdkStop();
                if (flag == 0) break;
            default:
                MessageRouter.dispatchToSuper(this.owner, this.message);
        }
    }
}
