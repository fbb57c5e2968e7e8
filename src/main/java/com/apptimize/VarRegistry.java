/*
 * Canonicalizes vars process-wide. register returns an already registered var with the same name
 * and table, or else adds the argument to the list for its name and returns it. Both methods are
 * synchronized on the class; getRegistry returns the map itself, not a copy.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("all")
public class VarRegistry {

    private static final String prefix;
    private static final String tag;

    static {
        prefix = decode("");
        tag = VarRegistry.class.getSimpleName();
    }

    /**
     * Maps each var name to every var registered under it; nothing in this class removes entries.
     */
    private static final Map<String, List<ApptimizeVar<?>>> registry = new HashMap<String, List<ApptimizeVar<?>>>();

    // Undoes the XOR masking applied to the string constants.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 76;
                    break;
                case 1:
                    key = 89;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = 34;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    public static synchronized <T> ApptimizeVar<T> register(ApptimizeVar<T> defaultVar) {

        boolean BuildFlags2$omitBlock = RecordFactory.omitBlock;

        String name = VarInspector.getName(defaultVar);
        /*
         * Several vars can share a name, so each name maps to the list of vars registered under it.
         */
        if (registry.containsKey(name)) {
            // A repeated name is logged through debugForced with the prefix and display name. The
            // existing list is kept unless the flag read at entry is set, in which case it is
            // replaced by an empty one.
            ApptimizeLog.debugForced(tag, prefix + VariantSetting.displayName(name));
            if (BuildFlags2$omitBlock) {
                registry.put(name, new ArrayList<ApptimizeVar<?>>());
            }
        } else {
            registry.put(name, new ArrayList<ApptimizeVar<?>>());
        }

        // Match rule: a var with a null table matches only a stored var with a null table;
        // otherwise the tables must be equal. For example, registering X with table T while the
        // list already holds X with an equal table returns the stored instance, not the argument.
        for (ApptimizeVar<?> var : registry.get(name)) {
            if (VarInspector.getTable(defaultVar) == null) {
                if (VarInspector.getTable(var) == null) {
                    // Unchecked cast: matching looks only at name and table, so the stored var's
                    // type parameter is not checked against T.
                    return (ApptimizeVar<T>) var;
                }
            } else if (VarInspector.getTable(defaultVar).equals(VarInspector.getTable(var))) {
                return (ApptimizeVar<T>) var;
            }

            // With the flag set, only the first list entry is compared.
            if (BuildFlags2$omitBlock) {
                break;
            }
        }

        // No match was found, so the argument becomes the canonical var for its name and table and
        // is returned unchanged.
        registry.get(name).add(defaultVar);

        return defaultVar;
    }

    public static synchronized Map<String, List<ApptimizeVar<?>>> getRegistry() {
        return registry;
    }
}
