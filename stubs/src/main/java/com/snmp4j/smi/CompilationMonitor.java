/*
 * Stand-in for SNMP4J-SMI-PRO's com.snmp4j.smi.CompilationMonitor, written
 * from the mojos' implementations.
 */
package com.snmp4j.smi;

/**
 * Receives the progress of a MIB compilation.
 */
public interface CompilationMonitor {

    boolean loadingProgress(String name, int index, int count);

    boolean sortingProgress(String name, int index, int count);

    boolean compilationProgress(String name, int index, int count);
}
