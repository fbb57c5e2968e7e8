package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * POST request: sends its body to the URL and parses the JSON response with the client's settings.
 */
class PostJsonRequest extends Request<JSONObject> {
    final NetworkClient networkClient;

    PostJsonRequest(NetworkClient networkClient, String url, String body) {
        this.networkClient = networkClient;
        // The simple class name, used in the log.
        this.name = PostJsonRequest.class.getSimpleName();
        this.url = url;
        this.body = body;
    }

    @Override
    JSONObject parse(InputStream in) throws IOException {
        try {
            return networkClient.settings.parse(in);
        } catch (ApptimizeException e) {
            // Parse failures come out as IOException, so callers handle a single failure type.
            throw IoExceptionWrapper.wrap(e);
        }
    }
}
