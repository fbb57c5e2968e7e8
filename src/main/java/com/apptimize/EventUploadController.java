package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

/**
 * Controls the storing of event records: stop, flushes, session ids, new records and the results of posted batches.
 */
interface EventUploadController {
    void stop();

    boolean isStopped();

    void flushAsync();

    void flushAll();

    /**
     * Called after every posted batch, even an empty or failed one, so a waiting flush can end.
     */
    void releaseLatch();

    void updateSessionId(String sessionId);

    void handleRecord(BaseBuilder<?, ?> record, RecordPriority priority);

    /**
     * Called only when the post returned a connection, with the batch it carried.
     */
    void handleResponse(List<JSONObject> records, HttpURLConnection connection);
}
