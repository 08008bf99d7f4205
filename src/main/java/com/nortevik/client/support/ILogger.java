package com.nortevik.client.support;

import java.util.logging.Level;

/** Destination of the driver's log lines. */
public interface ILogger
{
    /**
     * Callers check this first so they can skip building messages that would not be written.
     */
    boolean isLoggable(Level level);

    void log(Level level, String message);
}
