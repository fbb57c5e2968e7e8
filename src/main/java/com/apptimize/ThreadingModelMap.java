/*
 * A HashMap filled in its constructor by put calls: six values read from ConfigManager, the given
 * threading model, and the text from ApptimizeBootstrap.describeState(). Keys come from the string
 * table built in the static initializer, and the two final fields keep the constructor arguments.
 */
package com.apptimize;

import java.util.HashMap;

class ThreadingModelMap extends HashMap<String, Object> {
    final ConfigManager configManager;
    final String threadingModel;
    private static final String[] strings;

    ThreadingModelMap(ConfigManager configManager, String threadingModel) {
        int mode = Apptimize.mode;
        this.configManager = configManager;
        this.threadingModel = threadingModel;
        // Puts run in this order, so when two table entries are equal the later put replaces the
        // earlier value.
        put(strings[0], ConfigManager.getConfigValue0(configManager));
        put(strings[6], ConfigManager.getConfigValue1(configManager));
        put(strings[7], ConfigManager.getConfigValue2(configManager));
        put(strings[1], ConfigManager.getConfigValue3(configManager));
        put(strings[5], threadingModel);
        put(strings[2], ConfigManager.getConfigValue4(configManager));
        put(strings[4], ConfigManager.getConfigValue5(configManager));
        put(strings[3], ApptimizeBootstrap.describeState());
        if (mode != 0) {
            FlowState.toggled = !FlowState.toggled;
        }
    }

    static {
        // Decodes the obfuscated string table.
        String[] encoded = {"", "", "", "", "", "", "", ""};
        String[] buffer = new String[8];
        // Each key is rebuilt by XORing its characters with five keys cycling by position modulo
        // 5, then interned.
        for (int i = 0; i < buffer.length; i++) {
            char[] data = encoded[i].toCharArray();
            int j = 0;
            while (j < data.length) {
                int key;
                switch (j % 5) {
                    case 0:
                        key = 49;
                        break;
                    case 1:
                        key = 4;
                        break;
                    case 2:
                        key = 18;
                        break;
                    case 3:
                        key = 68;
                        break;
                    default:
                        key = 113;
                        break;
                }
                data[j] = (char) (data[j] ^ key);
                j++;
            }
            buffer[i] = new String(data).intern();
        }
        strings = buffer;
    }
}
