/*
 * Stand-in for SNMP4J-SMI-PRO's com.snmp4j.smi.CompilationResult, written
 * from its callers: the outcome of compiling one file.
 */
package com.snmp4j.smi;

import java.util.ArrayList;
import java.util.List;

/**
 * The error messages of one compiled file.
 */
public class CompilationResult {

    private final String fileName;
    private final List<String> errors = new ArrayList<>();

    /**
     * @param fileName the name of the compiled file.
     */
    public CompilationResult(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public List<String> getErrors() {
        return errors;
    }

    /**
     * @param results compilation results.
     * @return <code>true</code> if any of them has errors.
     */
    public static boolean hasErrors(List<CompilationResult> results) {
        return results.stream().anyMatch(result -> !result.errors.isEmpty());
    }
}
