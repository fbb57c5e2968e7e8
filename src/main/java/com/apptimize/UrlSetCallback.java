/*
 * Receives the outcome of fetching a set of URLs for a UrlFetchRequest, logs it, and reports back
 * through the callback of the request's outer object. Only a successful response calls
 * onFetchComplete with the URL and the fetched set. Failure, not-modified and offline all call
 * onFetchFailed with the same URL. Log messages come from a string table decoded once when the
 * class loads.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.Set;

class UrlSetCallback implements ResponseCallback<Set<String>>
{
    final UrlFetchRequest owner;

    UrlSetCallback(UrlFetchRequest owner)
    {
        this.owner = owner;
    }

    @Override
    public void onSuccess(Set<String> urls, HttpURLConnection connection)
    {
        ApptimizeLog.infoForced(UrlLoader.TAG, lookupStrings[1]);
        // Calls toString on urls, so the set must not be null here.
        ApptimizeLog.debugForced(UrlLoader.TAG, lookupStrings[0] + owner.outer.url + lookupStrings[2] + urls.toString());
        owner.outer.callback.onFetchComplete(owner.outer.url, urls);
    }

    @Override
    public void onFailure()
    {
        ApptimizeLog.infoForced(UrlLoader.TAG, lookupStrings[5]);
        owner.outer.callback.onFetchFailed(owner.outer.url);
    }

    @Override
    public void onNotModified()
    {
        // A not-modified answer carries no URL set, so it is logged at error level and reported as
        // a failed fetch.
        ApptimizeLog.errorForced(UrlLoader.TAG, lookupStrings[4]);
        owner.outer.callback.onFetchFailed(owner.outer.url);
    }

    @Override
    public void onOffline()
    {
        // Unlike the other outcomes, the offline case uses the plain, non-forced info log.
        ApptimizeLog.info(UrlLoader.TAG, lookupStrings[3]);
        owner.outer.callback.onFetchFailed(owner.outer.url);
    }
    private static final String[] lookupStrings;
    static {
        String[] s = new String[6];
        // Each pass decodes one string, and the step counter routes it to a slot: step -1 fills
        // slot 0, steps 0 through 4 fill slots 1 through 5, and step 4 leaves the loop.
        int slot = 0; String encoded = ""; int step = -1;
        for (;;) {
            char[] cs = encoded.toCharArray();
            int length = cs.length;
            int pos = 0;
            // A one-character string decodes its first character before the length check
            boolean decodeNext = length == 1;
            for (;;) {
                if (decodeNext) {
                    int key;
                    // The XOR key cycles through five values by character position modulo 5, so
                    // the sixth character reuses the first key.
                    switch (pos % 5) {
                        case 0: key = 9; break;
                        case 1: key = 94; break;
                        case 2: key = 122; break;
                        case 3: key = 52; break;
                        default: key = 76; break;
                    }
                    cs[pos] = (char) (cs[pos] ^ key);
                    pos++;
                    decodeNext = false;
                    continue;
                }
                if (length <= pos)
                    break;
                decodeNext = true;
            }
            // Interning makes equal decoded strings share one instance.
            String decoded = new String(cs).intern();
            if (step == 0) {
                s[slot] = decoded; slot = 2; encoded = ""; step = 1;
            } else if (step == 1) {
                s[slot] = decoded; slot = 3; encoded = ""; step = 2;
            } else if (step == 2) {
                s[slot] = decoded; slot = 4; encoded = ""; step = 3;
            } else if (step == 3) {
                s[slot] = decoded; slot = 5; encoded = ""; step = 4;
            } else if (step == 4) {
                s[slot] = decoded;
                break;
            } else {
                s[slot] = decoded; slot = 1; encoded = ""; step = 0;
            }
        }
        lookupStrings = s;
    }
}
