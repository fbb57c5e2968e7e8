/*
 * Looks up component descriptors by name, parent class, return type and an optional method hash.
 * On a miss it builds a VariantAttributes around a ComponentSpec and stores it in one static
 * BoundedCache, created with 10000 and shared by all callers. getComponent is the same lookup with
 * a null method hash.
 */
package com.apptimize;

public class ComponentFactory {
    private static final int[] STRING_KEY = {44, 88, 8, 45, 81};

    private static final String[] errorMessages = {decode(""), decode("")};
    private static final BoundedCache<CacheKey, VariantAttributes> componentCache = new BoundedCache<CacheKey, VariantAttributes>(10000);

    // XOR-decodes an obfuscated string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            chars[index] = (char) (chars[index] ^ STRING_KEY[index % STRING_KEY.length]);
        }
        return new String(chars).intern();
    }

    public static VariantAttributes getComponent(String name, Class<?> parentClass, Class<?> returnType) {
        return getComponentCached(name, parentClass, returnType, null);
    }

    public static VariantAttributes getComponentCached(String name, Class<?> parentClass, Class<?> returnType, Integer methodHash) {
        // Name and parent class are required, and a null in either throws before the cache is
        // touched. A null return type or method hash is allowed and becomes part of the key.
        if (name == null) {
            throw new IllegalStateException(errorMessages[0]);
        }

        if (parentClass == null) {
            throw new IllegalStateException(errorMessages[1]);
        }

        CacheKey key = new CacheKey(name, parentClass, returnType, methodHash);
        // On a miss the new component is stored, so a later call with an equal key gets the same
        // instance while the cache still holds it.
        VariantAttributes component = componentCache.get(key);
        if (component == null) {
            component = new VariantAttributes(new ComponentSpec(name, parentClass, returnType, methodHash));
            componentCache.put(key, component);
        }

        return component;
    }
}
