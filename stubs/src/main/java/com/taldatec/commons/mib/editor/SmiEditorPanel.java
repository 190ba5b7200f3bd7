/*
 * Stand-in for MIB Designer's com.taldatec.commons.mib.editor.SmiEditorPanel:
 * only the compiler log text that the mojos log.
 */
package com.taldatec.commons.mib.editor;

import com.snmp4j.smi.CompilationResult;

import java.util.List;

/**
 * The SMI editor panel's compiler log.
 */
public class SmiEditorPanel {

    /**
     * @param results compilation results.
     * @return every error of every result, a line each, with its file.
     */
    public static String getCompilerLogText(List<CompilationResult> results) {
        StringBuilder buf = new StringBuilder();
        for (CompilationResult result : results) {
            for (String error : result.getErrors()) {
                buf.append(result.getFileName()).append(": ").append(error).append('\n');
            }
        }
        return buf.toString();
    }
}
