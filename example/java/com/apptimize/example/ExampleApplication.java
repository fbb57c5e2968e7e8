package com.apptimize.example;

import android.app.Application;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeOptions;

/**
 * The example app's Application: it sets the SDK up with its app key when the app starts, as an app does.
 */
public class ExampleApplication extends Application {
    static final String APP_KEY = "example-app-key";

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity is created, so the activity's facade calls
        // come after setup.
        Apptimize.setup(this, APP_KEY, new ApptimizeOptions());
    }
}
