/*
 * Stand-in for AgenPro's com.taldatec.agenpro.AgenProConfig, written from the
 * mojos' calls: loads an AgenPro project file into the configuration.
 */
package com.taldatec.agenpro;

import com.taldatec.util.UserConfigFile;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Project handling of the AgenPro configuration.
 */
public class AgenProConfig {

    /**
     * The stand-in's configuration has no old-style I/O template entries to fix.
     * @param config the configuration.
     */
    public static void fixIOTemplates(UserConfigFile config) {
    }

    /**
     * Removes every entry but the licence entries.
     * @param config the configuration.
     */
    public static void resetProject(UserConfigFile config) {
        config.keySet().removeIf(key -> !key.toString().startsWith("agenpro.License"));
    }

    /**
     * Puts every entry of a project file (properties format) into the configuration.
     * @param config the configuration.
     * @param projectFile the project file's path.
     * @param context an AgenPro argument the stand-in has no use for.
     * @param flag an AgenPro argument the stand-in has no use for.
     * @return <code>false</code> if the project file could not be read.
     */
    public static boolean loadProject(UserConfigFile config, String projectFile,
                                      Object context, boolean flag) {
        try (InputStream in = new FileInputStream(projectFile)) {
            config.load(in);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * The AgenPro 5 form of {@link #loadProject(UserConfigFile, String, Object, boolean)}.
     * @param config the configuration.
     * @param projectFile the project file's path.
     * @param context an AgenPro argument the stand-in has no use for.
     * @param context2 an AgenPro argument the stand-in has no use for.
     * @param flag an AgenPro argument the stand-in has no use for.
     * @param flag2 an AgenPro argument the stand-in has no use for.
     * @return <code>false</code> if the project file could not be read.
     */
    public static boolean loadProject(UserConfigFile config, String projectFile, Object context,
                                      Object context2, boolean flag, boolean flag2) {
        return loadProject(config, projectFile, context, flag);
    }
}
