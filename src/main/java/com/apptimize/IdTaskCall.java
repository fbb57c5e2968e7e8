package com.apptimize;

/**
 * The dispatcher-thread half of IdTask: sets the customer user id in the SDK.
 */
final class IdTaskCall extends Describable {
    final IdTask owner;

    IdTaskCall(IdTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Runs on the dispatcher. readyInternal is not checked for null here.
        Apptimize.readyInternal.setUserId(owner.id);
    }
}
