package com.apptimize;

import org.json.JSONObject;

/**
 * EventReportingClient's side of the dashboard socket: runs each message as a command, hands the open link to
 * RemoteLogger, and holds events back again once the link has closed.
 */
class DashboardMessageHandler implements SocketMessageHandler {
    final EventReportingClient owner;

    DashboardMessageHandler(EventReportingClient owner) {
        this.owner = owner;
    }

    @Override
    public void onMessage(JSONObject response) {
        // Each message is handled with the owner's components as they are when it arrives.
        owner.processMessage(response, owner.components);
    }

    /** The link is open. */
    @Override
    public void onOpen() {
        RemoteLogger.setClient(owner.sender);
    }

    /** The link has closed. */
    @Override
    public void onClose() {
        // Only close turns sending off; onOpen does not turn it back on.
        owner.setSending(false);
    }
}
