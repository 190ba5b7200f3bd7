/*
 * Stand-in for AgenPro's com.taldatec.common.velocity.LogProxy, written from
 * its callers: Velocity's log, written to an SNMP4J log adapter.
 */
package com.taldatec.common.velocity;

import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogChute;
import org.snmp4j.log.LogAdapter;
import org.snmp4j.log.LogFactory;

/**
 * A Velocity log that writes to {@link #logger}.
 */
public class LogProxy implements LogChute {

    public static LogAdapter logger = LogFactory.getLogger("Velocity");

    public void init(RuntimeServices runtimeServices) {
    }

    public void log(int level, String message) {
        log(level, message, null);
    }

    public void log(int level, String message, Throwable t) {
        switch (level) {
            case ERROR_ID: logger.error(message, t); break;
            case WARN_ID: logger.warn(message); break;
            case INFO_ID: logger.info(message); break;
            default: logger.debug(message);
        }
    }

    public boolean isLevelEnabled(int level) {
        return true;
    }
}
