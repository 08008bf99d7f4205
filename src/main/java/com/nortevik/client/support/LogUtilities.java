/*
 * Routes the driver's log calls to an ILogger with a fixed JUL level per helper: FINER for
 * function entry, FINE for debug, then INFO, WARNING, and SEVERE for errors. Each helper checks
 * for a null logger and for the level before logging, so nothing is sent when logging is off. The
 * exception overloads log the full stack trace text.
 */
package com.nortevik.client.support;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.logging.Level;

/** Static helpers that write to an ILogger; a null logger logs nothing. */
public final class LogUtilities
{
    private LogUtilities() {}

    public static void logFunctionEntrance(ILogger logger, Object... args)
    {
        if (null != logger && logger.isLoggable(Level.FINER))
        {
            // Element 1 of a fresh stack trace is the method that called this helper, which gives
            // its class and method name without the caller passing them. This runs only when FINER
            // is on, because capturing a stack trace is costly.
            StackTraceElement caller = new Throwable().getStackTrace()[1];
            logger.log(Level.FINER, caller.getClassName() + "." + caller.getMethodName()
                + (args.length == 0 ? "()" : Arrays.deepToString(args)));
        }
    }

    public static void logDebug(String message, ILogger logger)
    {
        log(Level.FINE, message, logger);
    }

    public static void logInfo(String message, ILogger logger)
    {
        log(Level.INFO, message, logger);
    }

    public static void logInfo(Exception exception, ILogger logger)
    {
        log(Level.INFO, stackTrace(exception), logger);
    }

    public static void logWarning(String message, ILogger logger)
    {
        log(Level.WARNING, message, logger);
    }

    public static void logWarning(Exception exception, ILogger logger)
    {
        log(Level.WARNING, stackTrace(exception), logger);
    }

    public static void logError(String message, ILogger logger)
    {
        log(Level.SEVERE, message, logger);
    }

    public static void logError(Exception exception, ILogger logger)
    {
        log(Level.SEVERE, stackTrace(exception), logger);
    }

    private static void log(Level level, String message, ILogger logger)
    {
        if (null != logger && logger.isLoggable(level))
        {
            logger.log(level, message);
        }
    }

    private static String stackTrace(Exception exception)
    {
        StringWriter writer = new StringWriter();
        // printStackTrace writes the cause chain too, so wrapped errors also log the exceptions
        // they wrap.
        exception.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
