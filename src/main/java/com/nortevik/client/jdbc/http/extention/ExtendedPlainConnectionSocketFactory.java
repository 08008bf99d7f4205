/*
 * Replaces the library's own socket creation with the supplied SocketFactory and ignores the HTTP
 * context. Connecting the socket stays with the inherited connectSocket of
 * PlainConnectionSocketFactory.
 */
package com.nortevik.client.jdbc.http.extention;

import com.nortevik.client.jdbc42.internal.apache.http.conn.socket.PlainConnectionSocketFactory;
import com.nortevik.client.jdbc42.internal.apache.http.protocol.HttpContext;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;

import java.io.IOException;
import java.net.Socket;

import javax.net.SocketFactory;

/** Plain sockets made by the connection's own socket factory. */
public class ExtendedPlainConnectionSocketFactory extends PlainConnectionSocketFactory
{
    private final SocketFactory m_socketFactory;

    private final ILogger m_logger;

    public ExtendedPlainConnectionSocketFactory(SocketFactory socketFactory, ILogger logger)
    {
        m_socketFactory = socketFactory;
        m_logger = logger;
    }

    @Override
    public Socket createSocket(HttpContext context) throws IOException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // The no-argument createSocket yields an unconnected socket, which the inherited connect
        // step then connects to the route's address.
        return m_socketFactory.createSocket();
    }
}
