/*
 * Stand-in for AgenPro's com.taldatec.mib.MIBRepository, written from its
 * callers: the MIB objects that code generation works on.
 */
package com.taldatec.mib;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * MIB objects by OID, in the order added.
 */
public class MIBRepository {

    private final Map<ObjectID, MIBObject> objects = new LinkedHashMap<>();

    /**
     * Adds an object; an object of the same OID added before stays.
     * @param object the object.
     */
    public void addObject(MIBObject object) {
        objects.putIfAbsent(object.getOid(), object);
    }

    /**
     * @param oid an OID.
     * @return the object of that OID or <code>null</code>.
     */
    public MIBObject getObject(ObjectID oid) {
        return objects.get(oid);
    }

    /**
     * @return the objects in the order added.
     */
    public List<MIBObject> getObjects() {
        return new ArrayList<>(objects.values());
    }
}
