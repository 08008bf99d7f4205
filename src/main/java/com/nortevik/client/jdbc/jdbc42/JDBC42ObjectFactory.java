/*
 * Each create method builds the common JDBC class around its arguments and passes them through
 * unchanged. The methods are protected, so a subclass can override one to return a subtype, for
 * example a Hive42Statement from createStatement. The bodies here throw nothing, but the declared
 * SQLException lets overrides throw it.
 */
package com.nortevik.client.jdbc.jdbc42;

import com.nortevik.client.dsi.core.interfaces.IConnection;
import com.nortevik.client.dsi.core.interfaces.IStatement;
import com.nortevik.client.jdbc.common.SCallableStatement;
import com.nortevik.client.jdbc.common.SConnection;
import com.nortevik.client.jdbc.common.SDatabaseMetaData;
import com.nortevik.client.jdbc.common.SPreparedStatement;
import com.nortevik.client.jdbc.common.SStatement;
import com.nortevik.client.support.ILogger;

import java.sql.SQLException;

/** Makes the JDBC 4.2 objects over the core's connections and statements. */
public class JDBC42ObjectFactory
{
    protected SCallableStatement createCallableStatement(
        String procName, IStatement originalStmt, SConnection connection, int stmtHandle) throws SQLException
    {
        // SPreparedStatement stores procName as the statement's SQL text.
        return new SCallableStatement(procName, originalStmt, connection, stmtHandle);
    }

    protected SConnection createConnection(IConnection connection, String url) throws SQLException
    {
        return new SConnection(connection, url);
    }

    protected SDatabaseMetaData createDatabaseMetaData(SConnection connection, ILogger logger)
        throws SQLException
    {
        return new SDatabaseMetaData(connection, logger);
    }

    protected SPreparedStatement createPreparedStatement(
        String sql, IStatement originalStmt, SConnection connection, int stmtHandle) throws SQLException
    {
        return new SPreparedStatement(sql, originalStmt, connection, stmtHandle);
    }

    protected SStatement createStatement(IStatement originalStmt, SConnection connection, int stmtHandle)
        throws SQLException
    {
        return new SStatement(originalStmt, connection, stmtHandle);
    }
}
