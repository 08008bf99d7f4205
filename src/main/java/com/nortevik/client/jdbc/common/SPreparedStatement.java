package com.nortevik.client.jdbc.common;

import com.nortevik.client.dsi.core.interfaces.IStatement;

/** The JDBC prepared statement of an SQL text over a core statement. */
public class SPreparedStatement extends SStatement
{
    /**
     * The SQL text given when preparing; final, so it never changes.
     */
    protected final String m_sql;

    public SPreparedStatement(String sql, IStatement statement, SConnection connection, int stmtHandle)
    {
        super(statement, connection, stmtHandle);
        m_sql = sql;
    }
}
