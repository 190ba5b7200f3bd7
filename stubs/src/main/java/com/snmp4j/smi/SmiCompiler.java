/*
 * Stand-in for SNMP4J-SMI-PRO's com.snmp4j.smi.SmiCompiler: only the options
 * that the mojos name.
 */
package com.snmp4j.smi;

/**
 * Options of a MIB compilation.
 */
public interface SmiCompiler {

    enum Strictness { standard }

    enum TargetMode { storeIntoRepositoryAndLoad }

    enum OverwriteMode { overwriteAlways }
}
