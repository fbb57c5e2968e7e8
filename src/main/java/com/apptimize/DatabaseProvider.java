package com.apptimize;

import android.content.Context;

/**
 * One SQLite database file of the SDK; opens it lazily and hands out its helper (sessions to read, editors to write).
 */
class DatabaseProvider {
    private final Context context;
    private final String name;
    private DatabaseHelper helper;

    DatabaseProvider(Context context, String name) {
        // Keeps the application context, so the provider does not keep an activity alive.
        this.context = context.getApplicationContext();
        this.name = name;
    }

    /**
     * synchronized so two threads never make two helpers for one file.
     */
    synchronized DatabaseHelper getHelper() {
        if (helper == null) {
            helper = new DatabaseHelper(context, name);
        }
        return helper;
    }
}
