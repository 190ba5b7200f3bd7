/*
 * Stand-in for AgenPro's com.taldatec.mib.MIBObject, written from its callers:
 * a named MIB object of a module.
 */
package com.taldatec.mib;

/**
 * A MIB object: its name, module and OID.
 */
public class MIBObject {

    private final String name;
    private final String moduleName;
    private final ObjectID oid;

    /**
     * @param name the object's name.
     * @param moduleName the name of the module that defines it.
     * @param oid its object identifier.
     */
    public MIBObject(String name, String moduleName, ObjectID oid) {
        this.name = name;
        this.moduleName = moduleName;
        this.oid = oid;
    }

    public String getName() {
        return name;
    }

    public String getModuleName() {
        return moduleName;
    }

    public ObjectID getOid() {
        return oid;
    }
}
