/*
 * Forwards each SocketCallback event to the wrapped SocketConnection. Open events, text messages
 * and binary messages map one to one onto its handlers. A close schedules a reconnect, and a
 * failure is handled and then followed by a disconnect.
 */
package com.apptimize;

class FnCallbackAdapter implements SocketCallback {
    final SocketConnection socket;

    FnCallbackAdapter(SocketConnection socketConnection) {
        this.socket = socketConnection;
    }

    @Override // com.apptimize.SocketCallback
    public void onOpen() {
        this.socket.onOpened();
    }

    @Override // com.apptimize.SocketCallback
    public void onMessage(String message) {
        this.socket.handleTextMessage(message);
    }

    @Override // com.apptimize.SocketCallback
    public void onData(byte[] data) {
        this.socket.handleBinaryMessage(data);
    }

    @Override // com.apptimize.SocketCallback
    public void onClose(int code, String reason) {
        // The close code is dropped; only the reason reaches scheduleReconnect.
        this.socket.scheduleReconnect(reason);
    }

    @Override // com.apptimize.SocketCallback
    public void onFailure(Exception e) {
        this.socket.handleError(e);
        this.socket.disconnect();
    }
}
