/*
 * Checks the SDK's base layer under Robolectric: which log lines pass the level and developer-mode
 * gates, the enum-ordinal converter's round trip and null marker, the session record builder, that
 * several classes load with their static initialisers run, and that the Base64 stream encodes a
 * known input.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BaseLayerTest {
    /**
     * Matches by substring against every captured log entry, so each test message must be unique
     * enough not to appear inside another.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void messagesBelowTheLevelOrNotForcedAreDropped() {
        // At WARNING with developer mode off, only the forced warning is printed: forced info is
        // below the level, and the plain error is dropped because it is not forced.
        DeveloperMode.enabled = false;
        ApptimizeLog.setLevel(ApptimizeOptions.LogLevel.WARNING);
        ApptimizeLog.info("t", "plain-info");
        ApptimizeLog.infoForced("t", "forced-info");
        ApptimizeLog.warningForced("t", "forced-warning");
        ApptimizeLog.error("t", "plain-error");
        assertFalse(logged("plain-info"));
        assertFalse(logged("forced-info"));
        assertTrue(logged("forced-warning"));
        assertFalse(logged("plain-error"));

        // With developer mode on, a plain debug line is printed even though the level is still
        // WARNING.
        DeveloperMode.enabled = true;
        try {
            ApptimizeLog.debug("t", "developer-debug");
            assertTrue(logged("developer-debug"));
        } finally {
            // Resets the shared static state so that later tests log at VERBOSE outside developer
            // mode.
            DeveloperMode.enabled = false;
            ApptimizeLog.setLevel(ApptimizeOptions.LogLevel.VERBOSE);
        }
    }

    @Test
    public void enumConverterRoundTripsAndKeepsNull() throws JSONException {
        EnumOrdinalConverter<RecordType> converter = new EnumOrdinalConverter<RecordType>(RecordType.class);
        for (RecordType type : RecordType.values()) {
            assertSame(type, converter.fromSerial(converter.toSerial(type)));
        }
        // Null is written as Integer.MAX_VALUE and read back as null, while an ordinal one past
        // the last constant throws JSONException.
        assertEquals(Integer.MAX_VALUE, converter.toSerial(null));
        assertNull(converter.fromSerial(Integer.MAX_VALUE));
        try {
            converter.fromSerial(RecordType.values().length);
            fail("an unknown ordinal is not a value");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void builderProducesItsRecord() throws JSONException {
        RecordFactory record = SessionRecordFactory.create().setName("s").setTag("session").build();
        assertTrue(record instanceof SessionRecordFactory);
        assertSame(RecordType.SESSION, record.getType());
        assertEquals("session", record.getTag());
        assertTrue(record.toJson().length() > 0);
    }

    @Test
    public void classesWithBlankedStringTablesLoadAndWork() throws Exception {
        assertEquals(1, new BlockedKeySet().size());
        for (String name : new String[]{"AppEnvironment", "ConfigBuilder", "WatchdogThread", "StartupThread",
                "UrlSetCallback", "ViewGroupHook", "SdkController", "ConfigFetchListener", "PreferenceStore"}) {
            // Passing true runs each class's static initialiser, so any failure there fails the
            // test.
            Class.forName("com.apptimize." + name, true, getClass().getClassLoader());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Base64OutputStream base64 = new Base64OutputStream(out, 1);
        // Three input bytes make one full Base64 group, so four characters come out with no
        // padding, and trim removes any trailing line break.
        base64.write("Man".getBytes("US-ASCII"));
        base64.close();
        assertEquals("TWFu", out.toString("US-ASCII").trim());
    }
}
