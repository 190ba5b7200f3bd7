/*
 * Stand-in for AgenPro's com.taldatec.common.velocity.Log4JProxy, written from
 * its callers: Velocity's log, written to a log4j logger.
 */
package com.taldatec.common.velocity;

import org.apache.log4j.Logger;
import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogChute;

/**
 * A Velocity log that writes to {@link #logger}.
 */
public class Log4JProxy implements LogChute {

    public static Logger logger = Logger.getLogger("Velocity");

    public void init(RuntimeServices runtimeServices) {
    }

    public void log(int level, String message) {
        log(level, message, null);
    }

    public void log(int level, String message, Throwable t) {
        switch (level) {
            case ERROR_ID: logger.error(message, t); break;
            case WARN_ID: logger.warn(message, t); break;
            case INFO_ID: logger.info(message, t); break;
            default: logger.debug(message, t);
        }
    }

    public boolean isLevelEnabled(int level) {
        return true;
    }
}
