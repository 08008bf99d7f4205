/*
 * Holds the core connection and the URL it was opened with, both fixed at construction and
 * readable by subclasses.
 */
package com.nortevik.client.jdbc.common;

import com.nortevik.client.dsi.core.interfaces.IConnection;

/** The JDBC connection over a core connection. */
public class SConnection
{
    protected final IConnection m_connection;

    protected final String m_url;

    public SConnection(IConnection connection, String url)
    {
        m_connection = connection;
        m_url = url;
    }
}
