package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.UUID;

/**
 * Decides the sampling state of the current user.
 */
public class UserSampler {
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode("")
    };

    private static final String className = UserSampler.class.getSimpleName();

    /**
     * Current sampling state of the user.
     */
    private static SampleState state = SampleState.NEW;

    /**
     * Persisted (previous) sampling state. This is the last stored state (if any) from
     * previous app uses.
     */
    private static SampleState persistedState = SampleState.NEW;

    /**
     * Does initialization work to determine whether the current user should be
     * sampled in or out.
     *
     * @param appKey         Identifier parsed as a UUID to place the user in a sample.
     * @param sampleCriteria Criteria for sampling.
     */
    public static void initialize(final Context context, final String appKey,
                                  final SampleCriteria sampleCriteria) {

        // Set failsafe sample state
        state = SampleState.FAILSAFE;
        // Load the persisted sample state from earlier uses
        loadPersistedState(context);
        UUID id;
        try {
            id = UUID.fromString(appKey);
        } catch (Exception e) {
            return;
        }

        if (sampleCriteria.bypassesSampling()) {
            // No random sampling: a persisted state is reused

            if (persistedState != SampleState.NEW) {
                state = persistedState;
            } else if (sampleCriteria.allowsInclusion()) {
                state = SampleState.ENABLED;
            } else {
                state = SampleState.FAILSAFE;
            }
        } else if (persistedState != SampleState.NEW) {
            // Previously sampled user keeps the persisted state
            state = persistedState;
        } else if (sampleCriteria.allowsInclusion()) {
            // Newly sampled user
            if (isInSample(id, SampleState.ENABLED)) {
                state = SampleState.ENABLED;
            } else {
                state = SampleState.DISABLED;
            }

            if (state == SampleState.ENABLED) {
                if (isInSample(id, SampleState.EXCLUDED)) {
                    state = SampleState.EXCLUDED;
                }
            }
        } else {
            // Newly sampled user that may not be included
            if (isInSample(id, SampleState.PENDING)) {
                state = SampleState.PENDING;
            } else if (isInSample(id, SampleState.EXCLUDED)) {
                state = SampleState.EXCLUDED;
            }
        }

        ApptimizeLog.debugLocal(className, STRINGS[0] + state.getValue());
    }

    /**
     * Returns the value of the sampling state of the user.
     * @return Sampling state value.
     */
    public static int getStateValue() {
        return state.getValue();
    }

    /**
     * Returns whether the user is in an enabled or excluded sampling state.
     *
     * @return Whether the user is in an enabled or excluded sampling state
     */
    public static boolean isEnabled() {
        return (state == SampleState.ENABLED) || (state == SampleState.EXCLUDED);
    }

    /**
     * Returns whether sampling is pending
     *
     * @return Whether sampling is pending
     */
    public static boolean isPending() {
        return state == SampleState.PENDING;
    }

    /**
     * Returns whether current user is excluded.
     *
     * @return Whether current user is excluded.
     */
    public static boolean isExcluded() {
        return state == SampleState.EXCLUDED;
    }

    private static boolean isInSample(final UUID id, final SampleState sampleState) {
        if (persistedState == sampleState) {
            return true;
        }

        final long ration = 0x0fffffff;
        final double high = ration;
        // get the lower 28 bits, convert to ratio between 0-1, 1 is the high
        final double sample = (id.getLeastSignificantBits() & ration) / high;
        return sample < sampleState.getFraction();
    }

    private static void loadPersistedState(final Context context) {
        persistedState = SampleState.NEW;
        long value = persistedState.getValue();
        final File file = new File(STRINGS[3], STRINGS[2]);
        final String v = StringUtils.readFile(file);

        if (v != null) {
            try {
                value = Long.parseLong(v);
            } catch (Exception e) {
                ApptimizeLog.warningLocal(className, STRINGS[4] + v, e);
            }
            // If the value matches no state, it will map to the "newly initialized" state
        }

        for (final SampleState state : SampleState.values()) {
            if (state.getValue() == value) {
                persistedState = state;
                break;
            }
        }

        if (v != null) {
            ApptimizeLog.debugLocal(className, STRINGS[1] + persistedState.getValue());
        }
    }

    // Strings are stored XOR-encoded with a five-character key
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            final int key;
            switch (index % 5) {
                case 0:
                    key = 48;
                    break;
                case 1:
                    key = 22;
                    break;
                case 2:
                    key = 4;
                    break;
                case 3:
                    key = 62;
                    break;
                default:
                    key = 91;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
}
