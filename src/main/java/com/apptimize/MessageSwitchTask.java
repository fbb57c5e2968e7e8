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
        switch (this.message.what) {
            case 1:
                this.owner.target.onConnect(this.message);
                if (flag == 0) break;
            case 2:
                this.owner.target.onMessage(this.message);
                if (flag == 0) break;
            case 3:
                this.owner.target.onResult(this.message);
                if (flag == 0) break;
            case 4:
                this.owner.target.onError(this.message);
                if (flag == 0) break;
            case 5:
                this.owner.target.onUpdate(this.message);
                if (flag == 0) break;
            case 6:
                this.owner.target.onDisconnect();
                if (flag == 0) break;
            default:
                MessageRouter.dispatchToSuper(this.owner, this.message);
        }
    }
}
