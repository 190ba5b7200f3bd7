/*
 * Stand-in for AgenPro's com.taldatec.mib.ObjectID, written from its callers:
 * an object identifier of dotted numbers.
 */
package com.taldatec.mib;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * An object identifier, equal by value.
 */
public class ObjectID {

    private final long[] value;

    /**
     * @param oid dotted numbers; <code>""</code> is the empty OID.
     */
    public ObjectID(String oid) {
        String trimmed = oid.trim();
        value = trimmed.isEmpty() ? new long[0]
                : Arrays.stream(trimmed.split("\\.")).mapToLong(Long::parseLong).toArray();
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof ObjectID) && Arrays.equals(value, ((ObjectID) o).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        return Arrays.stream(value).mapToObj(Long::toString).collect(Collectors.joining("."));
    }
}
