/*
 * Stand-in for AgenPro's com.taldatec.agenpro.tools.CodeFormatters: AgenPro's
 * code formatters are not rebuilt, the generated code is written as rendered.
 */
package com.taldatec.agenpro.tools;

import com.taldatec.util.UserConfigFile;

import java.util.Collections;
import java.util.List;

/**
 * The code formatters of the configuration.
 */
public class CodeFormatters {

    /**
     * @param config the configuration.
     * @return no formatters.
     */
    public static List<?> loadFormatters(UserConfigFile config) {
        return Collections.emptyList();
    }
}
