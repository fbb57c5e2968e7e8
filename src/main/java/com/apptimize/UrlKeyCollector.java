/*
 * A Rule that gathers, into one set, the keys that targeting rules report for a ClientState. Only
 * ItemSource nodes (items, then visible items) and FeatureRule nodes (conditions) contribute, and
 * any other node returns false at once. matches returns true only when key lookup throws one of
 * three caught exceptions, which it logs. The set is never cleared, so keys build up over every
 * matches call, and getKeys returns that same live set rather than a copy.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class UrlKeyCollector extends Rule {
    private final ClientState configSource;
    /**
     * A HashSet, so a key reported by several rules or nodes is stored once.
     */
    private final Set<String> keys = new HashSet<>();

    public UrlKeyCollector(ClientState configSource) {
        this.configSource = configSource;
    }

    @Override
    public boolean matches(ConfigNode node) {
        // The flag is read once, so every loop in this call sees the same value.
        boolean flowFlag = ControlFlags.flowFlag;
        if (!(node instanceof ItemSource || node instanceof FeatureRule)) {
            return false;
        }
        try {
            // The node was already checked to be one of the two types, so this cast cannot fail.
            List<TargetingRule> conditions = (node instanceof ItemSource) ?
                    ((ItemSource) node).getItems() : ((FeatureRule) node).getConditions();
            for (TargetingRule s : conditions) {
                keys.addAll(s.getKeys(configSource));
                // When the flag is set, only the first rule's keys are collected.
                if (flowFlag) {
                    break;
                }
            }

            // Visible items are a second pass for ItemSource only; keys found in both passes still
            // appear once.
            if (node instanceof ItemSource) {
                for (TargetingRule s : ((ItemSource) node).getVisibleItems()) {
                    keys.addAll(s.getKeys(configSource));
                    if (flowFlag) {
                        break;
                    }
                }
            }
        } catch (MalformedURLException e) {
            ApptimizeLog.warning(LogTags.TARGETING, strings[0], e);
            return true;
        } catch (UnsupportedEncodingException e) {
            ApptimizeLog.warning(LogTags.TARGETING, strings[2], e);
            return true;
        } catch (ApiException e) {
            ApptimizeLog.warning(LogTags.TARGETING, strings[1], e);
            return true;
        }

        // false means key collection finished without error, not that the node lacked keys.
        return false;
    }

    public Set<String> getKeys() {
        return keys;
    }

    private static final String[] strings;

    // Decodes the string table: each char is XORed with a key chosen by its position
    static {
        String[] encoded = {"", "", ""};
        String[] decoded = new String[3];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int pos = 0;
            while (pos < chars.length) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 95;
                        break;
                    case 1:
                        key = 101;
                        break;
                    case 2:
                        key = 58;
                        break;
                    case 3:
                        key = 106;
                        break;
                    default:
                        key = 9;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
