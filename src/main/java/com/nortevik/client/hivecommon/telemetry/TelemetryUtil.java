package com.nortevik.client.hivecommon.telemetry;

import com.nortevik.client.support.ILogger;

class TelemetryUtil
{
    static String getProcessName(ILogger logger)
    {
        throw new UnsupportedOperationException("TODO");
    }
}
