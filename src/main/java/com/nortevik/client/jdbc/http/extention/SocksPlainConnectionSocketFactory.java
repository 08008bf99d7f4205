package com.nortevik.client.jdbc.http.extention;

import com.nortevik.client.jdbc.common.ProxySettings;
import com.nortevik.client.jdbc42.internal.apache.http.conn.socket.PlainConnectionSocketFactory;
import com.nortevik.client.jdbc42.internal.apache.http.protocol.HttpContext;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

/**
 * Plain sockets through the SOCKS proxy of the ProxySettings that the request context holds under
 * PROXY_SETTINGS.
 */
public class SocksPlainConnectionSocketFactory extends PlainConnectionSocketFactory
{
    /** Context attribute with the connection's ProxySettings. */
    public static final String PROXY_SETTINGS = "proxy.settings";

    private final ILogger m_logger;

    public SocksPlainConnectionSocketFactory(ILogger logger)
    {
        m_logger = logger;
    }

    @Override
    public Socket createSocket(HttpContext context)
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Needs PROXY_SETTINGS in the context; CommonUtils' request interceptor puts it there for
        // each request.
        return createSocksSocket(context);
    }

    /** An unconnected socket whose connections go through the context's SOCKS proxy. */
    static Socket createSocksSocket(HttpContext context)
    {
        // A missing attribute leaves this null, and the next line then fails.
        ProxySettings proxySettings = (ProxySettings) context.getAttribute(PROXY_SETTINGS);
        // Unconnected; the SOCKS handshake happens at connect, and the proxy host name is resolved
        // here.
        return new Socket(new Proxy(Proxy.Type.SOCKS,
            new InetSocketAddress(proxySettings.m_proxyHost, proxySettings.m_proxyPort)));
    }
}
