/*
 * Holds a named ConfigOptions value and broadcasts each change through an event dispatcher bound
 * by ReflectiveBinder. Every stored state is rebuilt so that it carries this instance's name as an
 * attribute. After construction, setState is the write path: reset goes through it, and each write
 * resets any registered MetadataSync before sending a message with the stored state's checksum.
 * State and listener access is synchronized on the instance.
 */
package com.apptimize;

import org.json.JSONException;

public class ConfigState implements SharedState {
    /**
     * Texts filled by the static block: index 0 is logged by setListener, 1 names the setState
     * message, 2 is the constructor's fallback log text and 3 is the registered method key.
     */
    private static final String[] messages;
    private static final String logTag = ConfigState.class.getSimpleName();
    private ConfigContext context;
    private SharedStateLink dispatcher;
    private MetadataSync listener;
    private String name;
    private ConfigOptions state;

    public ConfigState(ConfigContext configContext, String name) {
        this.context = configContext;
        this.name = name;
        // The initial state is DEFAULT with the name attached. It is assigned directly, so
        // construction triggers no listener reset and no dispatch.
        ConfigBuilder configBuilder = new ConfigBuilder(ConfigOptions.DEFAULT);
        configBuilder.withAttribute(this.name);
        this.state = configBuilder.build();
        try {
            // Registers a handler method, found by reflection under messages[3], before binding to
            // the context's event dispatcher.
            this.dispatcher = new ReflectiveBinder(this).registerMethod(messages[3], ConfigState.class.getDeclaredMethod("", ConfigOptions.class)).bind(configContext.eventDispatcher());
        } catch (NoSuchMethodException e) {
            ApptimizeLog.errorForced(logTag, messages[2], e);
            // If the method lookup fails, the error is logged and the binder is bound with no
            // registered method, so dispatcher is still assigned for setState.
            this.dispatcher = new ReflectiveBinder(this).bind(configContext.eventDispatcher());
        }
    }

    @Override // com.apptimize.SharedState
    public long getChecksum() {
        try {
            // The checksum comes from ArgumentChecks.checkTimestamp applied to a map view of the
            // state's JSON.
            return ArgumentChecks.checkTimestamp(JsonUtils.toMap(this.state.toJson()));
        } catch (JSONException e) {
            this.context.getErrorReporter().report(ErrorCode.STATE_SERIALIZATION, e);
            // A serialization failure is reported and gives 0, so setState still sends its
            // message, with checksum 0.
            return 0L;
        }
    }

    @Override // com.apptimize.SharedState
    public void flush() {
    }

    @Override // com.apptimize.SharedState
    public void submit() {
    }

    @Override // com.apptimize.SharedState
    public void load() {
    }

    public synchronized void reset() {
        // Starts from the current state with RESET merged over it, reattaches the name, and routes
        // the result through setState so the change is announced like any other.
        ConfigBuilder configBuilder = new ConfigBuilder(this.state);
        configBuilder.mergeFrom(ConfigOptions.RESET);
        configBuilder.withAttribute(this.name);
        setState(configBuilder.build());
    }

    public synchronized void setState(ConfigOptions configOptions) {
        ConfigBuilder configBuilder = new ConfigBuilder(configOptions);
        // The name attribute is reattached whatever the caller passed in.
        configBuilder.withAttribute(this.name);
        this.state = configBuilder.build();
        if (this.listener != null) {
            // The listener is reset before the change is broadcast.
            this.listener.reset();
        }
        // The message carries the caller's configOptions as passed, not the rebuilt copy held in
        // state, alongside the stored copy's checksum.
        this.dispatcher.send(messages[1], getChecksum(), new Object[]{configOptions});
    }

    public synchronized ConfigOptions getState() {
        return this.state;
    }

    public synchronized void setListener(MetadataSync metadataSync) {
        if (this.listener != null) {
            // Replacing an existing listener is logged as an error but still takes effect; passing
            // null clears it.
            ApptimizeLog.error(logTag, messages[0]);
        }
        this.listener = metadataSync;
    }

    static {
        // Decodes the obfuscated string constants.
        String[] encoded = {"", "", "", ""};
        // Each character is XORed with one of five keys chosen by its index modulo 5, and intern()
        // makes equal results share one instance.
        messages = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 33;
                        break;
                    case 1:
                        key = 28;
                        break;
                    case 2:
                        key = 104;
                        break;
                    case 3:
                        key = 47;
                        break;
                    default:
                        key = 73;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            messages[n] = new String(chars).intern();
        }
    }
}
