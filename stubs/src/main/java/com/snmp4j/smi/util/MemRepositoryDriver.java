/*
 * Stand-in for SNMP4J-SMI-PRO's com.snmp4j.smi.util.MemRepositoryDriver,
 * written from its callers: the names of the modules a compilation stored.
 */
package com.snmp4j.smi.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Module names stored in memory, in compile order.
 */
public class MemRepositoryDriver {

    private final List<String> moduleNames = new ArrayList<>();

    /**
     * @param moduleName the name of a module compiled without errors.
     */
    public void storeModule(String moduleName) {
        moduleNames.add(moduleName);
    }

    /**
     * @return the modules stored, in compile order.
     */
    public String[] listModuleNames() {
        return moduleNames.toArray(new String[0]);
    }
}
