/*
 * Reports app events to a dashboard over a SocketConnection and reacts to the command messages the
 * dashboard sends back. Outgoing events from sendEvent and sendTiming go through enqueue. They
 * wait in a bounded EventQueue until a sending command sets the sending flag, and then drainQueue
 * passes them to sendPayload. Three flags gate connecting: closed, disabled and suspended. All
 * three must be clear before flush or tryFlush calls connect, and suspended starts true.
 * processMessage compares a message's command field against decoded table entries, and the first
 * match handles the message and returns.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventReportingClient {

    final String sdkKey;

    /**
     * Tag passed to every ApptimizeLog call in this class.
     */
    static final String logTag = EventReportingClient.class.getSimpleName();

    // Encoded string table, decoded once when the class is loaded.
    private static final String[] strings;

    static {
        // The array holds 69 entries and the highest index read below is 68, so entries must keep
        // their order and count or lookups shift or fail.
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
    }

    // XORs each character with a key that cycles every five positions.
    private static String decode(String encoded) {
        // toCharArray gives a fresh array, so the argument string is left as it was.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // Key depends only on position: index 7 gives 7 % 5 = 2, so key 25, and index 5 wraps
            // back to 121.
            switch (index % 5) {
                case 0:
                    key = 121;
                    break;
                case 1:
                    key = 92;
                    break;
                case 2:
                    key = 25;
                    break;
                case 3:
                    key = 35;
                    break;
                default:
                    key = 9;
                    break;
            }
            // The keys are below 128, so only the low bits of each char change and the high byte
            // is kept.
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interned, so equal decoded entries share one instance.
        return new String(chars).intern();
    }

    final String userId;
    final String environment;
    /**
     * The message handler given to the connection is bound to this client.
     */
    final SocketConnection sender;
    ConfigContext components;
    /**
     * Set without synchronization and may be null; every use in processMessage checks it first.
     */
    JsonListener handler;
    final private ExperimentManager experimentManager;
    private final MetadataSync sessionTracker;

    /**
     * Holds events built before the sending command arrives; created with capacity argument 10.
     */
    private final EventQueue<JSONObject> queue = new EventQueue<>(10);

    private boolean sending = false;
    /**
     * Starts true, so nothing connects until setSuspended(false) is called.
     */
    private boolean suspended = true;
    private boolean disabled;
    /**
     * Only ever set to true, so after close neither flush nor tryFlush connects again.
     */
    private boolean closed = false;

    public EventReportingClient(
            String sdkKey,
            String environment,
            String userId,
            String url,
            TransportFactory protocolSettings,
            ExperimentManager experimentManager,
            MetadataSync sessionTracker,
            ConfigContext components,
            boolean disabled)

    {
        this.sdkKey = sdkKey;
        this.environment = environment;
        this.userId = userId;

        sender = new SocketConnection(url,
                protocolSettings,
                new DashboardMessageHandler(this),
                components);

        this.experimentManager = experimentManager;
        this.sessionTracker = sessionTracker;
        this.components = components;
        this.disabled = disabled;

        // Registered last, after every field has been assigned.
        experimentManager.addListener(new ConfigListener(this));

    }

    /**
     * Public form of tryFlush, with the same three checks before connecting.
     */
    synchronized public void flush() {
        if (closed) return;
        if (disabled) return;
        if (!suspended) sender.connect();
    }

    /**
     * Synchronized together with getSending, so a flag set on the connection's thread is seen by
     * callers of enqueue.
     */
    synchronized void setSending(boolean sending)
    {
        this.sending = sending;
    }

    private synchronized boolean getSending()
    {
        return sending;
    }

    /**
     * Hands the listener a DashboardSuspender bound to this client right away, on the caller's
     * thread.
     */
    public void subscribe(ResultListener listener) {
        listener.onResult(new DashboardSuspender(this));
    }

    public void setHandler(JsonListener handler) {
        this.handler = handler;
    }

    /**
     * There is no early return on an unchanged value, so repeated suspends call shutdown each
     * time. Resuming goes through tryFlush, so a closed or disabled client still stays
     * unconnected.
     */
    synchronized void setSuspended(boolean suspended) {
        this.suspended = suspended;

        if (suspended) {
            shutdownSender();
            return;
        }

        tryFlush();
    }

    /**
     * Unchanged values return early, so the sender is not shut down or reconnected twice.
     */
    synchronized public void setDisabled(boolean disabled) {
        if (this.disabled == disabled) return;
        this.disabled = disabled;

        if (disabled) {
            shutdownSender();
            return;
        }

        tryFlush();
    }

    synchronized public void close() {
        closed = true;
        shutdownSender();
    }

    /**
     * Not synchronized itself, but every caller shown holds the instance lock.
     */
    private void shutdownSender() {
      sender.shutdown();
    }

    synchronized private void tryFlush() {
        if (closed) return;
        if (disabled) return;
        if (suspended) return;

        sender.connect();
    }

    /**
     * Any command not matched below falls through to the end, where it is logged and the
     * connection is dropped.
     */
    public void processMessage(final JSONObject object, ConfigContext components) {
        String command = object.optString(strings[43]);
        if (command == null) {
            ApptimizeLog.error(logTag, strings[53]);
            sender.disconnect();
            return;
        }

        // Flushes experiments before onComplete, so the handler sees the flushed state.
        if (command.equals(strings[37])) {
            experimentManager.flush();
            if (handler != null) {
                handler.onComplete();
            }
            return;
        }

        if (command.equals(strings[52])) {
            logResponse(object);
            return;
        }

        if (command.equals(strings[56])) {
            notImplemented(object);
            return;
        }

        if (command.equals(strings[65])) {
            reset();
            return;
        }

        // Matched and deliberately left without any action.
        if (command.equals(strings[50])) {
            return;
        }

        if (command.equals(strings[46])) {
            sessionTracker.startNewSession();
            return;
        }

        if (command.equals(strings[54])) {
            if (handler != null) handler.onDataLoaded(object);
            else ApptimizeLog.debug(logTag, strings[35]);
            return;
        }

        if (command.equals(strings[40])) {
            if (handler != null) handler.onDataSaved(object);
            else ApptimizeLog.debug(logTag, strings[59]);
            return;
        }

        if (command.equals(strings[64])) {
            if (handler != null) handler.onDataUpdated(object);
            else ApptimizeLog.debug(logTag, strings[66]);
            return;
        }

        if (command.equals(strings[57])) {
            if (handler != null) handler.onDataReceived(object);
            else ApptimizeLog.debug(logTag, strings[67]);
            return;
        }

        // On failure the handler gets onDataFailed and then onComplete as well, so completion is
        // signalled either way.
        if (command.equals(strings[51])) {
            if (handler != null) {
                handler.onDataFailed(object);
                handler.onComplete();
            } else {
                ApptimizeLog.debug(logTag, strings[68]);
            }
            return;
        }

        // The flag is set before draining, so an enqueue racing with this sends directly instead
        // of adding to the queue. Pending remote log lines are flushed first.
        if (command.equals(strings[62])) {
            setSending(true);
            RemoteLogger.flushPending();
            drainQueue();
            return;
        }

        if (command.equals(strings[55])) {
            if (handler != null) handler.onDataCleared(object);
            else ApptimizeLog.debug(logTag, strings[41]);
            return;
        }

        // Parses the nested config, installs it, then reports the results with a ClientState built
        // from the manager's current values, ConfigOptions.DEFAULT and -1. Parse failures are
        // logged locally and the connection stays open.
        if (command.equals(strings[60])) {
            try {
                ExperimentConfig experimentConfig = parseConfig(object.getJSONObject(strings[58]), components);
                experimentManager.setExperiments(experimentConfig);
                sendExperimentUpdates(experimentConfig.collectResults(),
                        new ClientState(experimentManager.getAttributeSource(),
                                experimentManager.getUserAttributes(),
                                experimentManager.getDeviceAttributes(),
                                experimentManager.getFeatureFlags(),
                                experimentManager.getAttributeSets(),
                                experimentManager.getExperimentGroups(),
                                ConfigOptions.DEFAULT,
                                -1));

                return;
            } catch (ApiException e) {
                ApptimizeLog.warningLocal(logTag, strings[47], e);
                return;
            } catch (JSONException e) {
                ApptimizeLog.warningLocal(logTag, strings[45], e);
                return;
            }
        }

        if (command.equals(strings[44])) {
            sendKeys();
            return;
        }

        // Code 8 closes the client for good and logs an error. The sender URL is appended only
        // when it differs from the entry at strings[38]. Other codes are logged and only
        // disconnect.
        if (command.equals(strings[61])) {
            if (object.optInt(strings[42]) == 8) {
                close();
                String clientUrl = "";
                if (!strings[38].equals(sender.getUrl())) {
                    clientUrl = strings[49] + sender.getUrl();
                }
                ApptimizeLog.errorLocal(logTag, strings[63] + clientUrl + strings[48]);
                return;
            }

            ApptimizeLog.warningForcedLocal(logTag, strings[36] + object);
            sender.disconnect();
            return;
        }

        ApptimizeLog.warningForcedLocal(logTag, strings[39] + object);
        sender.disconnect();
    }

    public boolean isInitialized() {
        return sender.isConnected();
    }

    /**
     * Sends at once, whatever the sending flag is, with the object nested under one key of an
     * envelope. JSON errors are logged, not thrown.
     */
    public void sendPayload(JSONObject object)
    {
        JSONObject finalObject = new JSONObject();
        try {
            finalObject.put(strings[11], strings[9]);
            finalObject.put(strings[12], object);
            sender.send(finalObject);
        } catch (JSONException je) {
            ApptimizeLog.infoForcedLocal(logTag, strings[10], je);
        }
    }

    /**
     * Once sending is set, events skip the queue; before that they wait there.
     */
    public void enqueue(JSONObject object) {
        if (getSending()) {
            sendPayload(object);
        } else {
            queue.add(object);
            // the link may have started sending, and drained the queue, since the check
            if (getSending()) {
                drainQueue();
            }
        }
    }


    /**
     * Each drained item gets the same envelope through sendPayload.
     */
    private void drainQueue() {
        for (JSONObject item : queue.drain()) {
            sendPayload(item);
        }
    }

    /**
     * A message without the expected field is logged with its exception rather than failing.
     */
    public void logResponse(JSONObject object) {
        try {
            String message = object.getString(strings[34]);
            ApptimizeLog.infoForcedLocal(logTag, strings[33] + message);
        } catch (JSONException e) {
            ApptimizeLog.infoForcedLocal(logTag, strings[32], e);
        }
    }

    /**
     * Sent immediately through sendPayload, bypassing the queue and the sending flag.
     */
    public void sendExperimentEvent(String experimentName, Variant variantInfo, Map<String, Object> otherAttributes) {
        try {
            JSONObject object = new JSONObject();
            object.put(strings[16], strings[17]);
            object.put(strings[15], experimentName);
            object.put(strings[14], variantInfo.getKey());
            object.put(strings[13], new JSONObject(otherAttributes));
            sendPayload(object);
        } catch (JSONException je) {
            ApptimizeLog.error(logTag, strings[18]);
        }
    }

    /**
     * Goes through enqueue, so it is held until the sending command arrives.
     */
    public void sendEvent(String eventName) {
        try {
            JSONObject object = new JSONObject();
            object.put(strings[4], strings[6]);
            object.put(strings[5], eventName);
            enqueue(object);
        } catch (JSONException je) {
            ApptimizeLog.error(logTag, strings[7]);
        }
    }

    /**
     * Analytics is told after enqueue returns, even when the timing is only queued.
     */
    public void sendTiming(long timing) {
        try {
            JSONObject object = new JSONObject();
            object.put(strings[30], strings[27]);
            object.put(strings[28], timing);
            enqueue(object);
            Analytics.logMessage(strings[31]);
        } catch (JSONException je) {
            ApptimizeLog.error(logTag, strings[29]);
        }
    }

    /**
     * Experiments with a null variant id are skipped, so an empty or all-skipped list still sends
     * an empty array.
     */
    public void sendExperimentUpdates(List<Experiment> experiments, ClientState clientState) {
        try {
            JSONObject object = new JSONObject();
            object.put(strings[2], strings[1]);
            JSONArray experimentsArray = new JSONArray();
            for (Experiment e : experiments) {
                Long variantId = e.getVariantId();
                if (variantId != null) {
                    ExperimentEvent event = new ExperimentEvent(this, variantId, e, clientState);
                    experimentsArray.put(event);
                }
            }

            object.put(strings[0], experimentsArray);
            sendPayload(object);
        } catch (JSONException je) {
            ApptimizeLog.error(logTag, strings[3]);
        }
    }

    /**
     * Sent through sender.send directly, so unlike sendPayload it carries no envelope; only the
     * keys of the filtered attribute map are sent.
     */
    public void sendKeys() {
        try {
            JSONObject payload = new JSONObject();
            payload.put(strings[26], strings[25]);
            JSONArray keys = new JSONArray();
            for (String key : experimentManager.getAttributesFor(PrefixedAttributes.createFilter()).keySet()) {
                keys.put(key);
            }
            payload.put(strings[23], keys);
            sender.send(payload);
        } catch (JSONException e) {
            ApptimizeLog.error(logTag, strings[24]);
        }
    }

    /**
     * Builds one VariableEvent per variable across every registry list and sends it without the
     * sendPayload envelope.
     */
    public void sendVariables() {
        try {
            JSONObject payload = new JSONObject();
            payload.put(strings[22], strings[20]);
            JSONArray variables = new JSONArray();
            for (List<ApptimizeVar<?>> apptimizeVarList : VarRegistry.getRegistry().values()) {
                for (ApptimizeVar<?> apptimizeVar : apptimizeVarList) {
                    String type = VarInspector.getType(apptimizeVar);
                    Object defaultValue = VarInspector.getDefaultValue(apptimizeVar);
                    VariableEvent event = new VariableEvent(this, apptimizeVar, type, defaultValue);
                    variables.put(event);
                }
            }
            payload.put(strings[21], variables);
            sender.send(payload);
        } catch (JSONException e) {
            ApptimizeLog.error(logTag, strings[19]);
        }
    }

    /** fromJsonV4 throws ApiException without declaring it; this declares it for the preview command's catch. */
    private static ExperimentConfig parseConfig(JSONObject json, ConfigContext components)
            throws ApiException, JSONException {
        return ExperimentConfig.fromJsonV4(json, components);
    }

    /**
     * Always throws, so the matching command propagates UnsupportedOperationException out of
     * processMessage to its caller.
     */
    private void notImplemented(JSONObject object) {
        throw new UnsupportedOperationException(strings[8]);
    }

    /**
     * Flushes the experiment manager only; unlike the command at the top of processMessage, it
     * does not call the handler's onComplete.
     */
    private void reset() {
        experimentManager.flush();
    }


}
