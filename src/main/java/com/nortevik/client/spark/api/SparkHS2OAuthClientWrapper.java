package com.nortevik.client.spark.api;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.api.HS2ClientWrapper;
import com.nortevik.client.hivecommon.telemetry.TelemetryManager;
import com.nortevik.client.jdbc42.internal.apache.thrift.protocol.TProtocol;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.exceptions.ErrorException;

public class SparkHS2OAuthClientWrapper extends HS2ClientWrapper
{
    public SparkHS2OAuthClientWrapper(
        TProtocol protocol, ILogger logger, HiveJDBCSettings settings, TelemetryManager telemetryManager)
        throws ErrorException
    {
        super(protocol);
        throw new UnsupportedOperationException("TODO");
    }
}
