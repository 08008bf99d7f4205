package com.nortevik.client.hivecommon.telemetry;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.jdbc42.internal.apache.hive.service.rpc.thrift.TOpenSessionResp;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.exceptions.ErrorException;

import java.util.concurrent.atomic.AtomicBoolean;

public class TelemetryTask implements Runnable
{
    public TelemetryTask(AtomicBoolean serverTelemetryEnabled, HiveJDBCSettings settings, ILogger logger)
        throws ErrorException
    {
        throw new UnsupportedOperationException("TODO");
    }

    @Override
    public void run()
    {
        throw new UnsupportedOperationException("TODO");
    }

    public void stopTelemetry()
    {
        throw new UnsupportedOperationException("TODO");
    }

    public void addTelemetryLog(String sqlStatementId, long latency)
    {
        throw new UnsupportedOperationException("TODO");
    }

    public void addTelemetryLog(
        String sqlStatementId, long latency, String errorMessage, boolean isCompressed, TelemetryExecContext execContext)
    {
        throw new UnsupportedOperationException("TODO");
    }

    public void addTelemetryErrorLog(String sqlStatementId, String errorName, String errorMessage, long latency)
    {
        throw new UnsupportedOperationException("TODO");
    }

    public void addOpenSessionLog(TOpenSessionResp response, long latency)
    {
        throw new UnsupportedOperationException("TODO");
    }

    public void setAuthToken(String token)
    {
        throw new UnsupportedOperationException("TODO");
    }

    public void setClientAppInfo(String clientAppInfo)
    {
        throw new UnsupportedOperationException("TODO");
    }
}
