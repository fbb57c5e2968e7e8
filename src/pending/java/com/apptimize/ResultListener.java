package com.apptimize;

public interface ResultListener {

    void onResult(ProcessingResult result);
}
