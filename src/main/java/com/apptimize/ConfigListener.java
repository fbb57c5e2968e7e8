package com.apptimize;

/**
 * Sends the dashboard the current attribute keys each time the experiment manager's state has changed.
 */
class ConfigListener implements ExperimentChangeListener {
    final EventReportingClient owner;

    ConfigListener(EventReportingClient owner) {
        this.owner = owner;
    }

    @Override
    public void onChanged() {
        // Runs on every state change reported to this listener.
        owner.sendKeys();
    }
}
