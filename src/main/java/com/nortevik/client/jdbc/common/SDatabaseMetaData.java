/*
 * Keeps the JDBC connection it describes and a logger, both set once in the constructor for
 * subclasses to use.
 */
package com.nortevik.client.jdbc.common;

import com.nortevik.client.support.ILogger;

/** The JDBC metadata of a connection. */
public class SDatabaseMetaData
{
    protected final SConnection m_connection;

    protected final ILogger m_logger;

    public SDatabaseMetaData(SConnection connection, ILogger logger)
    {
        m_connection = connection;
        m_logger = logger;
    }
}
