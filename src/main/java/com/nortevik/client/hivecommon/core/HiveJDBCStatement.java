package com.nortevik.client.hivecommon.core;

import com.nortevik.client.dsi.core.interfaces.IStatement;

/** A statement of the Hive core; the JDBC layer records which kind of JDBC statement wraps it. */
public class HiveJDBCStatement implements IStatement
{
    /**
     * Kinds of JDBC statement that can wrap this core statement.
     */
    public enum StatementType
    {
        STATEMENT,
        PREPARED_STATEMENT
    }

    /**
     * Null until the JDBC layer assigns it.
     */
    public StatementType m_statementType;
}
