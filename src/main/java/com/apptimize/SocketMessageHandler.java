package com.apptimize;

import org.json.JSONObject;

public interface SocketMessageHandler {
    void onSuccess(JSONObject response);

    void onFailure();

    void onCancel();
}
