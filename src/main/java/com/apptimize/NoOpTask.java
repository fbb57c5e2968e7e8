package com.apptimize;

/**
 * A task tied to an image loader whose run does nothing.
 */
class NoOpTask extends Describable
{
    NoOpTask(ImageLoader owner) {
        this.owner = owner;
    }

    @Override
    public void run() {}

    final ImageLoader owner;
}
