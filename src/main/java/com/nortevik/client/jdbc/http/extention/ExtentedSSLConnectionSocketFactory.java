/*
 * Lets a supplied SocketFactory make the raw socket for TLS connections. The inherited code
 * connects that socket and layers TLS over it with the given SSL context, so only socket creation
 * changes.
 */
package com.nortevik.client.jdbc.http.extention;

import com.nortevik.client.jdbc42.internal.apache.http.conn.ssl.SSLConnectionSocketFactory;
import com.nortevik.client.jdbc42.internal.apache.http.protocol.HttpContext;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;

import java.io.IOException;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

/** TLS connections whose sockets the connection's own socket factory makes. */
public class ExtentedSSLConnectionSocketFactory extends SSLConnectionSocketFactory
{
    private final SocketFactory m_socketFactory;

    private final ILogger m_logger;

    public ExtentedSSLConnectionSocketFactory(
        SSLContext sslContext, HostnameVerifier hostnameVerifier, SocketFactory socketFactory, ILogger logger)
    {
        // Uses the given hostname verifier; the three-argument constructor below leaves the
        // library's default verifier in place.
        super(sslContext, hostnameVerifier);
        m_socketFactory = socketFactory;
        m_logger = logger;
    }

    public ExtentedSSLConnectionSocketFactory(SSLContext sslContext, SocketFactory socketFactory, ILogger logger)
    {
        super(sslContext);
        m_socketFactory = socketFactory;
        m_logger = logger;
    }

    @Override
    public Socket createSocket(HttpContext context) throws IOException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // The context is ignored, and each call gets a new unconnected socket from the supplied
        // factory.
        return m_socketFactory.createSocket();
    }
}
