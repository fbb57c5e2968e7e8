package com.apptimize;

import java.util.HashMap;

/**
 * The attributes that identify a screen component or a view in the tag paths of visual changes: a name, a class, an optional second class and an optional index.
 */
class ComponentSpec extends HashMap<String, Object> {
    private static final String[] KEYS = {"", "", "", ""};

    ComponentSpec(String name, Class<?> parentClass, Class<?> returnType, Integer index) {
        put(KEYS[0], name);
        // parentClass must not be null. Classes are stored by name, not as Class objects.
        put(KEYS[1], parentClass.getName());
        // Optional entries are left out instead of being stored as null.
        if (returnType != null) {
            put(KEYS[2], returnType.getName());
        }
        if (index != null) {
            put(KEYS[3], index);
        }
    }
}
