package com.apptimize;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The MessengerHolder of the service process, the hub behind ApptimizeService: it keeps the registered app processes
 * (their SessionClients), passes each state change one of them sends on to the others to replay and verify, has the
 * state saved here, sends the checksum notices, lets one process at a time be the active one, and tells every
 * process to disable the SDK when it stops. The Bundle keys are SessionClient's.
 */
final class ServiceConnector implements MessengerHolder {
    private final ApptimizeController controller;
    private final MessageRouter router;
    private final Messenger messenger;
    /**
     * Kept in registration order, and messages go out in that order. Every access holds the lock
     * on this.
     */
    private final Map<Integer, Messenger> clients = new LinkedHashMap<Integer, Messenger>();
    /**
     * null while no process is active.
     */
    private Integer activePid = null;

    ServiceConnector(ApptimizeController controller, Context context, ErrorReporter host) {
        this.controller = controller;
        this.router = new MessageRouter(this, context.getMainLooper());
        this.messenger = new Messenger(router);
    }

    @Override
    public Messenger getMessenger() {
        return messenger;
    }

    /** A message of this process's own SessionClient, handled now. */
    @Override
    public void handleMessage(Message message) {
        router.handleMessage(message);
    }

    /** A message of this process's own SessionClient, queued behind those of the other processes. */
    @Override
    public void sendMessage(Message message) {
        router.sendMessage(message);
    }

    /** Tells every process the checksum of a state just saved, so that each reloads its copy and compares. */
    @Override
    public void addTimer(String name, long checksum) {
        Bundle data = new Bundle();
        data.putString(SessionClient.STRINGS[21], name);
        data.putLong(SessionClient.STRINGS[20], checksum);
        // No process is excluded, so the one that saved the state gets the notice too.
        sendToAll(1, data, null);
    }

    /** what 1: a change of a shared state made in one process; the others replay it, and the state is saved here. */
    void onStateChange(Message message) {
        Bundle data = message.getData();
        String name = data.getString(SessionClient.STRINGS[3]);
        // The incoming what 1 and what 3 messages use different keys; both are passed on as what 2
        // with forwardChange's own keys.
        forwardChange(name, data.getString(SessionClient.STRINGS[4]), data.getLong(SessionClient.STRINGS[1]),
                (Object[]) data.getSerializable(SessionClient.STRINGS[0]), data.getInt(SessionClient.STRINGS[2]));
        // Saved after the change is forwarded, so the other processes get it before the save.
        controller.getHandler(name).getSnapshot().flush();
    }

    /** what 2: a process registers the Messenger that the service's messages to it go to. */
    void onRegister(Message message) {
        int pid = message.getData().getInt(SessionClient.STRINGS[19]);
        synchronized (this) {
            // A process that registers again replaces its earlier Messenger.
            clients.put(pid, message.replyTo);
        }
        send(message.replyTo, obtain(4, null, 0));
    }

    /** what 3: a change of a shared state made in one process, for the others to replay only. */
    void onReplayChange(Message message) {
        Bundle data = message.getData();
        forwardChange(data.getString(SessionClient.STRINGS[15]), data.getString(SessionClient.STRINGS[14]),
                data.getLong(SessionClient.STRINGS[12]), (Object[]) data.getSerializable(SessionClient.STRINGS[13]),
                data.getInt(SessionClient.STRINGS[11]));
    }

    /** what 4: a process starts and becomes the active one; the one active before is told that it no longer is. */
    void onProcessStart(Message message) {
        Messenger previous = null;
        synchronized (this) {
            clients.put(message.arg1, message.replyTo);
            // activePid is unboxed here, so the pids are compared by value, not by identity.
            if (activePid != null && activePid != message.arg1) {
                previous = clients.get(activePid);
            }
            activePid = message.arg1;
        }
        // Messages are sent only after the lock is released.
        if (previous != null) {
            send(previous, obtain(3, null, 0));
        }
        // A process that starts while already active gets only this message and is not told that
        // it lost the active role.
        send(message.replyTo, obtain(3, null, 1));
    }

    /** what 5: a process pauses; if it was the active one, it is told that it no longer is. */
    void onProcessPause(Message message) {
        Messenger client = null;
        synchronized (this) {
            // Only the active process clears activePid; a pause from any other process changes
            // nothing.
            if (activePid != null && activePid == message.arg1) {
                activePid = null;
                client = clients.get(message.arg1);
            }
        }
        if (client != null) {
            send(client, obtain(3, null, 0));
        }
    }

    /** what 6: the SDK stops; every process is told to disable it. */
    void onSdkStop() {
        // Sent before the map is cleared, so every registered process gets the message.
        sendToAll(5, null, null);
        synchronized (this) {
            clients.clear();
            activePid = null;
        }
    }

    private void forwardChange(String name, String method, long checksum, Object[] args, int senderPid) {
        Bundle data = new Bundle();
        data.putString(SessionClient.STRINGS[9], name);
        data.putString(SessionClient.STRINGS[7], method);
        data.putLong(SessionClient.STRINGS[8], checksum);
        data.putSerializable(SessionClient.STRINGS[6], args);
        sendToAll(2, data, senderPid);
    }

    private void sendToAll(int what, Bundle data, Integer excludedPid) {
        Map<Integer, Messenger> targets;
        synchronized (this) {
            // A copy, so sends run without the lock and send may remove dead clients while the
            // loop runs.
            targets = new LinkedHashMap<Integer, Messenger>(clients);
        }
        for (Map.Entry<Integer, Messenger> client : targets.entrySet()) {
            // A null excludedPid equals no key, so every process gets the message.
            if (!client.getKey().equals(excludedPid)) {
                send(client.getValue(), obtain(what, data, 0));
            }
        }
    }

    private static Message obtain(int what, Bundle data, int arg1) {
        Message message = Message.obtain();
        message.what = what;
        message.arg1 = arg1;
        if (data != null) {
            // Each message gets its own copy, because one bundle goes out in many messages.
            message.setData(new Bundle(data));
        }
        return message;
    }

    private void send(Messenger client, Message message) {
        try {
            client.send(message);
        } catch (RemoteException e) {
            // the process is gone
            synchronized (this) {
                // Every entry with this Messenger is removed. activePid is left as it is; a later
                // lookup for it gives null, and no message is sent.
                clients.values().remove(client);
            }
            ApptimizeLog.warning(ApptimizeService.TAG, e.toString());
        }
    }
}
