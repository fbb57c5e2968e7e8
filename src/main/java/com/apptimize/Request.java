package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

/**
 * An HTTP request that NetworkClient runs: its name for the log, its URL, an optional header value and body,
 * and the parser of its response.
 */
abstract class Request<T> {
    String name;
    String url;
    String headerValue;
    Object body;

    /**
     * Every failure, parse errors included, is reported as IOException.
     */
    abstract T parse(InputStream in) throws IOException;
}
