package com.apptimize;

/**
 * The network step of a UrlLoader: fetches its URL's string set and answers through a UrlSetCallback.
 */
class UrlFetchRequest extends Describable {
    final UrlLoader outer;

    UrlFetchRequest(UrlLoader outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // Only starts the fetch; the result comes back through UrlSetCallback, which is handed
        // this request.
        outer.listener.owner.networkClient.fetchStringSet(outer.url, new UrlSetCallback(this));
    }
}
