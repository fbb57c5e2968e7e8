package com.apptimize;

import org.json.JSONObject;

public interface JsonCallback2 {
    void onSuccess(JSONObject response);

    void onFailure();

    void onCancel();
}
