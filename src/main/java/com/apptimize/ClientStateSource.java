package com.apptimize;

/**
 * Supplies the current client state that a config's URL sets are resolved against.
 */
interface ClientStateSource {
    ClientState current();
}
