/*
 * Value key built from a class, a name and an Integer index, for use in hash-based maps and sets.
 * Two keys are equal when all three parts are equal, with null matching only null. hashCode
 * combines the same three parts, so equal keys hash alike.
 */
package com.apptimize;

class MethodKey {

    private final Class<?> type;
    private final String name;
    private final Integer index;

    public MethodKey(Class<?> type, String name, Integer index) {
        this.type = type;
        this.name = name;
        this.index = index;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because classes are compared with getClass, an instance of a subclass never equals a
        // plain MethodKey.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        MethodKey methodKey = (MethodKey) o;

        if (type != null ? !type.equals(methodKey.type) : methodKey.type != null) {
            return false;
        }
        if (name != null ? !name.equals(methodKey.name) : methodKey.name != null) {
            return false;
        }

        return !(index != null ? !index.equals(methodKey.index) : methodKey.index != null);

    }

    @Override
    public int hashCode() {
        // Null parts hash as 0; for example, a key with all parts null hashes to 31 * (31 * 0 + 0)
        // + 0 = 0.
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (index != null ? index.hashCode() : 0);
        return result;
    }
}
