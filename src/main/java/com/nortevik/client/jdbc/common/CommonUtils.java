package com.nortevik.client.jdbc.common;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.SSLSettings;
import com.nortevik.client.jdbc.core.DSDriver;
import com.nortevik.client.jdbc.exceptions.CommonJDBCMessageKey;
import com.nortevik.client.jdbc.http.extention.SocksPlainConnectionSocketFactory;
import com.nortevik.client.jdbc.rpc.HttpClientFactory;
import com.nortevik.client.jdbc42.internal.apache.http.HttpException;
import com.nortevik.client.jdbc42.internal.apache.http.HttpRequestInterceptor;
import com.nortevik.client.jdbc42.internal.apache.http.client.methods.HttpUriRequest;
import com.nortevik.client.jdbc42.internal.apache.http.client.protocol.HttpClientContext;
import com.nortevik.client.jdbc42.internal.apache.http.conn.ssl.NoopHostnameVerifier;
import com.nortevik.client.jdbc42.internal.apache.http.conn.ssl.SSLConnectionSocketFactory;
import com.nortevik.client.jdbc42.internal.apache.http.conn.ssl.TrustSelfSignedStrategy;
import com.nortevik.client.jdbc42.internal.apache.http.impl.client.HttpClientBuilder;
import com.nortevik.client.jdbc42.internal.apache.http.ssl.SSLContexts;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.exceptions.ErrorException;

import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.net.ssl.SSLContext;

/** Helpers shared by the connection and the downloads: SSL and the proxy bypass. */
public final class CommonUtils
{
    private CommonUtils() {}

    /**
     * An HTTP client builder for the workspace with the connection's SSL, proxy and timeout
     * settings; each request's context carries the proxy settings for the SOCKS socket factories
     * and, for a Kerberos proxy, an auth cache with a fresh token for the tunnel's CONNECT.
     */
    public static HttpClientBuilder createHttpClientBuilder(HiveJDBCSettings settings, ILogger logger)
        throws ErrorException
    {
        SSLSettings ssl = settings.m_serverSSLSettings;
        // Seconds to milliseconds: a setting of 60 gives 60000.
        int timeout = settings.m_socketTimeout * 1000;
        // The fourth argument is true only when neither self-signed certificates nor mismatched
        // names are allowed, as in getSSLConnectionSocketFactory.
        HttpClientBuilder builder = ssl.m_enableSSL
            ? HttpClientFactory.createHttpClientBuilder(null, getSSLContext(ssl), null,
                !ssl.m_allowSelfSigned && !ssl.m_certNamesMismatch, settings.m_proxySettings, timeout, logger)
            : HttpClientFactory.createHttpClient(null, null, settings.m_proxySettings, timeout, logger);
        // Added first so the attributes are in the context before other interceptors run; the
        // SOCKS factories fail if PROXY_SETTINGS is missing.
        return builder.addInterceptorFirst((HttpRequestInterceptor) (request, context) ->
        {
            context.setAttribute(SocksPlainConnectionSocketFactory.PROXY_SETTINGS, settings.m_proxySettings);
            // A non-null interceptor marks a Kerberos proxy.
            if (null != settings.m_proxySettings.m_interceptor)
            {
                try
                {
                    context.setAttribute(HttpClientContext.AUTH_CACHE, HttpClientFactory.getProxyContext(
                        settings.m_proxySettings, logger).getAttribute(HttpClientContext.AUTH_CACHE));
                }
                catch (ErrorException e)
                {
                    // A request interceptor may throw only HttpException or IOException, so the
                    // error is wrapped and fails the request.
                    throw new HttpException(e.getMessage(), e);
                }
            }
        });
    }

    /** The SSL context of the settings: it trusts self-signed certificates when they allow it. */
    public static SSLContext getSSLContext(SSLSettings sslSettings) throws ErrorException
    {
        try
        {
            // Without self-signed certificates allowed, the JVM's default context and trust store
            // are used.
            return sslSettings.m_allowSelfSigned
                ? SSLContexts.custom().loadTrustMaterial(null, new TrustSelfSignedStrategy()).build()
                : SSLContext.getDefault();
        }
        catch (GeneralSecurityException e)
        {
            // Any setup failure surfaces as UNSUPPORTED_OPERATION_ERR with the cause attached.
            ErrorException error = DSDriver.s_CommonMessages.createGeneralException(
                CommonJDBCMessageKey.UNSUPPORTED_OPERATION_ERR, e.getMessage());
            error.initCause(e);
            throw error;
        }
    }

    /**
     * The SSL socket factory for connections to the host; host names go unchecked when the settings
     * allow self-signed certificates or names that differ.
     */
    public static SSLConnectionSocketFactory getSSLConnectionSocketFactory(String host, SSLSettings sslSettings)
        throws ErrorException
    {
        return new SSLConnectionSocketFactory(getSSLContext(sslSettings),
            (sslSettings.m_allowSelfSigned || sslSettings.m_certNamesMismatch)
                ? NoopHostnameVerifier.INSTANCE
                : SSLConnectionSocketFactory.getDefaultHostnameVerifier());
    }

    /** Whether the request's host is in the proxy ignore list of the settings (case ignored). */
    public static boolean isHostInProxyBypassList(ProxySettings proxySettings, HttpUriRequest request)
    {
        // Lower-cased with the root locale so matching ignores case under any default locale.
        String host = request.getURI().getHost().toLowerCase(Locale.ROOT);
        // An empty list yields one empty entry, which matches no real host.
        for (String entry : proxySettings.m_proxyIgnoreList.toLowerCase(Locale.ROOT).split(","))
        {
            entry = entry.trim();
            // A leading "*" is a suffix match: "*.example.com" matches "db.example.com" but not
            // "example.com"; a bare "*" matches every host.
            if (entry.startsWith("*") ? host.endsWith(entry.substring(1)) : host.equals(entry))
            {
                return true;
            }
        }
        return false;
    }
}
