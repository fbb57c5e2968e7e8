package com.apptimize;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server settings read from the app's properties; parses the server's JSON responses.
 */
class Settings {

    JSONObject parse(InputStream in) throws IOException, ApptimizeException {
        // The whole stream is read and decoded as UTF-8 before parsing.
        String text = new String(ArgumentChecks.readAll(in), StandardCharsets.UTF_8);
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            // Parse errors surface as ApptimizeException, keeping only the message.
            throw new ApptimizeException(e.getMessage());
        }
    }
}
