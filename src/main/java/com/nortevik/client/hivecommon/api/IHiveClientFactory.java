/*
 * Makes a new client from one connection's settings, logger and warning listener; the wildcard
 * buffer type leaves callers that need a concrete buffer type to cast the result.
 */
package com.nortevik.client.hivecommon.api;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.IWarningListener;
import com.nortevik.client.support.exceptions.ErrorException;

/** Makes the client of a connection. */
public interface IHiveClientFactory
{
    IHiveClient<? extends IHiveServerBuffer> createClient(
        HiveJDBCSettings settings, ILogger logger, IWarningListener warningListener)
        throws ErrorException;
}
