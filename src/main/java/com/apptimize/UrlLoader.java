package com.apptimize;

/**
 * Task of a URL-set prefetch that loads the set of one URL and reports it to its callback.
 */
class UrlLoader extends Describable {
    /**
     * Log tag for this loader.
     */
    static final String TAG = UrlLoader.class.getSimpleName();

    final SyncListener listener;
    final String url;
    final FetchCallback callback;

    UrlLoader(SyncListener listener, String url, FetchCallback callback) {
        this.listener = listener;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Runs the fetch in the calling thread. The request reads the url, listener and callback
        // back from this loader.
        new UrlFetchRequest(this).run();
    }
}
