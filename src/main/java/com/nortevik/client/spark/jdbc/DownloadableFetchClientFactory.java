/*
 * Builds a DownloadableFetchClient over a Thrift binary protocol laid on a transport from the
 * inherited createTransport. If constructing the client throws, the transport is closed before the
 * error is rethrown, so the caller never receives an open transport without a client.
 */
package com.nortevik.client.spark.jdbc;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.api.IHiveClient;
import com.nortevik.client.hivecommon.api.IHiveServerBuffer;
import com.nortevik.client.jdbc42.internal.apache.thrift.protocol.TBinaryProtocol;
import com.nortevik.client.jdbc42.internal.apache.thrift.protocol.TProtocol;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TTransport;
import com.nortevik.client.spark.api.AOSSExtendedHS2Factory;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.IWarningListener;
import com.nortevik.client.support.exceptions.ErrorException;

public class DownloadableFetchClientFactory extends AOSSExtendedHS2Factory
{
    @Override
    public IHiveClient<? extends IHiveServerBuffer> createClient(
            HiveJDBCSettings settings, ILogger logger, IWarningListener warningListener) throws ErrorException
    {
        // The transport is opened before the try block, so a failure inside createTransport leaves
        // nothing here to close.
        TTransport tTransport = createTransport(settings, warningListener.getMessageSource(), warningListener.getLocale(), logger);

        try
        {
            TProtocol tProtocol = new TBinaryProtocol(tTransport);

            // The client's constructor may throw ErrorException, which the catch below handles.
            return new DownloadableFetchClient(settings, tProtocol,logger,warningListener);
        }
        catch(ErrorException exception)
        {
            // On error creating a client, close the transport.
            tTransport.close();
            // Rethrown unchanged after cleanup, so callers see the constructor's own error.
            throw exception;
        }
    }

}
