/*
 * Builds the Thrift HTTP transport that clients of this factory talk over. The URL scheme follows
 * the server SSL flag. The proxy bypass flag for that URL is stored in the settings before the
 * settings go to the shared HttpClient builder. A failure to create the transport is rethrown as a
 * driver error.
 */
package com.nortevik.client.spark.api;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.SSLSettings;
import com.nortevik.client.hivecommon.api.IHiveClientFactory;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.exceptions.HiveJDBCMessageKey;
import com.nortevik.client.jdbc.common.CommonUtils;
import com.nortevik.client.jdbc42.internal.apache.http.client.methods.HttpPost;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.THttpClient;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TTransport;
import com.nortevik.client.jdbc42.internal.apache.thrift.transport.TTransportException;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.MessageSource;
import com.nortevik.client.support.exceptions.ErrorException;

import java.util.Locale;

/** Client factory over Thrift HTTP transports to the workspace. */
public abstract class AOSSExtendedHS2Factory implements IHiveClientFactory
{
    /**
     * A Thrift transport to http(s)://host:port/httpPath over an HttpClient that honours the
     * connection's SSL and proxy settings.
     */
    protected TTransport createTransport(
        HiveJDBCSettings settings, MessageSource messageSource, Locale locale, ILogger logger)
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance(logger, settings.m_host, settings.m_port, settings.m_httpPath);
        SSLSettings ssl = settings.m_serverSSLSettings;
        String url = (ssl.m_enableSSL ? "https://" : "http://") + settings.m_host + ":" + settings.m_port
            + "/" + settings.m_httpPath.replaceFirst("^/", "");
        // This is written into the shared settings before the client builder below is built, so
        // the builder is handed the bypass result for this host. The HttpPost only carries the URL
        // for the check.
        settings.m_proxySettings.m_isHostInProxyIgnoreList =
            CommonUtils.isHostInProxyBypassList(settings.m_proxySettings, new HttpPost(url));
        try
        {
            return new THttpClient(url, CommonUtils.createHttpClientBuilder(settings, logger).build());
        }
        catch (TTransportException e)
        {
            // A transport failure is reported under the connection-transport key with the Thrift
            // message, and the original exception is kept as the cause.
            ErrorException error = HiveJDBCCommonDriver.s_HiveMessages.createGeneralException(
                HiveJDBCMessageKey.CONN_TRANSPORT_ERR.name(), e.getMessage());
            error.initCause(e);
            throw error;
        }
    }
}
