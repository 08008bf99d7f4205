package com.nortevik.client.hivecommon.telemetry;

import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;

class TelemetryUtil
{
    /** The main class or jar that the JVM runs, else the path of its executable. */
    static String getProcessName(ILogger logger)
    {
        LogUtilities.logFunctionEntrance(logger);
        String command = System.getProperty("sun.java.command", "").trim();
        // The first word only: "app.jar -v" gives "app.jar"; a path with a space is cut there.
        return command.isEmpty()
            ? ProcessHandle.current().info().command().orElse("not_specified")
            : command.split(" ")[0];
    }
}
