package com.apptimize;

/**
 * The ProviderInterface that ProviderFactory hands out: nothing is left to do when it completes.
 */
class DefaultProvider implements ProviderInterface {
    /**
     * Does nothing.
     */
    @Override
    public void onComplete() {
    }
}
