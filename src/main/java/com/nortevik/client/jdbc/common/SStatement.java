/*
 * Base of the statement classes that SPreparedStatement and Hive42Statement extend; the core
 * statement, its connection and its numeric handle are fixed at construction.
 */
package com.nortevik.client.jdbc.common;

import com.nortevik.client.dsi.core.interfaces.IStatement;

/** The JDBC statement over a core statement. */
public class SStatement
{
    protected final IStatement m_statement;

    protected final SConnection m_connection;

    protected final int m_stmtHandle;

    public SStatement(IStatement statement, SConnection connection, int stmtHandle)
    {
        m_statement = statement;
        m_connection = connection;
        m_stmtHandle = stmtHandle;
    }
}
