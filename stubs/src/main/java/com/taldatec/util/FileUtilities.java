/*
 * Stand-in for AgenPro's com.taldatec.util.FileUtilities, written from the
 * mojos' calls.
 */
package com.taldatec.util;

import java.io.File;
import java.util.Vector;

/**
 * File helpers.
 */
public class FileUtilities {

    /**
     * @param directory the root directory.
     * @return every file below the directory, recursively.
     */
    public static Vector<File> getSubtree(File directory) {
        Vector<File> files = new Vector<>();
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    files.addAll(getSubtree(child));
                } else {
                    files.add(child);
                }
            }
        }
        return files;
    }
}
