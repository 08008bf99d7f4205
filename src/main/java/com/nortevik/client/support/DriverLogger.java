/*
 * Adapts java.util.logging to the driver's ILogger, passing level checks and messages straight to
 * the JUL logger of the given name.
 */
package com.nortevik.client.support;

import java.util.logging.Level;
import java.util.logging.Logger;

/** ILogger over java.util.logging, under the given logger name. */
public class DriverLogger implements ILogger
{
    private final Logger m_logger;

    public DriverLogger(String name)
    {
        // Logger.getLogger returns the same instance for the same name, so driver loggers created
        // with one name share handlers and level.
        m_logger = Logger.getLogger(name);
    }

    @Override
    public boolean isLoggable(Level level)
    {
        return m_logger.isLoggable(level);
    }

    @Override
    public void log(Level level, String message)
    {
        m_logger.log(level, message);
    }
}
