package com.apptimize;

/**
 * Sampling state of the app's users, with the number it is stored as and the share of apps it samples.
 */
enum SampleState {
    /**
     * Stored by value, not by ordinal: the constants may be reordered, but a value must not change
     * or stored states read back wrong.
     */
    NEW(0, 0.0),
    FAILSAFE(1, 0.0),
    ENABLED(2, 1.0),
    DISABLED(3, 0.0),
    EXCLUDED(4, 0.05),
    PENDING(5, 0.0);

    private final int value;
    private final double fraction;

    SampleState(int value, double fraction) {
        this.value = value;
        this.fraction = fraction;
    }

    /** The number the state is stored as. */
    int getValue() {
        return value;
    }

    /** The share (0 to 1) of sample positions that fall in this state. */
    double getFraction() {
        return fraction;
    }
}
