/*
 * With the network up, it ensures the uploader's handler and applies the ID through
 * runApplySessionId. Otherwise the ID is deferred on the owner's connected object under a fixed
 * key.
 */
package com.apptimize;

/**
 * A Runnable to set the user ID
 */
class UserIdSetTask extends Describable {
    final EventUploader uploader;
    final String userId;

    private final static String userIdKey = "".intern();

    UserIdSetTask(final EventUploader uploader, final String userId) {
        this.uploader = uploader;
        this.userId = userId;
    }

    @Override
    public void run() {
        final INetworkStatusChecker netCheck = this.uploader.owner.environment.getNetworkStatusChecker();
        if (netCheck.isNetworkAvailable()) {
            EventUploader.runEnsureHandler(this.uploader);
            EventUploader.runApplySessionId(this.uploader, this.userId);
            // When shortCircuit is set, the ID falls through and is deferred as well, even after
            // being applied.
            if (!ControlFlags.shortCircuit) {
                return;
            }
        }
        this.uploader.owner.connected.deferUserId(userIdKey, this.userId);
    }
}
