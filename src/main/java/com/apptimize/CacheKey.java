/*
 * Serves as an immutable composite key built from a name, a target class, a return type and an
 * index, any of which may be null. Equality and the hash code both cover all four fields. Two keys
 * therefore match only when each field is equal or both are null, as a hash-map key needs.
 */
package com.apptimize;

class CacheKey {
    private final String  name;
    private final Class<?> targetClass;
    private final Class<?> returnType;
    private final Integer index;

    public CacheKey(String name, Class<?> targetClass, Class<?> returnType, Integer index) {
        this.name = name;
        this.targetClass = targetClass;
        this.returnType = returnType;
        this.index = index;
    }

    @Override
    public boolean  equals(Object o){
        if (this == o)
            return true;
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain
        // CacheKey.
        if (o == null || getClass() != o.getClass())
            return false;
        CacheKey that = (CacheKey) o;
        if (name != null?!name.equals(that.name):that.name != null)
            return false;
        if (targetClass != null?!targetClass.equals(that.targetClass):that.targetClass != null)
            return false;
        if (index != null?!index.equals(that.index):that.index != null)
            return false;
        return returnType!=null?returnType.equals(that.returnType):that.returnType == null;
    }

    @Override
    public int  hashCode(){
        int counter = HashCounter.value;
        // Folds the four field hashes with multipliers 31, 37 and 41, with null counting as 0; for
        // example, a key with only a name of hash h gives h*31*37*41 = 47027*h, wrapping on int
        // overflow.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (targetClass != null ? targetClass.hashCode() : 0);
        result = 37 * result + (returnType != null ? returnType.hashCode() : 0);
        result = 41 * result + (index != null ? index.hashCode() : 0);
        if (counter != 0)
            HashToggle.state = !HashToggle.state;
        return result;
    }
}
