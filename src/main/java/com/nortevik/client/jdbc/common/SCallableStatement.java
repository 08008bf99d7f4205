package com.nortevik.client.jdbc.common;

import com.nortevik.client.dsi.core.interfaces.IStatement;

/** The JDBC callable statement of a procedure call over a core statement. */
public class SCallableStatement extends SPreparedStatement
{
    public SCallableStatement(String procName, IStatement statement, SConnection connection, int stmtHandle)
    {
        // The procedure name is kept as the statement's SQL text.
        super(procName, statement, connection, stmtHandle);
    }
}
