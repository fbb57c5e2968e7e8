package com.apptimize;

import java.net.HttpURLConnection;

public interface ResponseCallback<T> {
    void onStart();
    void onSuccess(final T response, final HttpURLConnection connection);
    void onFinish();
    void onCancel();
}
