/*
 * Stand-in for AgenPro's com.taldatec.mib.MIBAgentCaps, written from its
 * callers: an AGENT-CAPABILITIES definition.
 */
package com.taldatec.mib;

/**
 * An AGENT-CAPABILITIES object.
 */
public class MIBAgentCaps extends MIBObject {

    public MIBAgentCaps(String name, String moduleName, ObjectID oid) {
        super(name, moduleName, oid);
    }
}
