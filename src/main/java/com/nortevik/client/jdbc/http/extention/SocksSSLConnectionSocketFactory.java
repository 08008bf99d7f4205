/*
 * createSocket returns a socket routed through the SOCKS proxy, and the inherited code connects it
 * and starts TLS. The TLS session therefore runs end to end with the target host, with the proxy
 * only relaying bytes.
 */
package com.nortevik.client.jdbc.http.extention;

import com.nortevik.client.jdbc42.internal.apache.http.conn.ssl.SSLConnectionSocketFactory;
import com.nortevik.client.jdbc42.internal.apache.http.protocol.HttpContext;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;

import java.net.Socket;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

/** TLS over sockets through the SOCKS proxy (see SocksPlainConnectionSocketFactory). */
public class SocksSSLConnectionSocketFactory extends SSLConnectionSocketFactory
{
    private final ILogger m_logger;

    public SocksSSLConnectionSocketFactory(SSLContext sslContext, HostnameVerifier hostnameVerifier, ILogger logger)
    {
        super(sslContext, hostnameVerifier);
        m_logger = logger;
    }

    public SocksSSLConnectionSocketFactory(SSLContext sslContext, ILogger logger)
    {
        super(sslContext);
        m_logger = logger;
    }

    @Override
    public Socket createSocket(HttpContext context)
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // The request context must hold ProxySettings under PROXY_SETTINGS; the interceptor in
        // CommonUtils.createHttpClientBuilder sets it on every request.
        return SocksPlainConnectionSocketFactory.createSocksSocket(context);
    }
}
