package com.apptimize;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DecoderTest {
    @Test
    public void classWithBlankedStringTableLoads() {
        // Both hidden keys decode to "", so the set holds one entry.
        assertEquals(1, new BlockedKeySet().size());
    }
}
